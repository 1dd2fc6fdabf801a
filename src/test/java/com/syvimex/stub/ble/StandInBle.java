/*
 * Builds a BLE peripheral out of Robolectric's Bluetooth shadows. present grants permissions,
 * turns the adapter on, hooks GATT connections to the remote device and starts the advertising
 * loop. join runs on each new GATT connection: it installs the service table and wraps the app's
 * callback. The wrapper attaches the StandInBleDevice when a connection comes up, detaches it on
 * any other state, and relays notifications and writes between device and app.
 */
package com.syvimex.stub.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.syvimex.oha_api.bluetooth.OhaBluetoothService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;

/**
 * Makes a stand-in BLE device present to the app under Robolectric: Bluetooth on and permitted,
 * the device advertising service 0x2220 with its name as manufacturer data 0xFFFF until it is
 * connected, its GATT table on connect, writes on 0x2222 handed to the device and its
 * notifications delivered on 0x2221. Call it before the app starts (com.syvimex.home.HomeHost
 * binds the app's services).
 */
public final class StandInBle
{
	private StandInBle() {}

	public static StandInBleDevice present(Application app, String address, int rssi)
	{
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
				"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
				"android.permission.ACCESS_FINE_LOCATION");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);

		final StandInBleDevice device = new StandInBleDevice(address);
		// The name and interceptor go on the shadow of this remote, which is also the device
		// carried in the scan result, so a connect made from that result reaches join.
		BluetoothDevice remote = adapter.getRemoteDevice(address);
		shadowOf(remote).setName(device.name);
		shadowOf(remote).setGattConnectionInterceptor(gatt -> join(device, gatt));
		advertise(device, new ScanResult(remote, advertisement(device.name), rssi, 0));
		return device;
	}

	/** While not connected the device advertises twice a second; scan callbacks run on the main thread. */
	static void advertise(final StandInBleDevice device, final ScanResult result)
	{
		final Handler main = new Handler(Looper.getMainLooper());
		main.post(new Runnable()
		{
			public void run()
			{
				BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
				// Only scan callbacks registered at this tick receive the result, and ticks while
				// the device is connected report nothing.
				if (!device.isConnected() && scanner != null)
					for (ScanCallback callback : shadowOf(scanner).getScanCallbacks())
						callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
				// Reposts itself unconditionally, so advertising resumes once the device detaches
				// and isConnected turns false.
				main.postDelayed(this, 500);
			}
		});
	}

	static ScanRecord advertisement(String name)
	{
		ByteArrayOutputStream ad = new ByteArrayOutputStream();
		ad.write(new byte[] {2, 0x01, 0x06, 3, 0x03, 0x20, 0x22}, 0, 7);
		byte[] n = name.getBytes();
		// The length byte counts the name plus the three bytes written next, so a 6-byte name
		// gives 9.
		ad.write(n.length + 3);
		ad.write(0xFF);
		ad.write(0xFF);
		ad.write(0xFF);
		ad.write(n, 0, n.length);
		return ScanRecord.parseFromBytes(ad.toByteArray());
	}

	/** A new GATT connection from the phone: the device's table and a relay between the two. */
	static void join(final StandInBleDevice device, final BluetoothGatt gatt)
	{
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(OhaBluetoothService.serviceUuid,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(OhaBluetoothService.dataUuid,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(OhaBluetoothService.descriptorUuid,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		service.addCharacteristic(new BluetoothGattCharacteristic(OhaBluetoothService.writeUuid,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		// Registered as discoverable so the app's service discovery on this connection returns the
		// table.
		shadow.addDiscoverableService(service);
		// The app's callback is captured before it is replaced, so the wrapper can forward every
		// event to it.
		final BluetoothGattCallback app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback()
		{
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
			{
				// State 2 is BluetoothProfile's connected state. Each pending missed connect
				// swallows one such report: the app is not told and the device is not attached.
				if (newState == 2 && device.missedConnects > 0)
				{
					device.missedConnects--;
					return;
				}
				if (newState == 2)
					device.attach(value -> {
						// All notifications share one characteristic object, so setting its value
						// and delivering it happen under one lock, and a concurrent notification
						// cannot overwrite the value before the app reads it.
						synchronized (notify)
						{
							notify.setValue(value);
							app.onCharacteristicChanged(g, notify);
						}
					});
				else
					device.detach();
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status)
			{
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status)
			{
				app.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
			{
				app.onCharacteristicWrite(g, c, status);
				// The device receives the written bytes only after the app's own write callback
				// has run.
				device.onWrite(c.getValue());
			}
		});
	}
}
