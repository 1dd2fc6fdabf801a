package com.syvimex.stub.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

/**
 * Plugs the stand-in oMass device into the USB host as Robolectric keeps it: the device is listed
 * with its permission granted and the attach broadcast goes out, as when a cable is plugged in.
 * Its transfers reach it through ShadowOmassConnection, which the run must have among its shadows
 * (@Config(shadows = ShadowOmassConnection.class), or "shadows=" in robolectric.properties).
 */
public final class OmassPlug
{
	private static final HashMap<String, OmassStandIn> plugged = new HashMap<String, OmassStandIn>();

	private OmassPlug() {}

	/**
	 * The oMass Pro device: product 0x7168 with firmware 1.05 has no fixed name, so the host reads
	 * the one in its memory, "oMassPro", which opens the Pro panel.
	 */
	public static OmassStandIn omassPro()
	{
		OmassStandIn device = new OmassStandIn("/dev/bus/usb/002/001", 0x7168, 1, 3, "105");
		device.setIdentity("oMassPro", "", "SN0000000001");
		return device;
	}

	public static void plugIn(Context context, OmassStandIn device)
	{
		UsbDevice usbDevice = device.usbDevice();
		synchronized (plugged)
		{
			plugged.put(usbDevice.getDeviceName(), device);
		}
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, true);
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
	}

	public static void unplug(Context context, OmassStandIn device)
	{
		UsbDevice usbDevice = device.usbDevice();
		synchronized (plugged)
		{
			plugged.remove(usbDevice.getDeviceName());
		}
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(usbDevice);
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
	}

	static OmassStandIn standIn(UsbDevice usbDevice)
	{
		synchronized (plugged)
		{
			return plugged.get(usbDevice.getDeviceName());
		}
	}
}
