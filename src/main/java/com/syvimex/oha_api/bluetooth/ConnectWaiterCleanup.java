/*
 * Finishes, on the main thread, a disconnect that ConnectWaiter found unfinished. It disconnects
 * and closes the gatt, drops it from the service's list, clears connectingAddress and broadcasts
 * the disconnected action for its address.
 */
package com.syvimex.oha_api.bluetooth;

import android.bluetooth.BluetoothGatt;

class ConnectWaiterCleanup
        extends OhaBluetoothService.GattTask
{
    final ConnectWaiter waiter;

    ConnectWaiterCleanup(ConnectWaiter paramConnectWaiter,BluetoothGatt paramBluetoothGatt)
    {
        paramConnectWaiter.service.super(paramBluetoothGatt);
        this.waiter=paramConnectWaiter;
    }

    public void run()
    {
        String strDevice = gatt.getDevice().getAddress();
        gatt.disconnect();
        this.waiter.service.removeGatt(strDevice);
        if (gatt != null)
            this.gatt.close();
        this.waiter.service.connectingAddress = "";
        OhaBluetoothService.sendStateBroadcast(this.waiter.service, "com.rfduino.ACTION_DISCONNECTED", strDevice);
    }
}
