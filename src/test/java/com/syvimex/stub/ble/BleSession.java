package com.syvimex.stub.ble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.syvimex.OHA.OhaCtrl;
import com.syvimex.home.Home;
import com.syvimex.home.HomeHost;
import com.syvimex.oha_api.API.OhaConductor;
import com.syvimex.oha_api.API.ParamList;
import com.syvimex.oha_api.R;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.bluetooth.BluetoothMultiCtrl;
import com.syvimex.oha_api.bluetooth.DeviceListPopup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** For the tests: Home started with stand-in BLE devices present, and the user's steps in its device list popup. */
public class BleSession
{
	public final List<StandInBleDevice> devices = new ArrayList<StandInBleDevice>();
	public final Home home;
	public final OhaCtrl pages;
	public final OhaConductor conductor;
	public DeviceListPopup popup;

	/** Devices (address, rssi) present, then Home started as a new user would start it, terms agreed. */
	public BleSession(Object... addressAndRssi)
	{
		for (int i = 0; i < addressAndRssi.length; i += 2)
			devices.add(StandInBle.present(RuntimeEnvironment.getApplication(), (String) addressAndRssi[i], (Integer) addressAndRssi[i + 1]));
		home = HomeHost.start();
		pages = ReflectionHelpers.getField(home.homeManager, "pageProvider");
		conductor = pages.getOhaApi();
		// a new user first agrees to the terms
		android.widget.PopupWindow terms = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (terms != null && terms.isShowing())
			terms.getContentView().findViewById(com.dallafen.alpha.R.id.btnOk).performClick();
		// the saved connect choices live in a static cache that outlasts each test's app
		for (StandInBleDevice d : devices)
			AppPreferences.setBluetoothConnectState(d.address, false);
	}

	/** Runs the main looper in step with the clock until the condition holds (60 s at most). */
	public static void await(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	/** The Bluetooth icon of the device manager tab opens the device list popup. */
	public void openPopup() throws Exception
	{
		home.findViewById(com.dallafen.alpha.R.id.ivBluetooth).performClick();
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof DeviceListPopup);
		popup = (DeviceListPopup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The popup's row for the device, as its list builds it. */
	public View row(StandInBleDevice d) throws Exception
	{
		final ListView list = popup.getContentView().findViewById(R.id.listView);
		final int[] at = {-1};
		await(() -> {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
				if (((BluetoothMultiCtrl.DeviceInfo) list.getAdapter().getItem(i)).device.getAddress().equals(d.address))
					at[0] = i;
			return at[0] >= 0;
		});
		return list.getAdapter().getView(at[0], null, list);
	}

	/** The device's record once the app has identified it (null before). */
	public ParamList certified(StandInBleDevice d)
	{
		for (ParamList p : new ArrayList<ParamList>(conductor.getDevices()))
			if (p.minValue == 1 && d.address.replace(":", "").endsWith(Integer.toHexString(p.maxValue).toUpperCase()))
				return p;
		return null;
	}

	/** Taps the row's connect icon and waits until the app has identified the device. */
	public void connect(StandInBleDevice d) throws Exception
	{
		row(d).findViewById(R.id.pic_connect).performClick();
		await(() -> certified(d) != null);
	}

	/** The app lets go of the devices; its pending timeouts run out before the next test's app starts. */
	public void end() throws Exception
	{
		conductor.onDestroy();
		long end = System.currentTimeMillis() + 3000;
		await(() -> System.currentTimeMillis() > end);
		for (StandInBleDevice d : devices)
			d.detach();
	}
}
