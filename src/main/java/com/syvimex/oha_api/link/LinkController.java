/*
 * Frames commands for a device link, sends them through a DeviceInterface and parses the bytes
 * that come back. sendCommand builds a packet, sends it and waits on syncLock. receiveBytes is fed
 * incoming bytes and runs header, size and data state machines over them. A verified reply is
 * queued as a Bundle in rxQueue and the waiter is notified, while a connection-control packet's ID
 * is handed to onStatusChanged on a new thread. onStatusChanged reads model and URL through
 * transactRaw, which itself goes through sendCommand, and reports plug-in. A background thread
 * started by the constructor reports plug-out after two seconds without received bytes, and
 * destroy ends it.
 */
package com.syvimex.oha_api.link;

import android.os.Bundle;
import android.os.Looper;

import com.syvimex.oha_api.API.ApiConfig;
import com.syvimex.oha_api.API.OhaConductor;
import com.syvimex.oha_api.BaseTask;
import com.syvimex.oha_api.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class LinkController
{
	private boolean timedOut;
	private DeviceInterface deviceInterface = null;
	private int headerType = 1; // 1: Data Header, 2: Status Header, 3: Connection control Header
	private int syncState = -1; // -1: waiting, 0: OK, 2: size check failed, 3: checksum failed
	private boolean devicePlugged = false;
	/**
	 * A model string starting with "&" is accepted by onStatusChanged only if the text between "&"
	 * and the first ":" equals one of these.
	 */
	private String[] knownModels = new String[] {"oMass", "oUART", "oPower"};
	/**
	 * Element 0 is sent as the command byte and element 1 as its single argument byte when the
	 * model is read; urlCommand is used the same way for the URL.
	 */
	private byte[] modelCommand = OhaConductor.stringReadCmds;
	private byte[] urlCommand = OhaConductor.urlReadCmds;

	private boolean ready = false;
	private boolean txBusy = false;

	private int deviceId = -1;
	private boolean headerFound = false;
	private boolean sizeReady = false;
	private boolean awaitingReply = false;

	private String lastModel = "";
	/**
	 * Header machine state: -1 waits for 0xFF, 0 has seen 0xFF and checks the next byte for a
	 * header type.
	 */
	private int rxHeaderState = -1;
	/**
	 * Size machine state: 0 expects the size LSB, 1 the MSB, 2 and 3 the inverted LSB and MSB that
	 * follow sizes over 32.
	 */
	private int rxSizeState = -1;
	/**
	 * Data machine state: 3 reads the packet ID, 0 collects payload, 1 and 2 check the checksum
	 * LSB and MSB, -1 idles until a size is ready.
	 */
	private int rxDataState = -1;
	private int packetSize = 0; // packet size
	private int expectedSize = 0; // packet size
	/**
	 * Checksum computed from the received payload and compared with the two bytes that follow it.
	 */
	private int checksum = 0;
	private boolean pollStopped = false;
	private int timeoutCount = 0;

	private boolean manualPolling = true;

	private Thread pollingThread;
	/**
	 * Hand-off point between sendCommand, which waits on it, and receiveBytes and the per-attempt
	 * timer thread, which notify it.
	 */
	private Object syncLock;
	private ArrayList<byte[]> txQueue;
	/**
	 * Verified non-control packets, each holding packet ID, payload and header type; drained by
	 * sendCommand.
	 */
	private ArrayList<Bundle> rxQueue;
	private ByteArrayOutputStream rxBuffer;
	private byte[] payload;
	/**
	 * ID byte of the packet being received, matched by sendCommand against the ID it sent.
	 */
	private byte packetId;
	/**
	 * Per-command counter; shifted left by 3 it forms the base packet ID.
	 */
	private byte packetCounter;
	private boolean inStatusHandler = false;

	/**
	 * Last connection-control status; pendingCheck records one jump of more than 3 that has not
	 * been confirmed yet.
	 */
	private int lastStatus = 0;
	private boolean pendingCheck = false;

	/**
	 * With manualPolling true only the timeout thread is started here; received data reaches the
	 * controller only through receiveBytes calls.
	 */
	public LinkController(final int deviceId, final DeviceInterface deviceInterface)
	{
		LogUtil.info("OLinkCtrl conductor, deviceId=" + deviceId);
		this.deviceId = deviceId;
		this.deviceInterface = deviceInterface;
		rxBuffer = new ByteArrayOutputStream();
		syncLock = new Object();

		txQueue = new ArrayList<byte[]>();

		if (!manualPolling)
		{
			pollingThread = new Thread(pollingTask);
			pollingThread.start();
		}
		rxQueue = new ArrayList<Bundle>();
		packetCounter = 0;

		// intialize receive processing
		rxHeaderState = -1;
		rxSizeState = -1;
		rxDataState = -1;
		headerFound = false;
		sizeReady = false;
		startTimeoutCheck();
	}

	
	/**
	 * Called on a new thread for each verified connection-control packet. It decides from the
	 * change in status value whether to read and report the device's model and URL again.
	 */
	private void onStatusChanged(int newStatus) {
		LogUtil.info("" + newStatus + "" + lastStatus);
		
		int difference = 0;
		// lastStatus is updated before the re-entry guard, so a call arriving while another is
		// running still records the newest value.
		int oldStatus = lastStatus;
		lastStatus = newStatus;
		
		if (inStatusHandler) {
			return;
		}
		inStatusHandler = true;
		try {
			// the status counter wraps around at 64
			if (newStatus < oldStatus){
				// Example: old 62, new 1 gives 1 + 64 - 62 = 3.
				difference = Math.abs(newStatus + 64 - oldStatus);
			}
			else {
				difference = Math.abs(newStatus - oldStatus);
			}
			LogUtil.info("" + difference);
			// Example: lastStatus 10 and status 20 (difference 10) only set pendingCheck and keep
			// 10; a following 21 (difference 11) triggers identification, while 11 (difference 1)
			// clears pendingCheck.
			if(!devicePlugged || (difference > 3 && pendingCheck))
			{
				pendingCheck = false;
				boolean typeOk = false;
				boolean urlOk = false;
				String model = null;
				String url = null;

				// Repeats until both reads are accepted; a failing transaction throws out to the
				// outer catch and leaves devicePlugged as it was.
				while (!typeOk || !urlOk) {
	
					while (!typeOk) {
						byte[] response = this.transactRaw(this.modelCommand[0], new byte[] {this.modelCommand[1]});
						model = new String(response);
						if (model.indexOf(0) >= 0) {
							// Trim post-terminator characters
							model = model.substring(0, model.indexOf(0));
						}
						LogUtil.info(model + ", HEX:" + toHex(response));
						// Example: "&oUART:x" yields "oUART", which is accepted; a model without
						// "&" needs at least three characters; anything else is read again.
						if (model.startsWith("&")) {
							String topModel = model.split(":")[0].substring(1);
							for (int i=0; i<knownModels.length && !typeOk; ++i) {
								if (topModel.compareTo(knownModels[i]) == 0) {
									typeOk = true;
								}
							}
						}
						else if (!model.contains("&") && model.length() >= 3) {
							typeOk = true;
						}
					}
	
					urlOk = false;
					while(!urlOk) {
						byte[] response = this.transactRaw(this.urlCommand[0], new byte[] {this.urlCommand[1]});
						url = new String(response);
						if (url.indexOf(0) >= 0) {
							// Trim post-terminator characters
							url = url.substring(0, url.indexOf(0));
						}
						LogUtil.info(url + ", HEX:" + toHex(response));
						// An empty URL is accepted only for "&" models; a non-empty one must start
						// with "http", otherwise it is read again.
						if (url.length() == 0) {
							if (!model.startsWith("&")) {
								// the model has to be read again once a URL is accepted
								typeOk = urlOk = false;
								continue;
							}
						}
						else if (!url.startsWith("http")) {
							continue;
						}
						urlOk = true;
					}
				}
				try {
					// Marked plugged before the callback, so it stays marked even if subDevPlugIn
					// throws; that exception is only logged.
					this.devicePlugged = true;
					LogUtil.info("OLinkCtrl.recvCtrlPkt, intf.subDevPlugIn(" + this.deviceId + ", " + model
							+ ", " + url + ")");
					this.deviceInterface.subDevPlugIn(this.deviceId, model, url);

					LogUtil.info("OLinkCtrl.recvCtrlPkt, intf.subDevPlugIn(" + this.deviceId + ", " + model
							+ ", " + url + "");
				}
				catch (final Exception ex) {
					ex.printStackTrace();
				}
			}
			else {
				// Keeping the old value makes the next status compare against the last accepted
				// one instead of the jump.
				if (difference > 3) {
					lastStatus = oldStatus;
					pendingCheck = true;
				}
				else {
					pendingCheck = false;
				}
			}
			LogUtil.info("");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			LogUtil.error("" + ex.getMessage() + ")");
		}
		// Reached after normal completion and after a caught exception, so the next status can be
		// handled.
		inStatusHandler = false;
	}

	/**
	 * Example: byte 0xA5 (-91) shifts to -6 and masks to 0xA, giving "A5"; the masks undo the sign
	 * extension.
	 */
	private static void appendHexByte(final StringBuffer destination, final byte source)
	{
		destination.append("0123456789ABCDEF".charAt(source >> 4 & 0x0F)).append(
				"0123456789ABCDEF".charAt(source & 0x0F));
	}

	/**
	 * Passes command and argument through deviceInterface.transact, sends the returned bytes as
	 * one framed command and returns the reply payload, or throws when sendCommand fails.
	 */
	private byte[] transactRaw(final byte command, final byte[] propertyId)
			throws Exception
	{
		return this.sendCommand(deviceInterface.transact(command, propertyId));
	}

	/**
	 * Binary layout: FF FE, size LSB, size MSB, inverted size LSB and MSB only for sizes over 32,
	 * packet ID, payload, checksum LSB, checksum MSB. Example: a 40-byte payload starts FF FE 28
	 * 00 D7 FF then the ID. In hex mode only the payload as hex text is written.
	 */
	private byte[] buildPacket(final byte[] payload, final byte packetID)
			throws IOException
	{
		final byte[] header = { (byte) 0xFF, (byte) 0xFE };
		final byte[] reserved = new byte[0];
		final int size = payload.length;
		final byte sizeLSB = (byte) (size & 0xFF);
		final byte sizeMSB = (byte) (size >> 8);
		final boolean revCheck = size > 32;
		final int checksum = this.computeChecksum(payload);

		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(reserved);
		if (hexMode)
		{
			try
			{
				buffer.write(toHexAscii(payload));
			}
			catch (final Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else
		{
			buffer.write(header);
			buffer.write(sizeLSB);
			buffer.write(sizeMSB);
			if (revCheck)
			{
				// write(int) keeps the low 8 bits, so ~ gives the bitwise inverse of each size
				// byte.
				buffer.write(~sizeLSB);
				buffer.write(~sizeMSB);
			}
			buffer.write(packetID);
			buffer.write(payload);
			// checksum is at most 0xFFFF, so shifting by 8 yields its high byte.
			buffer.write(checksum & 0xFF);
			buffer.write(checksum >> 8);
		}
		final byte[] result = buffer.toByteArray();
		buffer.close();
		return result;
	}

	private boolean destroyed = false;

	/**
	 * Time of the last receiveBytes call, read by the timeout thread.
	 */
	private long lastRxTime = -1;
	private Thread timeoutThread = null;

	/**
	 * Every 500 ms checks whether a plugged device has sent nothing for more than 2000 ms; if so
	 * it reports subDevPlugOut and clears devicePlugged, so the next connection-control packet
	 * re-identifies it. The loop ends once destroyed is set; an interrupt only cuts a sleep short.
	 */
	private void startTimeoutCheck()
	{
		LogUtil.info("runCheckTimeout() loop start");
		timeoutThread = new Thread(new Runnable(){

			@Override
			public void run()
			{
				while(!destroyed)
				{
					final long currentTime = System.currentTimeMillis();
					if(devicePlugged && currentTime - lastRxTime > 2000) // Over 2 seconds
					{
						try
						{
							LogUtil.info("recvCtrlPkt.ctrlPktTimer Timeout, intf.subDevPlugOut(" + LinkController.this.deviceId + ")");
							LinkController.this.deviceInterface.subDevPlugOut(LinkController.this.deviceId);
							// Cleared only when subDevPlugOut returns normally; after an exception
							// the check repeats on the next pass.
							devicePlugged = false;
						}
						catch (final Exception ex)
						{
							ex.printStackTrace();
						}
					}
					try
					{
						Thread.sleep(500);
					}
					catch (final InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				LogUtil.info("runCheckTimeout() loop stop!!");
			}});
		timeoutThread.start();
	}

	/**
	 * Sums payload bytes as unsigned values modulo 65536 and negates the sum, so sum plus checksum
	 * is 0 modulo 65536. Example: {0x01, 0x02} sums to 3 and gives 0xFFFD; an empty payload gives
	 * 0.
	 */
	private int computeChecksum(final byte[] pkt)
	{
		int chkSum = 0;
		for (int i = 0; i < pkt.length; ++i)
		{
			chkSum += pkt[i] & 0xFF;
			chkSum = chkSum & 0xFFFF;
		}
		chkSum = (65536 - chkSum) & 0xFFFF;
		return chkSum;
	}

	private static String toHex(final byte[] data)
	{
		if (data == null)
		{
			return "";
		}
		final StringBuffer buffer = new StringBuffer(2 * data.length);
		for (int i = 0; i < data.length; ++i)
		{
			appendHexByte(buffer, data[i]);
		}
		return buffer.toString();
	}

	/**
	 * Writes two lowercase hex digits per byte, e.g. 0x0A becomes "0a", so the output is twice the
	 * input length.
	 */
	private byte[] toHexAscii(final byte[] bin) throws IOException
	{
		String hexString;
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		for (int i = 0; i < bin.length; ++i)
		{
			hexString = Integer.toHexString(bin[i] & 0xFF);
			if (hexString.length() == 1)
			{
				hexString = "0" + hexString;
			}
			os.write(hexString.getBytes());
		}
		os.write(new byte[] {});
		final byte[] result = os.toByteArray();
		os.close();
		return result;
	}

	/**
	 * With false, buildPacket writes binary frames and sendCommand waits for replies instead of
	 * returning at once.
	 */
	static public final boolean hexMode =  false; // false=binary mode, true=hexascii mode
	/**
	 * Eight attempts fit the three low bits that sendCommand adds to each base packet ID.
	 */
	private static final int NUM_SYNC_RETRIES = 8;
	/**
	 * Consecutive timed-out attempts after which sendCommand gives up.
	 */
	private static final int TOTAL_NUM_TIMEOUT_RETRIES = 3;
	/**
	 * Milliseconds each attempt waits before its timer thread wakes sendCommand.
	 */
	private static final int SYNC_TIMEOUT_TIMEOUT = 1000;

	/**
	 * Feeds received bytes through the header, size and data state machines.
	 *
	 * @param inBuffer received bytes
	 */
	public void receiveBytes(final byte[] inBuffer)
	{
		LogUtil.info( new StringBuilder().append(toHex(inBuffer)).append(")").toString());
		// Stamped before parsing, so any received bytes, valid or not, keep the timeout thread
		// from reporting plug-out.
		lastRxTime = System.currentTimeMillis();
		for (int i = 0; i < inBuffer.length; ++i)
		{
			// Each byte passes through all three machines in order; headerFound set by the header
			// machine is consumed by the size machine on the same byte.
			final int inData = inBuffer[i] & 0xFF;
			LogUtil.info("OLinkCtrl.inputRX Loop, i=" + i + ", Data=0x" + Integer.toHexString(inData & 0xFF) + ", rxHeaderState=" + rxHeaderState + ", rxSizeState=" + rxSizeState + ", rxDataState=" + rxDataState);
			// packets larger than 32 bytes carry the inverted size bytes after the size
			switch (rxHeaderState)
			{
				case -1:
					if (inData == 0xFF)
					{
						rxHeaderState = 0;
					}

					break;
				// A run of 0xFF bytes keeps waiting; 0xFD, 0xFA and 0xFC select data, status and
				// connection-control headers, and any other byte restarts the search.
				case 0:
					if (inData == 0xFF)
					{
						rxHeaderState = 0;
					}
					else
					{
						rxHeaderState = -1;
						switch(inData){
						case 0xFD:
							LogUtil.info("Find Data Header");
							headerFound = true;
							headerType =1;
							break;
							
						case 0xFA:
							LogUtil.info("Find Status Header");
							headerFound = true;
							headerType =2;
							break;
							
						case 0xFC:
							LogUtil.info("Find Connection control Header");
							headerFound = true;
							headerType =3;
							break;
						}
					}
					break;
			}

			switch (rxSizeState)
			{
				case -1:
					// Consumes headerFound on the header's second byte, so the next byte is read
					// as the size LSB.
					if (headerFound)
					{
						rxSizeState = 0;
						headerFound = false;
					}
					packetSize = 0;
					break;
				case 0:

					packetSize = inData & 0xFF;

					rxSizeState = 1;
					break;
				case 1:

					packetSize += inData * 256;

					// Example: bytes 28 00 give size 40, so the inverted bytes D7 FF must follow;
					// a size of 32 or less is complete here.
					if (packetSize > 32)
					{
						rxSizeState = 2;
					}
					else
					{
						rxSizeState = -1;
						sizeReady = true;
					}
					break;
				case 2:
					int packetSizeCheckL = ~packetSize & 0xFF;
					LogUtil.info("packetSizeCheckL=" + Integer.toHexString( packetSizeCheckL));
					if (inData == packetSizeCheckL)
					{
						rxSizeState = 3;
					}
					else
					{
						// A mismatch drops the size, sets syncState 2 and wakes a waiting
						// sendCommand; reception resumes at the next header.
						synchronized(syncLock)
						{
							// Tell a send command operation to retransmit
							syncState = 2;
							syncLock.notify();
						}
						rxSizeState = -1;
					}
					break;
				case 3:
					int packetSizeCheckH = ~(packetSize >> 8) & 0xFF;
					LogUtil.info("packetSizeCheckH=" + Integer.toHexString(packetSizeCheckH));

					if (inData == packetSizeCheckH)
					{
						sizeReady = true;
					}
					else
					{
						synchronized(syncLock)
						{
							// Tell a send command operation to retransmit
							syncState = 2;
							syncLock.notify();
						}
					}
					rxSizeState = -1;
					break;
				default:
					rxSizeState = -1;
					break;
			}
			// Restarts the data machine on the byte that completed the size, so the next byte is
			// read as the packet ID.
			if (sizeReady)
			{
				expectedSize = packetSize;
				LogUtil.info("Size ok=" + expectedSize);
				rxDataState = -1;
			}
			switch (rxDataState)
			{
				case -1:
					if (sizeReady)
					{
						rxDataState = 3;
						try
						{
							rxBuffer.close();
						}
						catch (final IOException e)
						{
							e.printStackTrace();
						}
						rxBuffer = new ByteArrayOutputStream();
						sizeReady = false;
					}
					break;
				case 0:
					rxBuffer.write(inData);
					// Once expectedSize bytes are collected, the checksum is computed for
					// comparison with the two bytes that follow.
					if (rxBuffer.size() == expectedSize)
					{
						payload = rxBuffer.toByteArray();
						checksum = computeChecksum(payload);
						LogUtil.info("packetChkSum=" + Integer.toHexString(checksum));
						try
						{
							rxBuffer.close();
						}
						catch (final IOException e)
						{
							e.printStackTrace();
						}
						rxBuffer = new ByteArrayOutputStream();
						rxDataState = 1;
					}
					break;
				case 1:
					if (inData == (checksum & 0xFF))
					{
						rxDataState = 2;
					}
					else
					{
						synchronized(syncLock)
						{
							// Tell a send command operation to retransmit
							LogUtil.error("" + Integer.toHexString(inData) + ", checkSumL=" + Integer.toHexString(checksum & 0xFF));
							syncState = 3;
							syncLock.notify();
						}
						rxDataState = -1;
					}
					break;
				case 2:
					int check = checksum >> 8;
					if (inData == check)
					{
						syncState = 0;
						LogUtil.info("OLinkCtrl.inputRX, syncObj.notify()==> CheckSum OK");
						rxDataState = -1;
						// Connection-control packets carry their status in the ID byte and go to
						// onStatusChanged; other header types are queued for sendCommand.
						if(headerType == 3)
						{
							// A separate thread lets receiveBytes return while onStatusChanged
							// waits in sendCommand for replies that arrive through later
							// receiveBytes calls.
							final Thread statusThread = new Thread(
									new BaseTask(0x00FF & packetId)
									{
										@Override
										public void run()
										{
											onStatusChanged(code);
										}
									}
									);
							statusThread.start();
						}
						else
						{
							final Bundle bundle = new Bundle();
							bundle.putByte("", packetId); // put the packetID in this bundle for later removal
							bundle.putByteArray("DATA", payload);
							bundle.putInt("HTYPE", headerType);
							rxQueue.add(bundle);

							synchronized(syncLock)
							{
								syncLock.notify();
							}
						}
					}
					else
					{
						// An MSB mismatch drops the packet without notifying, so a waiting
						// sendCommand sees nothing until its timer fires.
						syncState = 3;
						LogUtil.error("" + Integer.toHexString(inData) + ", checkSumH=0x" + Integer.toHexString(check));
						rxDataState = -1;
					}
					break;
				case 3:
					packetId = (byte) inData;
					// A zero-length packet goes straight to the checksum bytes, expecting 00 00,
					// which computeChecksum also yields for an empty payload.
					if (expectedSize == 0)
					{
						// zero ; No payload
						checksum = 0;
						payload = new byte[0];
						rxDataState = 1;
					}
					else
					{
						rxDataState = 0;
					}
					break;
				default:
					rxDataState = -1;

					break;
			}

		}
	}

	public boolean isPlugged()
	{
		LogUtil.info("" + devicePlugged);
		return devicePlugged;
	}

	/**
	 * Runs only when manualPolling is false: sends three empty frames, then once a second reads
	 * the model and, when nothing is plugged or the model changed, reads the URL and reports
	 * plug-in.
	 */
	private Runnable pollingTask = new Runnable()
	{
		public void run()
		{
			pollStopped = false;
			LogUtil.info("OLinkCtrl.pollingRunnable start");

			try
			{
				deviceInterface.sendFrame(deviceId, new byte[]{});
				deviceInterface.sendFrame(deviceId, new byte[]{});
				deviceInterface.sendFrame(deviceId, new byte[]{});
				if(hexMode)
				{
					deviceInterface.subDevPlugIn(deviceId, "", "");
					devicePlugged = true;
					return;
				}
			}
			catch (final Exception ex1)
			{
				ex1.printStackTrace();
			}

			while (!pollStopped)
			{
				LogUtil.info("OLinkCtrl.pollingRunnable Loop start");

				try
				{
					// Read the model number
					byte[] response = transactRaw(modelCommand[0], new byte[] {modelCommand[1]});
					String model = new String(response);

					if (model.indexOf(0) > 0)
					{
						// Trim post-terminator characters
						model = model.substring(0, model.indexOf(0));
					}
					LogUtil.info("OLinkCtrl.pollingRunnable, read model=" + model + ", HEX:" + toHex(response));
					if (!devicePlugged || model.compareTo(lastModel) != 0)
					{
						lastModel = model;

						// Attempt to read the registry URL(if any)
						response = transactRaw(urlCommand[0], new byte[] {urlCommand[1]});
						String url = new String(response);
						if (url.indexOf(0) > 0)
						{
							// Trim post-terminator characters
							url = url.substring(0, url.indexOf(0));
						}

						devicePlugged = true;
						LogUtil.info("OLinkCtrl.pollingRunnable, read URL=" + url + ", HEX:" + toHex(response));
						// Notify the host application of the device's presence
						deviceInterface.subDevPlugIn(deviceId, model, url);
						LogUtil.info("OLinkCtrl.pollingRunnable, intf.subDevPlugIn("  + deviceId + ", " + model + ", " + url + ")");
					}
					LogUtil.info("OLinkCtrl.pollingRunnable Loop tail");
				}
				catch (final Exception ex)
				{
					ex.printStackTrace();
					if (syncState == 4)
					{
						if (devicePlugged)
						{
							try
							{
								LogUtil.info("OLinkCtrl.pollingRunnable, intf.subDevPlugOut(" + deviceId + ")");
								deviceInterface.subDevPlugOut(deviceId);
								devicePlugged = false;
							}
							catch (final Exception ex2)
							{
								ex2.printStackTrace();
							}
						}
					}
				}
				try
				{
					Thread.sleep(1000);
				}
				catch (final InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			LogUtil.info("OLinkCtrl.pollingRunnable quit");
		}
	};

	/**
	 * Closes the receive buffer, stops polling if it was started and ends the timeout thread;
	 * setting destroyed ends its loop, while the interrupt only shortens its sleep.
	 */
	public void destroy()
	{
		LogUtil.info("OLinkCtrl.onDestroy()");
		if (rxBuffer != null)
		{
			try
			{
				rxBuffer.close();
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		if (!manualPolling)
		{
			pollStopped = true;
			pollingThread.interrupt();
		}
		timeoutThread.interrupt();
		destroyed = true;
	}

	/**
	 * Synchronized on the controller, so one command is in flight at a time; waiting on syncLock
	 * releases it for receiveBytes and the timer. Returns a data reply's payload, or a status
	 * reply's bytes when they start with 0x35, and throws after three consecutive timeouts or
	 * eight failed attempts.
	 */
	public synchronized byte[] sendCommand(final byte[] txData) throws Exception
	{
		String input = null;
		long t = 0;
		byte packetID =0;
		
		if (ApiConfig.debugLog)
		{
			input = toHex(txData);
			t = System.currentTimeMillis();
			LogUtil.info(new StringBuilder().append("sendOLinkCmd start(").append(input).append("), main thread? =").append(Looper.getMainLooper() == Looper.myLooper()).toString());
		}
		txQueue.add(txData);
		LogUtil.info("OLinkCtrl.sendOLinkCmd before sync(" + input + ")");
		synchronized (syncLock)
		{
			try
			{
				LogUtil.info("OLinkCtrl.sendOLinkCmd sync start(" + input + ")");

				// The packet ID is a call counter shifted left by 3; the retry number is added to it
				packetID = (byte) ( (packetCounter << 3) & 0xFF);
				LogUtil.info("OLinkCtrl.sendOLinkCmd, _packetID=0x" + Integer.toHexString(packetID));

				// Example: packetCounter 5 gives base 0x28 and retry 2 sends 0x2A; the byte
				// counter wraps, so base IDs repeat every 32 commands.
				packetCounter++;
				byte[] data = txQueue.get(0);
				txQueue.remove(0);
				// Discards any partly collected payload before the new command is sent.
				rxBuffer.reset();
				txBusy = false;

				// Counts consecutive timed-out attempts within this call only.
				timeoutCount = 0;
				long waitStart = 0;
				for (int retry = 0; (retry < NUM_SYNC_RETRIES); ++retry)
				{
					LogUtil.info("OLinkCtrl.sendOLinkCmd(" + input + "), retry(" + retry + ")");
					final byte retryPacketID = (byte) ( ( packetID & 0xFF) + retry);
					deviceInterface.sendFrame(deviceId, buildPacket(data, retryPacketID));
					if(hexMode)
					{
						return new byte[]{'5'}; // ACK
					}

					awaitingReply = true;
					this.syncState = -1;
					timedOut = false;

					// Each attempt gets its own timer that sets timedOut and wakes the waiter
					// after SYNC_TIMEOUT_TIMEOUT ms; it is interrupted only when a matching reply
					// arrives.
					final Thread timerThread = new Thread(new Runnable()
					{
						public void run()
						{
							try
							{
								LogUtil.info("OLinkCtrl.sendOLinkCmd, Before sleep");
								Thread.sleep(SYNC_TIMEOUT_TIMEOUT);
								LogUtil.info("OLinkCtrl.sendOLinkCmd, After sleep");
								synchronized(syncLock)
								{
									LogUtil.info("OLinkCtrl.sendOLinkCmd, syncObj.notify()==> Time out");
									timedOut = true;

									syncLock.notify();
								}
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					});

					timerThread.start();
					try
					{
						// Keep waiting until the matching reply arrives or an error occurs
						while (true)
						{
							if (ApiConfig.debugLog)
							{
								waitStart = System.currentTimeMillis();
								LogUtil.info("OLinkCtrl.sendOLinkCmd, syncObj.wait() before, t=" + (waitStart - t));
							}
							// Woken by a queued reply, a size or checksum error, or the timer; a
							// wake-up without a matching bundle loops back and waits again.
							syncLock.wait();
							if (ApiConfig.debugLog)
							{
								LogUtil.info("OLinkCtrl.sendOLinkCmd, syncObj.wait() after, t=" + (System.currentTimeMillis() - waitStart));
							}

							awaitingReply = false;

							if(timedOut)
							{
								throw new Exception("OLinkCtrl.sendOLinkCmd timeout");
							}

							// Sort through the payloads that came back with this notify()
							while(rxQueue.size() > 0)
							{
								// we grab this one off the top(index 0)
								final Bundle readACK = rxQueue.get(0);

								// this packet is removed from the rxQueue in all cases
								rxQueue.remove(0);

								// Compare the packet ID of the reply with that of the sent packet.
								// If it matches, stop the timeout timer and return (or send again on a status other than ACK)
								final byte _readPktID = readACK.getByte("");
								LogUtil.info("OLinkCtrl.sendOLinkCmd, _readPktID=" + _readPktID + ", _packetID=" + retryPacketID);

								// Bundles with other IDs, such as late replies to earlier
								// attempts, are dropped.
								if(_readPktID == retryPacketID)
								{
									LogUtil.info("Packet ID match!!");
									timerThread.interrupt();
									final int ht = readACK.getInt("HTYPE");
									if( ht == 1)
									{
										// This is a normal response
										LogUtil.info("OLinkCtrl.sendOLinkCmd sync quit(normal):" + input);
										return readACK.getByteArray("DATA");
									}else if(ht == 2)
									{
										final byte[] status = readACK.getByteArray("DATA");
										// Only a first byte of 0x35, the ACK value hex mode also
										// returns, counts as success; any other status code throws
										// and leads to another attempt.
										if(status[0] == 0x35)
										{
											return status;
										}else
										{
											LogUtil.info("Get Header Status, Code=" + toHex(readACK.getByteArray("DATA")));
											throw new Exception("OLinkCtrl.sendOLinkCmd status " + toHex(status));
										}
									}
								}
							}
						}
					}
					catch (final Exception ex)
					{
						// Wait a bit and try again
						if(timedOut)
						{
							// Example: if every attempt times out, the third one raises this,
							// before any pause; a failure of another kind resets the count.
							if(++timeoutCount == TOTAL_NUM_TIMEOUT_RETRIES)
							{
								throw new Exception("Continuous time out fail!!");
							}
						}
						else
						{
							timeoutCount = 0;
						}
						ex.printStackTrace();
						// Pauses one second after zero-based attempts 2 and 5 while still holding
						// syncLock.
						if ((retry%3)==2) // pause after every third retry
						{
							try
							{
								Thread.sleep(1000);
							}
							catch (final Exception ex2)
							{
								ex2.printStackTrace();
							}
						}

					}
				}
				throw new Exception("No response for RX(retry timeout)");
			}
			catch (final Exception ex)
			{
				LogUtil.info("OLinkCtrl.sendOLinkCmd sync quit(exception):" + input);
				throw ex;
			}
		}
	}
}
