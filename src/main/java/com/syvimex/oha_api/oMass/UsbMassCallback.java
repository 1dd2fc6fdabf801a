/*
 * Declares listener methods for USB devices: transferred data with its interface and endpoint,
 * text events and errors, attachment, and changes of a ready flag and an integer state.
 */
package com.syvimex.oha_api.oMass;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public interface UsbMassCallback {
    void onTransfer(UsbDevice device, UsbInterface iface, UsbEndpoint endpoint, byte[] data);

    void onDeviceEvent(UsbDevice device, String msg);

    void onDeviceError(UsbDevice device, String msg);

    void onDeviceAttached(UsbDevice device);

    void onReadyChanged(boolean ready);

    void onStateChanged(int state);
}
