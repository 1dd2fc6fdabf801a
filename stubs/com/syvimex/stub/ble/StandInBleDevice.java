// Stand-in for a device these machines don't have: a Bluetooth LE TENS/massage unit (GATT service
// 0x2220, notify 0x2221, write 0x2222) with an OLink port that has one sub-device behind it. It
// answers the phone's writes the way the device layer (com.syvimex.oha_api.bluetooth) speaks:
// commands come as bytes in writes of at most 16, a write shorter than 16 ends a command; text
// answers go out as notifications of a lead byte and up to 19 characters, the last ending in NUL
// (0103 page URL, 0104 UUID, 0106 model name); 190C answers the battery record 08 19 0C maxV minV maxLevel minLevel; output commands (1905,
// 190b, 190d, 190e, 1907) are kept and echoed; 01 F1 00 + 128 bytes stores the page URL that
// 0103 reads; FF 00 + frame passes an OLink frame to the sub-device, whose answer comes back as
// the 55 AA raw stream (length byte, 55, AA, 2 to 17 bytes). pressPowerButton sends DEV:PBOff.
// How a notification reaches the phone is left to the Radio that joins it (see StandInBle in the
// tests).
package com.syvimex.stub.ble;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInBleDevice
{
	public interface Radio
	{
		void notify(byte[] value);
	}

	public final String address;
	public String name = "oMassBLE";
	public String model = "&oUART:BLE:LINK";
	public String uuid = "5A1D0C0FFEE00001";
	public volatile String url = "";
	/** Connection requests the device misses (out of reach) before it answers again. */
	public volatile int missedConnects = 0;
	public int maxMilliVolt = 3100, minMilliVolt = 2700, maxLevel = 100, minLevel = 50;
	/** Output commands taken, as upper-case hex, oldest first. */
	public final List<String> outputs = Collections.synchronizedList(new ArrayList<String>());
	public final OLinkSubDevice subDevice = new OLinkSubDevice(this);
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private final ExecutorService air = Executors.newSingleThreadExecutor();
	private Radio radio;

	public StandInBleDevice(String address)
	{
		this.address = address;
	}

	public void attach(Radio radio)
	{
		this.radio = radio;
		subDevice.start();
	}

	public void detach()
	{
		radio = null;
		subDevice.stop();
	}

	public boolean isConnected()
	{
		return radio != null;
	}

	/** One write on characteristic 0x2222. */
	public synchronized void onWrite(byte[] chunk)
	{
		pending.write(chunk, 0, chunk.length);
		if (chunk.length == 16)
		{
			send(chunk); // a full chunk is acknowledged by its echo, the command goes on
			return;
		}
		byte[] cmd = pending.toByteArray();
		pending.reset();
		handle(cmd, chunk);
	}

	private void handle(byte[] cmd, byte[] lastChunk)
	{
		int c0 = cmd[0] & 0xFF, c1 = cmd.length > 1 ? cmd[1] & 0xFF : -1;
		if (c0 == 0x01 && c1 == 0x03)
			sendText(url);
		else if (c0 == 0x01 && c1 == 0x04)
			sendText(uuid);
		else if (c0 == 0x01 && c1 == 0x06)
			sendText(model);
		else if (c0 == 0x01 && c1 == 0xF1 && cmd.length > 8)
		{
			if ((cmd[2] & 0xFF) == 0x00)
				url = text(cmd, 8, Math.min(cmd.length, 8 + 128));
			send(lastChunk);
		}
		else if (c0 == 0x19 && c1 == 0x0C)
			send(new byte[] {0x08, 0x19, 0x0C, (byte) (maxMilliVolt >> 8), (byte) maxMilliVolt,
					(byte) (minMilliVolt >> 8), (byte) minMilliVolt, (byte) maxLevel, (byte) minLevel});
		else if (c0 == 0x19)
		{
			outputs.add(hex(cmd));
			send(cmd);
		}
		else if (c0 == 0xFF && c1 == 0x00 && cmd.length > 8)
		{
			send(lastChunk);
			subDevice.onFrame(Arrays.copyOfRange(cmd, 8, cmd.length));
		}
		else
			send(lastChunk);
	}

	/** The power button: the device says it is going off. */
	public void pressPowerButton()
	{
		sendText("DEV:PBOff");
	}

	/** Bytes from the sub-device, sent on as the raw stream (the phone drops packets under 5 bytes). */
	synchronized void sendRaw(byte[] data)
	{
		for (int at = 0, n; at < data.length; at += n)
		{
			n = Math.min(17, data.length - at);
			if (data.length - at - n == 1)
				n--;
			byte[] p = new byte[n + 3];
			p[0] = (byte) (n + 3);
			p[1] = 0x55;
			p[2] = (byte) 0xAA;
			System.arraycopy(data, at, p, 3, n);
			send(p);
		}
	}

	private void sendText(String s)
	{
		byte[] b = (s + "\0").getBytes();
		for (int at = 0; at < b.length; at += 19)
		{
			int n = Math.min(19, b.length - at);
			byte[] p = new byte[n + 1];
			p[0] = (byte) (n + 1);
			System.arraycopy(b, at, p, 1, n);
			send(p);
		}
	}

	private void send(final byte[] value)
	{
		air.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					Thread.sleep(5);
				}
				catch (InterruptedException e)
				{
					return;
				}
				Radio r = radio;
				if (r != null)
					r.notify(value.clone());
			}
		});
	}

	static String text(byte[] b, int from, int to)
	{
		int end = from;
		while (end < to && b[end] != 0)
			end++;
		return new String(b, from, end - from);
	}

	static String hex(byte[] b)
	{
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02X", x & 0xFF));
		return s.toString();
	}
}
