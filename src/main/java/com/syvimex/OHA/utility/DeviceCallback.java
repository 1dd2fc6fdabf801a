package com.syvimex.OHA.utility;

/**
 * Interface for performing callbacks in the USB device monitor.
 * 
 */
public interface DeviceCallback
{
	public void onDeviceChanged();
}
