/*
 * Waits on its own thread for a requested disconnect to settle, then finishes cleanup for any gatt
 * still listed under the address. The disconnected callback or the 3-second timeoutRunnable
 * releases disconnectSemaphore. After that, each matching listed gatt gets a cache refresh and a
 * ConnectWaiterCleanup posted to the main thread.
 */
package com.syvimex.oha_api.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.syvimex.oha_api.API.ApiConfig;

class ConnectWaiter
        extends OhaBluetoothService.GattTask
{
    final OhaBluetoothService service;

    ConnectWaiter(OhaBluetoothService paramOhaBluetoothService,String paramString)
    {
        // GattTask is an inner class, so its constructor needs a service instance; the string
        // becomes the task's address.
        paramOhaBluetoothService.super(paramString);
        this.service=paramOhaBluetoothService;
    }

    public void run()
    {
        try
        {
            // An interrupt is only logged here, and the cleanup loop below still runs.
            this.service.disconnectSemaphore.acquire();
        }
        catch (Exception localException1)
        {
            localException1.printStackTrace();
        }
        // Stops a pending timeout from later releasing a semaphore installed for another
        // disconnect.
        this.service.mainHandler.removeCallbacks(this.service.timeoutRunnable);
        if(ApiConfig.debugLog) {Log.w(OhaBluetoothService.TAG, "Bluetooth :service disconnect () mohaDisConnectSemaphore done");}


        // The list is copied first because other threads may change it meanwhile; the check below
        // confirms the entry is still listed.
        final Object[] gattsSnapshot = service.connectedGatts.toArray();
        for (int i = 0; i < gattsSnapshot.length; i++)
        {
            final BluetoothGatt mBluetoothGattTemp = (BluetoothGatt)gattsSnapshot[i];
            if(mBluetoothGattTemp == null) { continue;}
            if (this.address.equals(mBluetoothGattTemp.getDevice().getAddress()))
            {
                if (service.connectedGatts.contains(mBluetoothGattTemp))
                {
                    final String strDevice = mBluetoothGattTemp.getDevice().getAddress();
                    OhaBluetoothService.refreshDeviceCache(service, mBluetoothGattTemp);
                    if(ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :service disconnect _timeOutReconnect Disconnected from Bluetooth Device." + strDevice);}
                    this.service.mainHandler.post(new ConnectWaiterCleanup(this, mBluetoothGattTemp));
                }
            }
        }
    }
}
