/*
 * Callbacks for USB events: status codes, permission results, device connect and disconnect, and
 * data read from a device's input endpoint along with its interface.
 */
package com.syvimex.oha_api.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public interface UsbListener {
        void onStatusCode(int code);
        void onDeviceConnected(UsbDevice device);
        void onDataReceived(UsbDevice device, UsbInterface iface, UsbEndpoint inputPipe, byte[] data);
        void onPermissionResult(boolean allGranted);
        void onDeviceDisconnected(UsbDevice device);
    }
