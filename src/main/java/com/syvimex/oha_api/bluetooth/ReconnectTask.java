/*
 * Holds the gatt under discovery, set by the connection callback. When run, it hands that gatt to
 * a new ReconnectRunnable thread, and does nothing when no gatt is set.
 */
package com.syvimex.oha_api.bluetooth;

class ReconnectTask
        extends OhaBluetoothService.GattTask
{
    final OhaBluetoothService service;

    ReconnectTask(OhaBluetoothService paramOhaBluetoothService)
    {
        paramOhaBluetoothService.super();
        this.service=paramOhaBluetoothService;
    }

    public void run()
    {
        if (this.gatt == null)
            return;
        Thread localThread = new Thread(new ReconnectRunnable(this));
        localThread.start();
    }
}
