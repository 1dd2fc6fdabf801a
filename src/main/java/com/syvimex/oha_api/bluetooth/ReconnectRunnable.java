/*
 * Runs on its own thread, started by ReconnectTask, to drop the task's gatt. It disconnects the
 * address through disconnect2, then removes and closes the gatt. Last, it posts a
 * ReconnectTimeoutTask that reconnects the same address on the main thread.
 */
package com.syvimex.oha_api.bluetooth;

import android.util.Log;

import com.syvimex.oha_api.API.ApiConfig;

class ReconnectRunnable
        implements Runnable
{
    final ReconnectTask task;

    ReconnectRunnable(ReconnectTask paramReconnectTask)
    {
        this.task=paramReconnectTask;
    }

    public void run()
    {
        String strDevice = this.task.gatt.getDevice().getAddress();

        if(ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange _timeOutReconnect Disconnected from Bluetooth Device." + strDevice);}

        this.task.service.disconnect2(strDevice);
        this.task.service.removeGatt(strDevice);
        if (this.task.gatt != null)
            this.task.gatt.close();
        this.task.service.mainHandler.post(new ReconnectTimeoutTask(this, strDevice));
    }
}
