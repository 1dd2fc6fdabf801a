package com.syvimex.oha_api.bluetooth;

import static com.syvimex.stub.ble.BleSession.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvimex.OHA.OhaCtrl;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.utility.DialogHelper;
import com.syvimex.home.Home;
import com.syvimex.home.HomeHost;
import com.syvimex.home.HostWebView;
import com.syvimex.home.VendorServer;
import com.syvimex.oha_api.API.ParamList;
import com.syvimex.oha_api.R;
import com.syvimex.stub.ble.BleSession;
import com.syvimex.stub.ble.StandInBleDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Bluetooth LE jobs (18, and 17's OLink part) from Home with the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceTest
{
	static final String STOP = "190E000000000000000000000000";
	BleSession s;

	@After
	public void tearDown() throws Exception
	{
		if (s != null)
			s.end();
		System.clearProperty("http.proxyHost"); // a test's stand-in vendor server ends with it
	}

	@Test
	public void popupListsConnectsAndIdentifiesTheDevice() throws Exception
	{
		s = new BleSession("C0:FF:EE:12:34:56", -40);
		StandInBleDevice device = s.devices.get(0);
		s.openPopup();
		assertTrue(((TextView) s.row(device).findViewById(R.id.tvDeviceName)).getText().toString().startsWith(device.name));
		s.connect(device);
		ParamList p = s.certified(device);
		assertEquals(device.model, p.key);
		assertEquals(device.uuid, p.unit);
		// the battery record: its lowest voltage is shown beside the name
		await(() -> ((TextView) s.row(device).findViewById(R.id.tvDeviceName)).getText().toString().endsWith(" , 2.70 V"));
	}

	/**
	 * Taps a popup control of the device's row at a user's pace: the next tap comes once the device
	 * has taken this tap's first command and then had none for half a second (a tap sends its
	 * settings, then 190E 05 40, or 190E 01 when it starts the output, unless the echo it waits
	 * for is lost beside the OLink traffic).
	 */
	void tap(StandInBleDevice device, int control) throws Exception
	{
		int before = device.outputs.size();
		s.row(device).findViewById(control).performClick();
		await(() -> device.outputs.size() > before);
		long[] quiet = {device.outputs.size(), System.currentTimeMillis()};
		await(() -> {
			if (device.outputs.size() != quiet[0])
			{
				quiet[0] = device.outputs.size();
				quiet[1] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - quiet[1] > 500;
		});
	}

	/** A device whose UUID is its model name fails identification: the app lets it go. */
	@Test
	public void deviceThatFailsIdentificationIsDisconnected() throws Exception
	{
		s = new BleSession("C0:FF:EE:12:34:56", -40);
		StandInBleDevice device = s.devices.get(0);
		device.uuid = device.model;
		s.openPopup();
		s.row(device).findViewById(R.id.pic_connect).performClick();
		await(() -> device.isConnected());
		await(() -> !device.isConnected());
		assertNull(s.certified(device));
	}

	@Test
	public void oLinkSubDeviceAnswersThroughTheDevice() throws Exception
	{
		s = new BleSession("C0:FF:EE:12:34:56", -40);
		StandInBleDevice device = s.devices.get(0);
		s.openPopup();
		s.connect(device);
		await(() -> s.certified(device).owner.isPlugged());
		assertTrue(device.subDevice.received.contains("0106000000000000"));
		assertTrue(device.subDevice.received.contains("0103000000000000"));
	}

	/** A device whose memory holds no page address gets the built-in page, titled from the API config; its OLink sub-device's page shows in it. */
	@Test
	@Config(shadows = HostWebView.class)
	public void aDeviceWithNoPageAddressGetsItsPageAndItsSubDevicesPage() throws Exception
	{
		VendorServer.start();
		s = new BleSession("C0:FF:EE:12:34:56", -40);
		s.openPopup();
		s.connect(s.devices.get(0));
		await(() -> VendorServer.webPage(s.home) != null);
		FragmentOhaWebCtrl page = VendorServer.webPage(s.home);
		assertEquals("OHA device", page.title);
		await(() -> {
			WebView view = ReflectionHelpers.getField(page, "mainWebView");
			return view != null && "https://www.api-server.example/OHA/OHA_API/oMass/default.html".equals(view.getUrl());
		});
		// Home started again with the saved page: its background view opens the bridge model's own built-in page
		s.home.finish();
		Home again = HomeHost.start();
		await(() -> VendorServer.webPage(again) != null);
		again.viewPager.setCurrentItem(again.fragments.indexOf(VendorServer.webPage(again)));
		WebView[] bg = {null};
		await(() -> (bg[0] = ReflectionHelpers.getField(VendorServer.webPage(again), "bgWebView")) != null && bg[0].getUrl() != null);
		String url = bg[0].getUrl();
		// the second Home's device layer ends as the session ends the first's
		((OhaCtrl) ReflectionHelpers.getField(again.homeManager, "pageProvider")).getOhaApi().onDestroy();
		assertTrue(url, DialogHelper.assetExists(again, url.replace("file:///android_asset/", "")));
	}

	/** Nothing in the app sets controlsVisible, so the popup's run and step controls are turned on here. */
	@Test
	public void popupControlsSendOutputCommands() throws Exception
	{
		s = new BleSession("C0:FF:EE:12:34:56", -40);
		StandInBleDevice device = s.devices.get(0);
		s.openPopup();
		s.connect(device);
		s.popup.controlsVisible = true;
		tap(device, R.id.pic_run);
		tap(device, R.id.iv_plus_freq);
		tap(device, R.id.iv_plus_strg);
		tap(device, R.id.iv_plus_width);
		// 190e 05: strength 24, period 333000 us, width step 5, on-time 36000
		await(() -> device.outputs.contains("190E0500180000C8140505A08C00"));
		s.row(device).findViewById(R.id.iv_led).performClick();
		await(() -> device.outputs.contains("190701"));
	}

	@Test
	public void stopReachesTheDeviceItIsFor() throws Exception
	{
		s = new BleSession("C0:FF:EE:12:34:56", -40, "11:22:33:44:55:66", -50);
		StandInBleDevice device = s.devices.get(0), other = s.devices.get(1);
		s.openPopup();
		s.connect(device);
		s.connect(other);
		s.popup.controlsVisible = true;
		tap(other, R.id.pic_run);
		s.row(other).findViewById(R.id.pic_run).performClick();
		await(() -> other.outputs.contains(STOP));
		assertFalse(device.outputs.contains(STOP));
	}

	/** The commands the device took after the given count, as upper-case hex. */
	static List<String> since(StandInBleDevice device, int from)
	{
		synchronized (device.outputs)
		{
			return new ArrayList<String>(device.outputs.subList(from, device.outputs.size()));
		}
	}

	static boolean any(List<String> commands, String prefix)
	{
		for (String c : commands)
			if (c.startsWith(prefix))
				return true;
		return false;
	}

	/** One device connected from the popup, with no OLink sub-device, whose frames would share the link with the output commands. */
	StandInBleDevice connectedWithoutOLink() throws Exception
	{
		s = new BleSession("C0:FF:EE:12:34:56", -40);
		StandInBleDevice device = s.devices.get(0);
		device.model = "&oUART:BLE";
		s.openPopup();
		s.connect(device);
		return device;
	}

	/** Run in record mode (the default): the output is off, so the tap uploads a start (190E 03) and starts it (190E 01). */
	@Test
	public void runTapInRecordModeStartsTheOutput() throws Exception
	{
		StandInBleDevice device = connectedWithoutOLink();
		s.popup.controlsVisible = true;
		int before = device.outputs.size();
		tap(device, R.id.pic_run);
		List<String> sent = since(device, before);
		assertTrue(sent.toString(), sent.get(0).startsWith("190E03"));
		assertTrue(sent.toString(), any(sent, "190E01"));
		assertFalse(sent.toString(), any(sent, "190E05"));
	}

	/** A user pattern being uploaded in record mode is stopped: the upload ends there and no start (190E 01) follows the stop. */
	@Test
	public void stopDuringAPatternUploadKeepsTheOutputStopped() throws Exception
	{
		StandInBleDevice device = connectedWithoutOLink();
		BluetoothOutputController ctrl = s.popup.deviceManager;
		int id = s.certified(device).maxValue;
		StringBuilder pattern = new StringBuilder();
		for (int i = 0; i < 30; i++)
			pattern.append(i == 0 ? "" : ";").append("Period=100ms,Width=5us,V=+0v,x,OpTime=1s,GapTime=0s");
		ctrl.setOpMode(id, 3);
		ctrl.setUrl(id, pattern.toString());
		ctrl.setMode(id, 0xFE);
		int before = device.outputs.size();
		ctrl.startOutput(id);
		await(() -> any(since(device, before), "190E0300"));
		// the device's answers are held on the app's receiving thread, so the upload waits for a
		// step's echo (its timeout runs on the main looper, which stands still here) when stopped
		CountDownLatch hold = new CountDownLatch(1);
		ctrl.workHandler.post(() -> {
			try
			{
				hold.await();
			}
			catch (InterruptedException e)
			{
			}
		});
		Thread.sleep(100);
		ctrl.stopOutput(id);
		hold.countDown();
		await(() -> device.outputs.contains(STOP));
		int stopped = device.outputs.indexOf(STOP);
		assertFalse("stopped after the upload", any(since(device, before).subList(0, stopped - before), "190E01"));
		// long enough for two more steps, should the upload go on (each waits up to 2 s for its echo)
		long end = System.currentTimeMillis() + 6000;
		await(() -> System.currentTimeMillis() > end);
		List<String> after = since(device, stopped + 1);
		assertFalse(after.toString(), any(after, "190E03"));
		assertFalse(after.toString(), any(after, "190E01"));
	}

	/** The device misses the first connection request: the app tries again and connects. */
	@Test
	public void connectIsRetriedUntilTheDeviceAnswers() throws Exception
	{
		s = new BleSession("C0:FF:EE:12:34:56", -40);
		StandInBleDevice device = s.devices.get(0);
		device.missedConnects = 1;
		s.openPopup();
		s.connect(device);
		assertEquals(2, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.address)).getBluetoothGatts().size());
	}

	@Test
	public void powerButtonDisconnectsAndTheDeviceCanComeBack() throws Exception
	{
		s = new BleSession("C0:FF:EE:12:34:56", -40);
		StandInBleDevice device = s.devices.get(0);
		s.openPopup();
		s.connect(device);
		device.pressPowerButton();
		await(() -> s.certified(device) == null && !device.isConnected());
		s.connect(device);
	}
}
