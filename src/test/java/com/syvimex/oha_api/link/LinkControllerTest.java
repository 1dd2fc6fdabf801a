package com.syvimex.oha_api.link;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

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

	/**
	 * A sub-device that reads each FF FE frame by its size field (with the inverted size bytes
	 * above 32 bytes), checks its checksum and answers with an FF FD data frame: the given reply,
	 * or the payload itself when there is none. A status, when set, answers the first frame
	 * instead, in an FF FA status frame.
	 */
	static class SubDevice implements DeviceInterface
	{
		LinkController link;
		byte[] lastFrame;
		byte[] lastPayload;
		final byte[] reply;
		byte[] status;

		SubDevice(byte[] reply) { this.reply = reply; }

		public byte[] transact(byte baseCmd, byte[] arg) { return new byte[0]; }
		public void subDevPlugIn(int id, String model, String url) {}
		public void subDevPlugOut(int id) {}

		public void sendFrame(int id, byte[] frame)
		{
			lastFrame = frame;
			int size = (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8;
			int at = 4;
			if (size > 32)
			{
				if ((frame[4] & 0xFF) != (~frame[2] & 0xFF) || (frame[5] & 0xFF) != (~frame[3] & 0xFF))
					return;
				at = 6;
			}
			final byte packetId = frame[at];
			if (frame.length != at + 1 + size + 2)
				return;
			byte[] payload = Arrays.copyOfRange(frame, at + 1, at + 1 + size);
			int chk = (frame[frame.length - 2] & 0xFF) | (frame[frame.length - 1] & 0xFF) << 8;
			if (((sum(payload, 0, size) + chk) & 0xFFFF) != 0)
				return;
			lastPayload = payload;
			final byte[] answer = status != null ? status : reply != null ? reply : payload;
			final int header = status != null ? 0xFA : 0xFD;
			status = null;
			new Thread(() -> {
				try { Thread.sleep(50); } catch (InterruptedException e) { return; }
				int c = (0x10000 - sum(answer, 0, answer.length)) & 0xFFFF;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(0xFF); out.write(header);
				out.write(answer.length & 0xFF); out.write(answer.length >> 8);
				if (answer.length > 32) { out.write(~answer.length & 0xFF); out.write(~(answer.length >> 8) & 0xFF); }
				out.write(packetId);
				out.write(answer, 0, answer.length);
				out.write(c & 0xFF); out.write(c >> 8);
				link.receiveBytes(out.toByteArray());
			}).start();
		}
	}

	static byte[] roundTrip(SubDevice dev, byte[] cmd) throws Exception
	{
		LinkController link = new LinkController(3, dev);
		dev.link = link;
		try
		{
			return link.sendCommand(cmd);
		}
		finally
		{
			link.destroy();
		}
	}

	@Test
	public void commandGoesOutFramedAndReplyComesBack() throws Exception
	{
		SubDevice dev = new SubDevice(new byte[] {0x35, 0x01, 0x02});
		byte[] cmd = {0x01, 0x06, 0x10, 0x20};
		assertArrayEquals(new byte[] {0x35, 0x01, 0x02}, roundTrip(dev, cmd));
		byte[] f = dev.lastFrame;
		assertEquals((byte) 0xFF, f[0]);
		assertEquals((byte) 0xFE, f[1]);
		assertEquals(cmd.length + 7, f.length);
		assertArrayEquals(cmd, dev.lastPayload);
	}

	/** Frames over 32 bytes carry the inverted size, both ways. */
	@Test
	public void longFrameSizeIsCheckedBothWays() throws Exception
	{
		byte[] cmd = new byte[40];
		for (int i = 0; i < cmd.length; i++)
			cmd[i] = (byte) (i + 1);
		assertArrayEquals(cmd, roundTrip(new SubDevice(null), cmd));
	}

	/** A payload whose bytes sum to 0 (mod 65536) has checksum 0 and is taken. */
	@Test
	public void allZeroReplyPassesTheChecksum() throws Exception
	{
		byte[] zeros = new byte[8];
		assertArrayEquals(zeros, roundTrip(new SubDevice(zeros), new byte[] {0x01, 0x03}));
	}

	/** A status other than ACK (0x35) ends the wait: the command goes out again and takes the reply. */
	@Test
	public void nonAckStatusSendsTheCommandAgain() throws Exception
	{
		final SubDevice dev = new SubDevice(new byte[] {0x35, 0x07});
		dev.status = new byte[] {0x36};
		FutureTask<byte[]> call = new FutureTask<byte[]>(() -> roundTrip(dev, new byte[] {0x01, 0x03}));
		new Thread(call).start();
		assertArrayEquals(new byte[] {0x35, 0x07}, call.get(30, TimeUnit.SECONDS));
		assertEquals(1, dev.lastFrame[4]); // packet ID of the first retry
	}

	static boolean blockedOn(Thread thread, Object lock)
	{
		ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
		return info != null && info.getLockInfo() != null
				&& info.getLockInfo().getIdentityHashCode() == System.identityHashCode(lock);
	}

	/**
	 * Two callers on one link: the sub-device holds the first command until the second caller
	 * either sends its own (the exchanges overlap) or waits on the link; each caller must get
	 * the echo of its own command.
	 */
	@Test
	public void concurrentCallersEachGetTheirOwnReply() throws Exception
	{
		final byte[] cmdA = {0x01, 0x03};
		final byte[] cmdB = {0x01, 0x06, 0x10, 0x20};
		final SubDevice dev = new SubDevice(null);
		final CountDownLatch firstSent = new CountDownLatch(1);
		final CountDownLatch secondSent = new CountDownLatch(1);
		final AtomicBoolean overlapped = new AtomicBoolean();
		final Thread[] second = new Thread[1];
		final LinkController link = new LinkController(3, new DeviceInterface()
		{
			public byte[] transact(byte baseCmd, byte[] arg) { return new byte[0]; }
			public void subDevPlugIn(int id, String model, String url) {}
			public void subDevPlugOut(int id) {}

			public void sendFrame(final int id, final byte[] frame)
			{
				if (Arrays.equals(cmdB, Arrays.copyOfRange(frame, 5, frame.length - 2)))
					secondSent.countDown();
				if (firstSent.getCount() == 0)
				{
					dev.sendFrame(id, frame);
					return;
				}
				firstSent.countDown();
				Thread hold = new Thread(() -> {
					try
					{
						while (!secondSent.await(10, TimeUnit.MILLISECONDS) && !blockedOn(second[0], dev.link)) {}
					}
					catch (InterruptedException e) { return; }
					overlapped.set(secondSent.getCount() == 0);
					dev.sendFrame(id, frame);
				});
				hold.setDaemon(true);
				hold.start();
			}
		});
		dev.link = link;
		FutureTask<byte[]> a = new FutureTask<byte[]>(() -> link.sendCommand(cmdA));
		FutureTask<byte[]> b = new FutureTask<byte[]>(() -> link.sendCommand(cmdB));
		second[0] = new Thread(b);
		try
		{
			new Thread(a).start();
			assertTrue(firstSent.await(30, TimeUnit.SECONDS));
			second[0].start();
			byte[] replyA = a.get(30, TimeUnit.SECONDS);
			byte[] replyB = b.get(30, TimeUnit.SECONDS);
			assertFalse("the second command went out before the first had its reply", overlapped.get());
			assertArrayEquals(cmdA, replyA);
			assertArrayEquals(cmdB, replyB);
		}
		finally
		{
			link.destroy();
		}
	}
}
