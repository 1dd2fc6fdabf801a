// Stand-in for the oMass USB device, which is not here: a small device that answers the feature
// reports (HID SET_REPORT / GET_REPORT control transfers) the way OmassCtrl, OmassApi2 and
// OhaConductor speak to it. It does the challenge with AES under the same placeholder keys as the
// stand-in libOmassCtrl (stubs/native/OmassCtrl.c), keeps the keep-alive and output state, and
// keeps its model name, URL, serial and registers in memory, where the host's writes change them.
// The test side plugs it in through Robolectric's USB shadows (src/test/.../stub/usb/OmassPlug).
package com.syvimex.stub.usb;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class OmassStandIn
{
	public static final int vendorId = 0x22F5;
	static final int statusOk = 0x35, statusFail = 0xAC;

	private final String name;
	private final int productId, bcdDevice;
	private final byte modelId;
	private final String firmware;
	private UsbDevice device;

	// Device memory, changed by the host's writes
	private String modelName = "", url = "", serial = "SN0000000001", custom = "";
	private final byte[] customerId = {1, 0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0xDE};
	private final HashMap<Integer, byte[]> registers = new HashMap<Integer, byte[]>();

	// Protocol state
	private final LinkedList<byte[]> replies = new LinkedList<byte[]>();
	private byte[] nonce, answer;
	private int answerPart = -1;
	private boolean certified;
	private int seq = 120;
	private byte[] pending;

	// Output state
	private int keepAlives, strength, frequency, pulseWidth, direction;
	private boolean outputOn;

	/**
	 * @param productId 0x7168 (oMass family, named by firmware), 0x7169 or 0x0800
	 * @param bcdDevice release number, 1 to 3 selects the output command format
	 * @param firmware three digits as sent after "OK", e.g. "101" is version 1.01
	 */
	public OmassStandIn(String name, int productId, int bcdDevice, int modelId, String firmware)
	{
		this.name = name;
		this.productId = productId;
		this.bcdDevice = bcdDevice;
		this.modelId = (byte) modelId;
		this.firmware = firmware;
	}

	/** The device as the USB host lists it: one interface with one interrupt IN endpoint. */
	public synchronized UsbDevice usbDevice()
	{
		if (device == null)
		{
			UsbEndpoint in = new UsbEndpoint(0x81, android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10);
			UsbInterface hid = new UsbInterface(0, 0, "oMass", 3, 0, 0);
			hid.setEndpoints(new Parcelable[] {in});
			UsbConfiguration config = new UsbConfiguration(1, "oMass", 0x80, 50);
			config.setInterfaces(new Parcelable[] {hid});
			device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "OHA", "oMass",
					String.format("%d.%02d", bcdDevice >> 8, bcdDevice & 0xFF), new UsbConfiguration[] {config},
					serial, false, false, false, false, false).build(new IUsbSerialReader.Stub()
					{
						public String getSerial(String packageName) { return serial; }
					});
		}
		return device;
	}

	/** Device descriptor (18 bytes) with the vendor id, product id and release number. */
	public byte[] rawDescriptors()
	{
		return new byte[] {18, 1, 0, 2, 0, 0, 0, 8, (byte) vendorId, (byte) (vendorId >> 8),
				(byte) productId, (byte) (productId >> 8), (byte) bcdDevice, (byte) (bcdDevice >> 8), 1, 2, 3, 1};
	}

	/**
	 * A control transfer as UsbDeviceConnection.controlTransfer gets it. SET_REPORT (0x21, 0x09)
	 * takes a report, GET_REPORT (0xA1, 0x01) hands the next prepared reply; -1 when there is none.
	 */
	public synchronized int controlTransfer(int requestType, int request, byte[] buffer, int length)
	{
		if (requestType == 0x21 && request == 0x09)
		{
			setReport(Arrays.copyOf(buffer, length));
			return length;
		}
		if (requestType == 0xA1 && request == 0x01)
		{
			byte[] reply = nextReply(length);
			if (reply == null)
				return -1;
			Arrays.fill(buffer, 0, length, (byte) 0);
			System.arraycopy(reply, 0, buffer, 0, Math.min(length, reply.length));
			return length;
		}
		return -1;
	}

	private void setReport(byte[] r)
	{
		if (answerPart >= 0)
		{
			System.arraycopy(r, 0, answer, answerPart * 8, 8);
			answerPart = answerPart == 0 ? 1 : -1;
			return;
		}
		int cmd = r[0] & 0xFF;
		if (cmd == 0x18)
		{
			keepAlives++;
		}
		else if (cmd == 0x19 && r.length == 8)
		{
			omassCommand(r);
		}
		else if (r.length >= 8)
		{
			frame(r);
		}
	}

	private void omassCommand(byte[] r)
	{
		switch (r[1])
		{
		case 0x01:
			// Challenge: a fresh random block, sent encrypted with key 1, then the model id
			nonce = new byte[16];
			new SecureRandom().nextBytes(nonce);
			byte[] challenge = aes(key(modelId & 0xFF), nonce);
			replies.clear();
			replies.add(Arrays.copyOfRange(challenge, 0, 8));
			replies.add(Arrays.copyOfRange(challenge, 8, 16));
			replies.add(new byte[] {modelId, 0, 0, 0, 0, 0, 0, 0});
			certified = false;
			break;
		case 0x02:
			answer = new byte[16];
			answerPart = 0;
			break;
		case 0x03:
			// The host must send the challenge back encrypted with key 3
			certified = nonce != null && Arrays.equals(answer, aes(key((modelId & 0xFF) + 0x80), nonce));
			replies.add(((certified ? "OK" : "NG") + "   " + firmware).getBytes());
			if (certified)
				seq = 120;
			break;
		case 0x04:
			replies.add(customerId.clone());
			break;
		case 0x00:
			if (certified)
			{
				strength = word(r, 2);
				frequency = word(r, 4);
				pulseWidth = word(r, 6);
				direction = 0;
				outputOn = strength != 0 || frequency != 0 || pulseWidth != 0;
			}
			break;
		case 0x05:
			if (certified)
			{
				strength = r[2] & 0xFF;
				frequency = word(r, 4);
				pulseWidth = r[6] & 0xFF;
				direction = r[7] & 0xFF;
				outputOn = strength != 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * An OHA frame: 8-byte header [cmd, a0, a1, a2, 0, 0, 0, 0] and its data. The reply to the next
	 * GET_REPORT is the data asked for, then an 8-byte status [st, seq, chkLo, chkHi, 0, 0, 0, 0].
	 * The sequence moves on by 7 with each frame; "01 F0 n" sets it to n first.
	 */
	private void frame(byte[] f)
	{
		int cmd = f[0] & 0xFF, a0 = f[1] & 0xFF, a1 = f[2] & 0xFF;
		if (cmd == 0x01 && a0 == 0xF0)
			seq = a1;
		seq = (seq + 7) & 0xFF;
		replies.clear();
		pending = null;
		if (!certified)
			return;
		byte[] data = Arrays.copyOfRange(f, 8, f.length);
		if (cmd == 0x01 && a0 == 0x06)
			replies.add(reply(text(modelName, 16), statusOk));
		else if (cmd == 0x01 && a0 == 0x03)
			replies.add(reply(text(url, 128), statusOk));
		else if (cmd == 0x01 && a0 == 0x04)
			replies.add(reply(text(serial, 16), statusOk));
		else if (cmd == 0x01 && a0 == 0xF1)
		{
			// Model name (80), or the URL in 64-byte halves (00 starts it, 40 adds the rest)
			if (a1 == 0x80)
				modelName = string(data);
			else
				url = a1 == 0 ? string(data) : url + string(data);
			replies.add(status(statusOk, data));
		}
		else if (cmd == 0x01 && a0 == 0xF0)
			replies.add(status(statusOk, data));
		else if (cmd == 0xFF && a0 == 0x00)
		{
			// Raw write: [cmd, scmd, data...] sets that register
			registers.put((data[0] & 0xFF) << 8 | data[1] & 0xFF, Arrays.copyOfRange(data, 2, data.length));
			replies.add(status(statusOk, data));
		}
		else
			pending = f;
	}

	/**
	 * Any other frame reads or writes a register; the length the host asks for tells which (a bare
	 * status is a write). FF 01 reads the register named in its data [cmd, scmd, len] and writes text.
	 */
	private byte[] answerPending(int length)
	{
		byte[] data = Arrays.copyOfRange(pending, 8, pending.length);
		boolean ff = (pending[0] & 0xFF) == 0xFF;
		int key = ff ? (data[0] & 0xFF) << 8 | data[1] & 0xFF : (pending[0] & 0xFF) << 8 | pending[1] & 0xFF;
		pending = null;
		if (length == 8)
		{
			if (ff)
				custom = string(data);
			else
				registers.put(key, data);
			return status(statusOk, data);
		}
		byte[] value = registers.get(key);
		return value == null ? reply(new byte[length - 8], statusFail) : reply(Arrays.copyOf(value, length - 8), statusOk);
	}

	private byte[] nextReply(int length)
	{
		return pending != null && certified ? answerPending(length) : replies.poll();
	}

	private byte[] reply(byte[] data, int st)
	{
		byte[] r = Arrays.copyOf(data, data.length + 8);
		System.arraycopy(status(st, new byte[0]), 0, r, data.length, 8);
		return r;
	}

	private byte[] status(int st, byte[] data)
	{
		int sum = 0;
		for (byte b : data)
			sum += b & 0xFF;
		int chk = -sum & 0xFFFF;
		return new byte[] {(byte) st, (byte) seq, (byte) chk, (byte) (chk >> 8), 0, 0, 0, 0};
	}

	private static byte[] text(String s, int size)
	{
		return Arrays.copyOf(s.getBytes(), size);
	}

	private static String string(byte[] b)
	{
		int n = 0;
		while (n < b.length && b[n] != 0)
			n++;
		return new String(b, 0, n);
	}

	private static int word(byte[] r, int i)
	{
		return (r[i] & 0xFF) | (r[i + 1] & 0xFF) << 8;
	}

	/** Placeholder key: 16 counting bytes from start, as the stand-in libOmassCtrl makes them. */
	static byte[] key(int start)
	{
		byte[] k = new byte[16];
		for (int i = 0; i < 16; i++)
			k[i] = (byte) (start + i);
		return k;
	}

	private static byte[] aes(byte[] key, byte[] block)
	{
		try
		{
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return c.doFinal(block);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public synchronized void setIdentity(String modelName, String url, String serial)
	{
		this.modelName = modelName;
		this.url = url;
		this.serial = serial;
	}

	public synchronized boolean isCertified() { return certified; }
	public synchronized boolean isOutputOn() { return outputOn; }
	public synchronized int keepAlives() { return keepAlives; }
	/** Output values as the last output command carried them. */
	public synchronized int[] output() { return new int[] {strength, frequency, pulseWidth, direction}; }
	public synchronized String modelName() { return modelName; }
	public synchronized String url() { return url; }
	/** The last text command ("name:arg:...") written with FF 01. */
	public synchronized String custom() { return custom; }
	public synchronized byte[] register(int cmd, int scmd) { return registers.get(cmd << 8 | scmd); }
}
