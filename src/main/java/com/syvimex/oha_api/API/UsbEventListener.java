package com.syvimex.oha_api.API;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Callback set for USB-related events: raw endpoint data, a flag, byte blocks, errors, text,
 * indexed notices and device pairs. Only onText may throw a checked exception.
 */
public interface UsbEventListener {
    void onUsbData(UsbDevice usbDevice, UsbInterface inf, UsbEndpoint ep, byte[] data);
    void onFlag(boolean flag);
    void onBytes(int length, byte[] bytes);
    void onError(int errCode, String value);
    void onText(int eventKey, String value) throws Exception;
    void onNotify(int index, String value);
    void onPair(String device1, String device2);
}
