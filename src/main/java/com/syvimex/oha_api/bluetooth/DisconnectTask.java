/*
 * Calls disconnect on one gatt; disconnectDevice posts it to the main handler when called off the
 * main thread.
 */
package com.syvimex.oha_api.bluetooth;

import android.bluetooth.BluetoothGatt;

class DisconnectTask
        extends OhaBluetoothService.GattTask
{
    final OhaBluetoothService service;

    DisconnectTask(OhaBluetoothService paramOhaBluetoothService,BluetoothGatt paramBluetoothGatt)
    {
        paramOhaBluetoothService.super(paramBluetoothGatt);
        this.service=paramOhaBluetoothService;
    }

    public void run()
    {
        gatt.disconnect();
    }
}
