// Stand-in for a device these machines don't have: the sub-device on the OLink port of
// StandInBleDevice. It speaks OLink framing as com.syvimex.oha_api.link.LinkController does:
// it takes FF FE size(2) [~size(2) when size > 32] id payload chk(2) frames, where chk makes the
// payload sum 0 mod 65536, and answers FF FD frames with the same id (01 06: model name, 01 03:
// page URL, NUL-terminated) or FF FA status frames (35 = done). While attached it sends an FF FC
// connection frame each second, its id a counter mod 64, so the phone knows it is there.
package com.syvimex.stub.ble;

import java.io.ByteArrayOutputStream;

public class OLinkSubDevice
{
	public String model = "&oMass:SUB";
	public String url = "http://www.vendor.example/OHA/oMass/sub";
	/** Payloads of the frames taken, as upper-case hex, oldest first. */
	public final java.util.List<String> received = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
	private final StandInBleDevice host;
	private Thread beat;
	private int counter;

	OLinkSubDevice(StandInBleDevice host)
	{
		this.host = host;
	}

	synchronized void start()
	{
		if (beat != null)
			return;
		beat = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					while (true)
					{
						host.sendRaw(frame(0xFC, counter++ & 63, new byte[0]));
						Thread.sleep(1000);
					}
				}
				catch (InterruptedException e)
				{
				}
			}
		}, "olink-sub");
		beat.setDaemon(true);
		beat.start();
	}

	synchronized void stop()
	{
		if (beat != null)
			beat.interrupt();
		beat = null;
	}

	void onFrame(byte[] f)
	{
		if (f.length < 7 || (f[0] & 0xFF) != 0xFF || (f[1] & 0xFF) != 0xFE)
			return;
		int size = (f[2] & 0xFF) | (f[3] & 0xFF) << 8;
		int at = 4;
		if (size > 32)
		{
			if ((f[4] & 0xFF) != (~f[2] & 0xFF) || (f[5] & 0xFF) != (~f[3] & 0xFF))
				return;
			at = 6;
		}
		if (f.length < at + 1 + size + 2)
			return;
		int id = f[at] & 0xFF;
		int sum = (f[at + 1 + size] & 0xFF) | (f[at + 2 + size] & 0xFF) << 8;
		for (int i = at + 1; i < at + 1 + size; i++)
			sum += f[i] & 0xFF;
		if ((sum & 0xFFFF) != 0)
			return;
		byte[] payload = java.util.Arrays.copyOfRange(f, at + 1, at + 1 + size);
		received.add(StandInBleDevice.hex(payload));
		if (size >= 2 && payload[0] == 0x01 && payload[1] == 0x06)
			host.sendRaw(frame(0xFD, id, (model + "\0").getBytes()));
		else if (size >= 2 && payload[0] == 0x01 && payload[1] == 0x03)
			host.sendRaw(frame(0xFD, id, (url + "\0").getBytes()));
		else
			host.sendRaw(frame(0xFA, id, new byte[] {0x35}));
	}

	static byte[] frame(int type, int id, byte[] payload)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = payload.length, sum = 0;
		out.write(0xFF);
		out.write(type);
		out.write(n & 0xFF);
		out.write(n >> 8);
		if (n > 32)
		{
			out.write(~n & 0xFF);
			out.write(~(n >> 8) & 0xFF);
		}
		out.write(id);
		out.write(payload, 0, n);
		for (byte b : payload)
			sum += b & 0xFF;
		sum = (0x10000 - sum) & 0xFFFF;
		out.write(sum & 0xFF);
		out.write(sum >> 8);
		return out.toByteArray();
	}
}
