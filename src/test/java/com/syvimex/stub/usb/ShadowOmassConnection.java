package com.syvimex.stub.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's UsbDeviceConnection shadow carries no control transfers and no descriptors; this one
 * hands them to the stand-in device plugged in at the connection's UsbDevice (OmassPlug).
 * Interrupt requests and bulk transfers stay Robolectric's.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowOmassConnection extends ShadowUsbDeviceConnection
{
	@RealObject
	private UsbDeviceConnection connection;

	private OmassStandIn device()
	{
		UsbDevice usbDevice = ReflectionHelpers.getField(connection, "mDevice");
		return OmassPlug.standIn(usbDevice);
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout)
	{
		OmassStandIn device = device();
		return device == null ? -1 : device.controlTransfer(requestType, request, buffer, length);
	}

	@Implementation
	protected byte[] getRawDescriptors()
	{
		OmassStandIn device = device();
		return device == null ? null : device.rawDescriptors();
	}
}
