/*
 * Performs one Bluetooth read on a worker thread. It sends the inherited command to the inherited
 * device id through ohaConductor.sendOlinkRead and copies the reply into the caller's readData
 * buffer. It then releases ohaConductor.readSemaphore, so a thread waiting on that semaphore can
 * go on to use the buffer. The semaphore is released on both the success path and the exception
 * path.
 */
package com.syvimex.oha_api.API;

import android.util.Log;

import com.syvimex.oha_api.bluetooth.HexUtils;

import java.io.UnsupportedEncodingException;

class ReadCommandTask extends OhaConductor.BluetoothReadTask {
    final OhaConductor ohaConductor;
    ReadCommandTask(OhaConductor ohaConductor, int devId, byte[] cmd, byte[] result) {
        // BluetoothReadTask is an inner class of OhaConductor, so its constructor must be bound to an
        // enclosing instance.
        ohaConductor.super(devId, cmd, result);
        this.ohaConductor = ohaConductor;
    }

    @Override
    public void run() {
        if(ApiConfig.debugLog) Log.i(ApiConfig.waveformName, "Bluetooth : readCommand : start 2");
        byte[] out = null;
        try {
            out =ohaConductor.sendOlinkRead(deviceId, command);
        } catch (Exception e) {
            e.printStackTrace();
            ohaConductor.readSemaphore.release();
            return;
        }
        // Copies at most readData.length bytes. A 10-byte reply into an 8-byte buffer copies 8
        // bytes. A 5-byte reply fills the first 5 bytes and leaves the rest as they were.
        int len = out.length > readData.length ? readData.length : out.length;
        System.arraycopy(out, 0, readData, 0, len);
        String str = "";

        // Logs the reply as UTF-8 text and as hex, but only when debug logging is on.
        if(ApiConfig.debugLog) {
            try {
                str = new String(out,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log.i(ApiConfig.waveformName, "Bluetooth : readCommand end"+str);
            Log.i(ApiConfig.waveformName, "Bluetooth : readCommand end"+ HexUtils.toHexString(out));
        }
        ohaConductor.readSemaphore.release();

    }
}
