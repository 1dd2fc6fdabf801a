package com.syvimex.oha_api.link;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/** OLink frames as the device layer sends them and reads a sub-device's reply. */
@RunWith(RobolectricTestRunner.class)
public class LinkControllerTest
{
	static int sum(byte[] b, int from, int to)
	{
		int s = 0;
		for (int i = from; i < to; i++)
			s += b[i] & 0xFF;
		return s;
	}

	/** A sub-device that answers each FF FE frame with an FF FD data frame holding its reply. */
	static class SubDevice implements DeviceInterface
	{
		LinkController link;
		byte[] lastFrame;
		final byte[] reply;

		SubDevice(byte[] reply) { this.reply = reply; }

		public byte[] transact(byte baseCmd, byte[] arg) { return new byte[0]; }
		public void subDevPlugIn(int id, String model, String url) {}
		public void subDevPlugOut(int id) {}

		public void sendFrame(int id, byte[] frame)
		{
			lastFrame = frame;
			final byte packetId = frame[4];
			new Thread(() -> {
				try { Thread.sleep(50); } catch (InterruptedException e) { return; }
				int chk = (0x10000 - sum(reply, 0, reply.length)) & 0xFFFF;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(0xFF); out.write(0xFD);
				out.write(reply.length & 0xFF); out.write(reply.length >> 8);
				out.write(packetId);
				out.write(reply, 0, reply.length);
				out.write(chk & 0xFF); out.write(chk >> 8);
				link.receiveBytes(out.toByteArray());
			}).start();
		}
	}

	@Test
	public void commandGoesOutFramedAndReplyComesBack() throws Exception
	{
		SubDevice dev = new SubDevice(new byte[] {0x35, 0x01, 0x02});
		LinkController link = new LinkController(3, dev);
		dev.link = link;
		try
		{
			byte[] cmd = {0x01, 0x06, 0x10, 0x20};
			byte[] answer = link.sendCommand(cmd);
			assertArrayEquals(new byte[] {0x35, 0x01, 0x02}, answer);

			byte[] f = dev.lastFrame;
			assertEquals((byte) 0xFF, f[0]);
			assertEquals((byte) 0xFE, f[1]);
			assertEquals(cmd.length + 7, f.length);
			for (int i = 0; i < cmd.length; i++)
				assertEquals(cmd[i], f[5 + i]);
			int chk = (f[f.length - 2] & 0xFF) | (f[f.length - 1] & 0xFF) << 8;
			assertEquals(0, (sum(cmd, 0, cmd.length) + chk) & 0xFFFF);
		}
		finally
		{
			link.destroy();
		}
	}
}
