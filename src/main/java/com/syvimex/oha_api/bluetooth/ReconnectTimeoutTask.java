/*
 * Reconnects with autoConnect on to the address ReconnectRunnable passed in, running on the main
 * handler after the old gatt was closed.
 */
package com.syvimex.oha_api.bluetooth;

class ReconnectTimeoutTask
        extends OhaBluetoothService.GattTask
{
    final ReconnectRunnable runnable;

    ReconnectTimeoutTask(ReconnectRunnable paramReconnectRunnable, String paramString)
    {
        paramReconnectRunnable.task.service.super( paramString);
        this.runnable = paramReconnectRunnable;

    }

    public void run()
    {
        this.runnable.task.service.connect(this.address, true);
    }
}
