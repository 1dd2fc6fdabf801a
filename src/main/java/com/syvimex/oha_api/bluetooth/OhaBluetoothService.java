/*
 * Runs Bluetooth LE links to one or more devices exposing the 0x2220 service, shared with
 * in-process callers through LocalBinder. connect opens a gatt; the connected callback waits,
 * starts discovery, and onServicesDiscovered enables notifications on the data characteristic,
 * lists the gatt in connectedGatts and broadcasts the connected action. Notifications go through
 * broadcastBytes and reads through broadcastCharacteristic, which can reassemble multi-packet
 * frames, to the DataListener or as broadcasts. writeData and sendWithRetry write to a listed
 * gatt, and disconnectDevice disconnects one, optionally with a ConnectWaiter thread that finishes
 * cleanup after 3 seconds without a callback. Callback threads, the main thread and helper threads
 * share plain fields: connecting, connectingAddress, connectedGatts and disconnectSemaphore.
 */
package com.syvimex.oha_api.bluetooth;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Process;
import android.util.Log;

import com.syvimex.oha_api.API.ApiConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

@TargetApi(18)
public class OhaBluetoothService
        extends Service
{
    static final String TAG = OhaBluetoothService.class.getSimpleName();

    /**
     * UUIDs built from the short ids shown. The service holds the data characteristic, which is
     * notified and read, and the write characteristic used by writeData. The 0x2902 id names the
     * descriptor on the data characteristic that is written to turn notifications on.
     */
    public static final UUID serviceUuid = BluetoothScanParser.toUuid(0x2220);
    public static final UUID dataUuid = BluetoothScanParser.toUuid(0x2221);
    public static final UUID writeUuid = BluetoothScanParser.toUuid(0x2222);
    public static final UUID extraUuid = BluetoothScanParser.toUuid(0x2223);
    public static final UUID descriptorUuid = BluetoothScanParser.toUuid(0x2902);
    public static final ParcelUuid serviceParcelUuid = BluetoothScanParser.toParcelUuid(0x2220);

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGattService gattService;

    /**
     * Receives framed data from broadcastBytes and broadcastCharacteristic; both call it without a
     * null check, so it must be set before such data arrives.
     */
    DataListener listener;

    public void setListener(DataListener listener){
        this.listener = listener;
    }

    // Default 3 retries for writes
    int maxRetries = 3;

    /**
     * Gatts whose discovery ended with the notification descriptor written. onServicesDiscovered
     * adds them, removeGatt removes one and close2 clears the list. A plain ArrayList, read and
     * changed from callback, main and helper threads.
     */
    List<BluetoothGatt> connectedGatts = new ArrayList<BluetoothGatt>();

    /**
     * Thread running the current ConnectWaiter, kept so a later disconnectDevice or close2 can
     * stop it.
     */
    Thread reconnectThread = null;
    /**
     * Main-looper handler; gatt disconnects, closes and reconnects are posted here from callback
     * and helper threads.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Address whose discovery is under way, or empty. It is set just before discoverServices and
     * cleared when discovery ends or the link drops, and it keeps a repeated connected callback
     * from starting a second discovery.
     */
    public String connectingAddress = "";
    /**
     * Releases whichever semaphore disconnectDevice installed last, unblocking the waiting
     * ConnectWaiter when no disconnected callback has released it first.
     */
    Runnable timeoutRunnable = new Runnable()
    {
        public void run() {
            if (OhaBluetoothService.this.disconnectSemaphore != null)
            {
                OhaBluetoothService.this.disconnectSemaphore.release();
                if (ApiConfig.debugLog) {
                    Log.i(ApiConfig.waveformName,"Bluetooth :RW mohaDisConnectSemaphore.release(); timeout");
                }
            }
        }
    };

    /**
     * One shared task object: the connected callback stores the gatt in it before discovery, and
     * discovery outcomes remove any pending posting of it from the main handler.
     */
    GattTask reconnectTask = new ReconnectTask(this);
    /**
     * When true, a failed discovery start or a failing connection status schedules
     * connect(address, true) again.
     */
    boolean autoReconnect = false;
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        public void onCharacteristicChanged(BluetoothGatt paramAnonymousBluetoothGatt, BluetoothGattCharacteristic paramAnonymousBluetoothGattCharacteristic)
        {
            // Changes the priority of the callback thread itself, so the change stays with that
            // thread for later callbacks.
            Process.setThreadPriority(-19);
            try
            {
                if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG,"Bluetooth :onCharacteristicChanged 0!" + HexUtils.toHexString(paramAnonymousBluetoothGattCharacteristic.getValue()));}
                // The value is handled on this callback thread; any exception is logged here
                // instead of leaving the callback.
                OhaBluetoothService.this.broadcastBytes("com.rfduino.ACTION_DATA_AVAILABLE", paramAnonymousBluetoothGattCharacteristic.getValue(),
                        paramAnonymousBluetoothGatt.getDevice().getAddress());
                if (ApiConfig.debugLog) {
                    Log.i(OhaBluetoothService.TAG, "Bluetooth :onCharacteristicChanged 2!");
                }
            }
            catch (Exception localException)
            {
                localException.printStackTrace();
                Log.e(OhaBluetoothService.TAG,"Bluetooth :onCharacteristicChanged execption :" + localException.toString());
            }
        }


        public void onCharacteristicRead(BluetoothGatt paramAnonymousBluetoothGatt, final BluetoothGattCharacteristic characteristic, int paramAnonymousInt) {
            // Failed reads are dropped without notice.
            if (paramAnonymousInt == BluetoothGatt.GATT_SUCCESS) {
                if (ApiConfig.debugLog) {
                    Log.i(OhaBluetoothService.TAG,
                            "Bluetooth : onConnectionStateChange" + " onCharacteristicRead! sent OhaBluetoothReceiver");
                }

                final BluetoothGatt gatt = paramAnonymousBluetoothGatt;
                // Copies uuid, properties, permissions and a clone of the value into a new object,
                // so later reads of the same characteristic cannot overwrite what the ReadHandler
                // thread works on.
                final BluetoothGattCharacteristic snapshot = new BluetoothGattCharacteristic(characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());
                byte[] value = characteristic.getValue();
                snapshot.setValue(value == null ? null : value.clone());
                // broadcastCharacteristic and its shared reassembly buffer run only on the single
                // ReadHandler thread, so read results are handled one at a time in arrival order.
                ReadHandler.post(new CharacteristicTask(snapshot, gatt.getDevice().getAddress()) {
                    public void run() {
                        OhaBluetoothService.this.broadcastCharacteristic("com.rfduino.ACTION_DATA_AVAILABLE", this.characteristic, address);
                    }
                });
            }
        }

        // Handles link changes for every gatt this service opens. A clean connect leads to
        // discovery, and a clean disconnect is announced. A failing status tears the gatt down and
        // may schedule a reconnect.
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {

            if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange." +"status:" + status);}
            if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange."+"newState:" + newState);}

            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // The static lock serialises connected callbacks, sleep included, so a second
                    // connected event for the same address finds connectingAddress already set and
                    // returns.
                    synchronized (lock) {
                        if (ApiConfig.debugLog) {
                            Log.i(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange Connect to Bluetooth Device.");
                            Log.i(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange Attempting to start service discovery: ");
                        }

                       String strDevice = gatt.getDevice().getAddress();
                        // Already listed means discovery and notification setup ran before, so
                        // this event is ignored.
                        if(OhaBluetoothService.this.findGatt(strDevice) != null){
                            if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange Connect to Bluetooth Device. return--already have gatt");}
                            return;
                        }

                        if(OhaBluetoothService.this.connectingAddress.equals(strDevice)){
                            if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange Connect to Bluetooth Device. return--already go to discover");}
                            return;
                        }

                        try {
                            // Waits one second, holding the lock, before discovery. The connecting
                            // check after it lets a disconnect or abort made meanwhile cancel the
                            // discovery.
                            Thread.sleep(1000);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        if(!OhaBluetoothService.this.connecting) {
                            if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange Connect to Bluetooth Device. return--bIsConnecting already set to false");}
                            return;
                        }

                        // Removes any queued run of the shared reconnect task before storing this
                        // gatt in it.
                        mainHandler.removeCallbacks(reconnectTask);
                        reconnectTask.gatt = gatt;
                        OhaBluetoothService.this.connectingAddress = gatt.getDevice().getAddress();
                        // True only means the request started; the outcome arrives in
                        // onServicesDiscovered.
                        if (gatt.discoverServices()) {
                            if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange discoverServices true.");}
                        }
                        else
                        {
                            // Discovery could not start, so the gatt is torn down here on the
                            // callback thread.
                            connectingAddress = "";
                            OhaBluetoothService.this.mainHandler.removeCallbacks(OhaBluetoothService.this.reconnectTask);
                            if (ApiConfig.debugLog) {Log.e(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange discoverServices false.");}

                            final String address = gatt.getDevice().getAddress();
                            if (ApiConfig.debugLog) {
                                Log.i(OhaBluetoothService.TAG, "Bluetooth :Disconnected from Bluetooth Device.cp1 cp1: " + address);
                            }

                            // disconnect2 succeeds only for a listed gatt; otherwise a disconnect
                            // for this gatt is posted to the main thread.
                            if(!OhaBluetoothService.this.disconnect2(address))
                            {
                                if(gatt != null)
                                {
                                    if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange Disconnected from Bluetooth Device.cp1 cp2:" + address);}
                                    OhaBluetoothService.this.mainHandler.post(new GattTask(gatt)
                                    {
                                        public void run()
                                        {
                                            this.gatt.disconnect();
                                        }
                                    });
                                }
                            }
                            // removeGatt closes a listed match; the close after it covers this
                            // gatt when it was not listed.
                            OhaBluetoothService.this.removeGatt(address);
                            if(gatt != null)gatt.close();

                            if (OhaBluetoothService.this.autoReconnect)
                            {
                                try {
                                    // Sleeps 700 ms on the callback thread, still holding the
                                    // lock, before posting the reconnect.
                                    Thread.sleep(700);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                OhaBluetoothService.this.mainHandler.post(new GattTask(address)
                                {
                                    public void run()
                                    {
                                        OhaBluetoothService.this.connect(this.address, true);
                                    }
                                });
                            }

                            OhaBluetoothService.this.connecting = false;
                            if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG,"Bluetooth :bIsConnecting:cp1 " + OhaBluetoothService.this.connecting);}
                        }
                        // Every connected event with a success status ends inside this branch and
                        // never reaches the disconnected branch.
                        return;
                    }
                }

                // Clean disconnect: the listing goes, receivers hear it, and the release wakes a
                // ConnectWaiter blocked on disconnectSemaphore.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                    OhaBluetoothService.this.connecting = false;
                    if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG,"Bluetooth :bIsConnecting:cp2 " + OhaBluetoothService.this.connecting);}

                    final String strDevice = gatt.getDevice().getAddress();
                    OhaBluetoothService.this.connectingAddress = "";
                    if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange Disconnected from Bluetooth Device." + strDevice);}

                    OhaBluetoothService.this.removeGatt(strDevice);
                    OhaBluetoothService.this.broadcastData("com.rfduino.ACTION_DISCONNECTED", strDevice);
                    OhaBluetoothService.this.disconnectSemaphore.release();
                    return;
                }
            }
            else {

                Log.d(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange received: " + status + "..fail:" + OhaBluetoothService.this.connecting);
                // A failing status counts as a failed connect when the link reports connected or
                // an attempt is pending; the teardown is posted to the main thread.
                if ((newState == BluetoothProfile.STATE_CONNECTED)|| (OhaBluetoothService.this.connecting))
                {
                    Log.d(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange received: " + status + "..bIsConnecting");
                    final String strDevice = gatt.getDevice().getAddress();
                    OhaBluetoothService.this.mainHandler.post(new GattTask(gatt, strDevice)
                    {
                        public void run()
                        {
                            if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange Disconnected from Bluetooth Device.cp3;"+ strDevice);}
                            // Same disconnect order as the discovery failure above. abortConnect
                            // afterwards also closes the gatt field held by connect(), which need
                            // not be this.gatt.
                            if (!OhaBluetoothService.this.disconnect2(strDevice)) {
                                if (this.gatt != null)
                                {
                                    if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange Disconnected from Bluetooth Device.cp4;"+ strDevice);}
                                    this.gatt.disconnect();
                                }
                            }
                            OhaBluetoothService.this.removeGatt(strDevice);
                            if (this.gatt != null){
                                this.gatt.close();
                                this.gatt = null;
                            }

                            OhaBluetoothService.this.abortConnect();

                            OhaBluetoothService.this.connectingAddress = "";
                            OhaBluetoothService.this.connecting = false;
                            if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :bIsConnecting:cp3 " + OhaBluetoothService.this.connecting);}

                            // With autoReconnect the retry is posted after 1000 ms and the task
                            // returns before broadcasting or releasing, so a waiting ConnectWaiter
                            // then proceeds only on its 3-second timeout.
                            if (OhaBluetoothService.this.autoReconnect)
                            {
                                OhaBluetoothService.this.mainHandler.postDelayed(new GattTask(strDevice)
                                {
                                    public void run()
                                    {
                                        OhaBluetoothService.this.connect(this.address, true);
                                    }
                                }, 1000);
                                return;
                            }

                            if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :broadcastUpdate:ACTION_DISCONNECTED com.rfduino.ACTION_DISCONNECTED");}
                            OhaBluetoothService.this.broadcastData("com.rfduino.ACTION_DISCONNECTED", strDevice);
                            OhaBluetoothService.this.disconnectSemaphore.release();
                        }
                    });
                }

                else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A failing disconnect is cleaned up and announced at once on the callback
                    // thread, and the semaphore is released as in the clean case.
                    OhaBluetoothService.this.connectingAddress = "";
                    final String strDevice = gatt.getDevice().getAddress();
                    if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange Disconnected from Bluetooth Device CP4:"+ strDevice);}
                    OhaBluetoothService.this.removeGatt(strDevice);
                    OhaBluetoothService.this.broadcastData("com.rfduino.ACTION_DISCONNECTED", strDevice);
                    OhaBluetoothService.this.abortConnect();
                    OhaBluetoothService.this.disconnectSemaphore.release();
                }
                else
                {
                    if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange Disconnected from Bluetooth Device CP5");}
                }
                // Runs for every failing status right away, before any posted teardown task has
                // run.
                OhaBluetoothService.this.connecting = false;
                if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :bIsConnecting:cp4 " + OhaBluetoothService.this.connecting);}
            }

        }

        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :onMtuChanged cp1  true.");}
        }

        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status){
            if (ApiConfig.debugLog) {Log.d(OhaBluetoothService.TAG, "Bluetooth :onReadRemoteRssi!"+rssi + "status:"+status);}
        }

        public void onServicesDiscovered(final BluetoothGatt gatt, int status)
        {
            BluetoothGatt mBluetoothGatt_Temp = null;
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // Discovery has answered, so any pending run of the reconnect task is removed.
                mainHandler.removeCallbacks(reconnectTask);
                // Kept in one field for all devices; writeData looks up the service on the target
                // device's own gatt.
                gattService = gatt.getService(serviceUuid);
                // Without the expected service the gatt is never listed; the disconnect broadcast,
                // disconnect and close are posted to the main thread.
                if (gattService == null)
                {
                    Log.e(OhaBluetoothService.TAG, "Bluetooth :OHA GATT onServicesDiscovered getService not found!");
                    OhaBluetoothService.this.connecting = false;
                    OhaBluetoothService.this.connectingAddress = "";
                    if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :bIsConnecting:cp5 " + OhaBluetoothService.this.connecting);}

                    if(gatt != null){
                        OhaBluetoothService.this.mainHandler.post(new GattTask(gatt)
                        {
                            public void run()
                            {
                                OhaBluetoothService.this.broadcastData("com.rfduino.ACTION_DISCONNECTED", this.gatt.getDevice().getAddress());
                                this.gatt.disconnect();
                                this.gatt.close();
                                this.gatt = null;
                            }
                        });
                    }
                    return;
                }

                // A gatt for this address is already listed; this early return skips the clearing
                // of connectingAddress at the end.
                mBluetoothGatt_Temp = OhaBluetoothService.this.findGatt(gatt.getDevice().getAddress());
                if (mBluetoothGatt_Temp != null){
                    if(ApiConfig.debugLog) {Log.e(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange add mBluetoothGatt_Temp return--already have gatt");}
                    return;
                }

                // The data characteristic must carry the notification descriptor; if either is
                // missing, the gatt is disconnected and closed through closeGattLater and never
                // listed.
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(dataUuid);
                if (characteristic != null)
                {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
                    if (descriptor != null)
                    {
                        // setCharacteristicNotification only enables local delivery; the
                        // descriptor write asks the device to start notifying.
                        gatt.setCharacteristicNotification(characteristic, true);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // Only after this descriptor write is the device added and
                        // ACTION_CONNECTED sent. If the data characteristic or descriptor is
                        // missing, the gatt is closed and never listed or announced.
                        gatt.writeDescriptor(descriptor);
                        if(mBluetoothGatt_Temp == null){
                            if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange add mBluetoothGatt_Temp add ok");}
                            connectedGatts.add(gatt);
                        }
                        else
                        {
                            if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange add mBluetoothGatt_Temp return--already have gatt");}
                        }
                        OhaBluetoothService.this.broadcastData("com.rfduino.ACTION_CONNECTED", gatt.getDevice().getAddress());
                        OhaBluetoothService.this.connecting = false;
                    }
                    else {
                        Log.e(OhaBluetoothService.TAG, "Bluetooth :Bluetooth Device receive config descriptor not found!");
                        OhaBluetoothService.this.connecting = false;
                        OhaBluetoothService.this.closeGattLater(gatt);
                    }
                }
                else {
                    Log.e(OhaBluetoothService.TAG, "Bluetooth :Bluetooth Device receive characteristic not found!");
                    OhaBluetoothService.this.connecting = false;
                    OhaBluetoothService.this.closeGattLater(gatt);
                }
                if (ApiConfig.debugLog) {Log.d(OhaBluetoothService.TAG, "Bluetooth :RFduino onServicesDiscovered_1!");}
            }
            else
            {
                Log.e(OhaBluetoothService.TAG, "Bluetooth :onServicesDiscovered received: " + status);
                if(gatt != null){
                    OhaBluetoothService.this.closeGattLater(gatt);
                }
            }

            // Reached by every path except the early returns, so connectingAddress is cleared
            // whether setup succeeded or failed.
            OhaBluetoothService.this.connectingAddress = "";
            if (ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :bIsConnecting:cp6 " + OhaBluetoothService.this.connecting);}

        }

    };

    /**
     * Only values of the data characteristic are handled; others are dropped. A value whose hex
     * text has headerMagic starting at index 2, right after its first byte, is a frame for the
     * listener; any other value is broadcast with the sender address.
     */
    private void broadcastCharacteristic(String paramString, BluetoothGattCharacteristic paramBluetoothGattCharacteristic, String strDevice)
    {
        if (dataUuid.equals(paramBluetoothGattCharacteristic.getUuid()))
        {
            String str = HexUtils.toHexString(paramBluetoothGattCharacteristic.getValue());
            if (str.indexOf(BluetoothMultiCtrl.headerMagic) == 2) {

                // A value of four bytes or fewer has at most one byte after the 3-byte header;
                // this is only logged and processing continues.
                if ((paramBluetoothGattCharacteristic.getValue().length <= 4) && (ApiConfig.debugLog))        //data = null
                {
                    Log.e(OhaBluetoothService.TAG, "Bluetooth :broadcastUpdate onInterruptIn :data= null");
                }

                boolean debugLog = ApiConfig.debugLog;
                // With one packet per frame the value goes to the listener unchanged, first byte
                // included.
                if(expectedPackets == 1)
                {
                    listener.onDataReceived(strDevice, paramBluetoothGattCharacteristic.getValue());
                    return;
                }

                // The first byte, read unsigned from its two hex digits, is the packet length;
                // minus 3 header bytes it gives the payload per packet. Example: first byte 0x14
                // and expectedPackets 3 give nLength 17 and a 54-byte frame.
                int nLength = (int) Long.parseLong(str.substring(0, 2), 16) - 3;
                int nTotalDataLenght = nLength * expectedPackets + 3;

                // Rejects a length larger than the bytes after the header; a first byte below 3
                // gives a negative length and is rejected too.
                if ((nLength < 0) || (nLength > paramBluetoothGattCharacteristic.getValue().length - 3))
                {
                    Log.e(OhaBluetoothService.TAG, "Bluetooth :broadcastUpdate :packet length out of range:" + nLength);
                    return;
                }

                try
                {
                    // The buffer is reused while frames keep the same size; a size change drops it
                    // together with any packets already collected.
                    if ((buffer != null) && (buffer.length != nTotalDataLenght))
                    {
                        if (receivedPackets != 0)
                        {
                            Log.e(OhaBluetoothService.TAG, "Bluetooth :broadcastUpdate :packet length changed during transfer:" + nLength);
                        }
                        buffer = null;
                        receivedPackets = 0;
                    }

                    if ((buffer == null) && (receivedPackets == 0))
                    {
                        // New frame header: byte 0 holds the total length cast to a byte, so a
                        // total of 300 is stored as 44. Bytes 1 and 2 are 0x55 and 0xaa, the same
                        // pair broadcastBytes checks.
                        buffer = new byte[nTotalDataLenght];
                        buffer[0] = ((byte)buffer.length);
                        buffer[1] = ((byte)0x55);
                        buffer[2] = ((byte)0xaa);

                        if(ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :broadcastUpdate :nTotalDataLenght=" + nTotalDataLenght);}
                    }

                    // Packet n, counting from 0, fills bytes from 3 + n*nLength; with nLength 17
                    // the three packets land at 3, 20 and 37.
                    System.arraycopy(paramBluetoothGattCharacteristic.getValue(), 3, buffer, 3+receivedPackets * nLength, nLength);
                    receivedPackets += 1;
                    if(ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :broadcastUpdate :_dataInter_"+receivedPackets+":"+HexUtils.toHexString(buffer));}

                    // On the last packet the count resets, the listener gets a copy, and the
                    // payload area is zeroed so the same buffer can collect the next frame.
                    if(receivedPackets == expectedPackets)
                    {
                        receivedPackets = 0;
                        byte[] array = buffer.clone();
                        Arrays.fill(buffer,3,nTotalDataLenght,(byte)0);
                        listener.onDataReceived(strDevice, array);
                        if(ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :broadcastUpdate :_dataInter_done:"+HexUtils.toHexString(array));}
                    }
                }
                catch (Exception localException2)
                {
                    localException2.printStackTrace();
                    if(ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :broadcastUpdate :_dataInter:" + localException2.toString());}
                }
            }
            else
            {
                // Values without the frame marker go out as a broadcast with address and raw
                // bytes, delivered only to receivers holding the Bluetooth permission.
                Intent intent = new Intent(paramString);
                intent.putExtra("com.rfduino.Address_DATA", strDevice);
                intent.putExtra("com.rfduino.EXTRA_DATA", paramBluetoothGattCharacteristic.getValue());
                sendBroadcast(intent, "android.permission.BLUETOOTH");
            }
        }
    }

    /**
     * Broadcasts a state action whose only extra is the device address, restricted to receivers
     * holding the Bluetooth permission.
     */
    private void broadcastData(String connected, String address) {
        Intent localIntent = new Intent(connected);
        localIntent.putExtra("com.rfduino.EXTRA_DATA", address);
        sendBroadcast(localIntent, "android.permission.BLUETOOTH");
        if(ApiConfig.debugLog) {Log.d(OhaBluetoothService.TAG,"Bluetooth :broadcastUpdate!" + connected + address);}
    }

    // Lets the package's helper tasks reach the private broadcast.
    static void sendStateBroadcast(OhaBluetoothService service, String action, String address) {
        service.broadcastData(action, address);
    }

    /**
     * Values longer than 2 bytes whose bytes 1 and 2 are 0x55 and 0xaa go straight to the listener
     * on the callback thread, with no reassembly; everything else, null included, is broadcast
     * with address and bytes.
     */
    private  void broadcastBytes(String action, byte[] data, String strDevice)
    {
        if ((data != null) && (data.length > 2) && (data[1] == 0x55) && (data[2] == (byte)0xaa))
        {
            boolean debugLog = ApiConfig.debugLog;
            listener.onDataReceived(strDevice, data);
        }
        else
        {
            Intent localIntent = new Intent(action);
            localIntent.putExtra("com.rfduino.Address_DATA", strDevice);
            localIntent.putExtra("com.rfduino.EXTRA_DATA", data);
            sendBroadcast(localIntent, "android.permission.BLUETOOTH");
        }
    }

    /**
     * Disconnects and closes the gatt on the main thread.
     */
    private void closeGattLater(BluetoothGatt gatt)
    {
        mainHandler.post(new GattTask(gatt)
        {
            public void run()
            {
                this.gatt.disconnect();
                this.gatt.close();
                this.gatt = null;
            }
        });
    }

    /**
     * Runnable base that carries a gatt, an address or both into posted tasks. As an inner class
     * each instance is tied to a service, which is why the package's task classes call
     * service.super(...).
     */
    abstract class GattTask implements Runnable
    {
        public BluetoothGatt gatt = null;
        String address;

        public GattTask() {}

        public GattTask(BluetoothGatt gatt)
        {
            this.gatt = gatt;
        }

        public GattTask(BluetoothGatt gatt, String address)
        {
            this.address = address;
            this.gatt = gatt;
        }

        public GattTask(String address)
        {
            this.address = address;
        }
    }

    /**
     * Carries a characteristic copy and the sender address to the ReadHandler thread.
     */
    abstract class CharacteristicTask implements Runnable
    {
        BluetoothGattCharacteristic characteristic;
        String address;

        public CharacteristicTask(BluetoothGattCharacteristic characteristic, String address)
        {
            this.characteristic = characteristic;
            this.address = address;
        }
    }

    /**
     * Calls the gatt's refresh method, looked up by name at run time because it is not in the
     * public SDK. Returns its result, or false for a null gatt or any failure in the lookup or
     * call.
     */
    private boolean refreshGatt(BluetoothGatt gatt)
    {
        if (gatt == null) {
            return false;
        }
        try {
            Method localMethod= gatt.getClass().getMethod("refresh");
            if (localMethod != null)
            {
                boolean result = (Boolean) localMethod.invoke(gatt);
                return result;
            }
        }
        catch (Exception localException) {
            Log.e(OhaBluetoothService.TAG, "An exception occured while refreshing device");

            return false;
        }
        return false;
    }

    // Lets the package's helper tasks reach the private refresh.
    static boolean refreshDeviceCache(OhaBluetoothService service, BluetoothGatt gatt) {
        return service.refreshGatt(gatt);
    }

    /**
     * Returned from onBind, so callers in the same process can reach this instance directly
     * through getService.
     */
    public class LocalBinder
            extends Binder
    {
        OhaBluetoothService getService()
        {
            return OhaBluetoothService.this;
        }
    }

    /**
     * Reassembly state for multi-packet frames, one set shared by all devices. Within this class
     * only broadcastCharacteristic uses it, on the ReadHandler thread, and an expectedPackets
     * value of 1 turns reassembly off.
     */
    byte[] buffer = null;
    int expectedPackets = 1;
    int receivedPackets = 0;

    /**
     * Gets each frame with the sender address, on the callback thread for notifications and on the
     * ReadHandler thread for reads.
     */
    public static abstract interface DataListener
    {
        public abstract void onDataReceived(String paramString, byte[] data);
    }

    /**
     * Matches the three actions this service broadcasts, so receivers can register for connect,
     * disconnect and data events.
     */
    public static IntentFilter createGattIntentFilter()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.rfduino.ACTION_CONNECTED");
        intentFilter.addAction("com.rfduino.ACTION_DISCONNECTED");
        intentFilter.addAction("com.rfduino.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    public OhaBluetoothService() {}

    /**
     * Linear search by exact address text, colons included; returns the first listed match or
     * null.
     */
    BluetoothGatt findGatt(String address)
    {
        for (int i = 0,size = connectedGatts.size(); i < size; i++)
        {
            BluetoothGatt mBluetoothGattTemp = (BluetoothGatt)connectedGatts.get(i);
            String strBluetoothGattAddress = mBluetoothGattTemp.getDevice().getAddress();
            if(ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange BluetoothGattTemp add :" + strBluetoothGattAddress);}
            if(ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange address  :" + address);}

            if(strBluetoothGattAddress.equals(address))
            {
                if(ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :onConnectionStateChange GetGattByList is same  :" + address);}
                return mBluetoothGattTemp;
            }
        }
        return null;
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Set by connect() and cleared when the attempt ends in listing, failure, abort or disconnect;
     * connect starts no new attempt while it is true.
     */
    boolean connecting = false;
    /**
     * The gatt from the latest connect() call, listed or not; abortConnect closes and clears it.
     */
    BluetoothGatt gatt = null;

    /**
     * Must succeed before connect, disconnectDevice or removeGatt do anything, because each checks
     * bluetoothAdapter. Returns false when the manager or the adapter cannot be obtained.
     */
    public boolean initialize()
    {
        if (bluetoothManager == null)
        {
            bluetoothManager = ((BluetoothManager) getSystemService("bluetooth"));
            if (bluetoothManager == null)                  {
                Log.e(OhaBluetoothService.TAG, "Bluetooth :Unable to initialize BluetoothManager.");
                return false;
            }
        }
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        if (this.bluetoothAdapter == null) {
            Log.e(OhaBluetoothService.TAG, "Bluetooth :Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Write byte data with
     * retries.
     *
     * @param paramBluetoothDevice The device.
     * @param paramArrayOfbyte The data.
     * @return Whether the write succeeded.
     */
    public boolean sendWithRetry(BluetoothDevice paramBluetoothDevice, byte[] paramArrayOfbyte)
    {
        boolean result = false;
        // Calls writeData up to maxRetries times with no pause, stopping at the first true. With
        // 3, a device that is not listed costs 3 failed lookups and returns false, and a value of
        // 0 or less returns false without writing.
        for(int i = 0;i < maxRetries;i++)
        {
            result = writeData(paramBluetoothDevice,paramArrayOfbyte);
            if(result)
                return result;
        }
        return result;
    }

    /**
     * Synchronized on the service, so two callers cannot both pass the connecting check.
     */
    public synchronized boolean connect(String address, boolean autoConnect)
    {
        boolean result = false;

        if(ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :connect CP1");}

        if ((bluetoothAdapter != null) && (address != null))
        {
            // While an attempt is pending this returns true without starting another.
            if (connecting) {
                Log.w(TAG, "Bluetooth : bIsConnecting return");
                return connecting;
            }

            if(ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :connect CP2");}

            gatt = null;
            // A listed gatt for the same address is closed and disconnected before a new one is
            // opened.
            gatt = OhaBluetoothService.this.findGatt(address);

            BluetoothDevice remoteDevice = this.bluetoothAdapter.getRemoteDevice(address);
            connecting = true;
            if ((gatt != null) && (remoteDevice != null)) {
                if (ApiConfig.debugLog) {
                    Log.i(OhaBluetoothService.TAG, "Bluetooth :Trying to use an existing mBluetoothGatt for connection.");
                }
                gatt.close();
                gatt.disconnect();
                gatt = null;
            }
            // connectGatt registers gattCallback, so every outcome of this attempt arrives in the
            // callback methods above.
            gatt = remoteDevice.connectGatt(this, autoConnect, this.gattCallback);
            refreshGatt(gatt);
            Log.i(OhaBluetoothService.TAG, "Bluetooth :Trying to create a new connection." +address);
            if(gatt == null){
                Log.i(OhaBluetoothService.TAG, "Bluetooth :Trying to create a new connection.fail");
                connecting = false;
                return false;
            }
            // Returns connect()'s result for the new gatt; false also when the adapter or address
            // is missing.
            result = this.gatt.connect();
        }
        else
        {
            Log.w(OhaBluetoothService.TAG, "Bluetooth : BluetoothAdapter not initialized or unspecified address.");
        }

        return result;
    }

    /**
     * Cancels the attempt from the last connect(): it clears connecting and connectingAddress,
     * closes the gatt, refreshes it and drops the field. Without an adapter or such a gatt it only
     * logs a warning.
     */
    public void abortConnect()
    {
        if ((bluetoothAdapter != null) && (gatt != null))
        {
            connecting = false;
            if (ApiConfig.debugLog)
            {
                Log.i(OhaBluetoothService.TAG, "Bluetooth :bIsConnecting:cp8 " + connecting);
            }

            gatt.close();
            gatt.disconnect();

            connectingAddress = "";

            refreshGatt(gatt);
            gatt = null;
            return;
        }
        else {
            Log.w(OhaBluetoothService.TAG, "Bluetooth : disconnectWitchConnecting  return.");
            return;
        }
    }

    /**
     * Writes to the first listed gatt whose address equals the device's. Returns false when none
     * is listed or the write characteristic is absent.
     */
    public boolean writeData(BluetoothDevice paramBluetoothDevice, byte[] paramArrayOfbyte)
    {
        int nSendgatt = -1;
        for (int i = 0,size=connectedGatts.size(); i < size; i ++)
        {
            BluetoothGatt mBluetoothGattTemp = (BluetoothGatt)connectedGatts.get(i);
            if(mBluetoothGattTemp == null) {continue;}
            if(paramBluetoothDevice.getAddress().equals(mBluetoothGattTemp.getDevice().getAddress()))
            {
                nSendgatt = i;
                break;
            }
        }

        if (nSendgatt == -1)
        {
            Log.w(OhaBluetoothService.TAG, "Bluetooth : BluetoothGatt not initialized");
            return false;
        }

        // Looks up the service on the target's own gatt rather than using the gattService field.
        BluetoothGattCharacteristic localBluetoothGattCharacteristic = connectedGatts.get(nSendgatt).getService(serviceUuid).getCharacteristic(writeUuid);
        if (localBluetoothGattCharacteristic != null)
        {
            localBluetoothGattCharacteristic.setValue(paramArrayOfbyte);
            // Without a response, true means only that the write was queued, not that the device
            // received it.
            localBluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            if(ApiConfig.debugLog) {Log.w(OhaBluetoothService.TAG, "Bluetooth :Send characteristic mlistBluetoothGatt address:"+paramBluetoothDevice.getAddress());}
            return connectedGatts.get(nSendgatt).writeCharacteristic(localBluetoothGattCharacteristic);
        }

        Log.w(OhaBluetoothService.TAG, "Bluetooth :Send characteristic not found");
        return false;
    }

    /**
     * Disconnect without starting the timeout waiter.
     */
    public boolean disconnect2(String strDevice) {
        return this.disconnectDevice(strDevice, false);
    }

    /**
     * Created with no permits. disconnectDevice replaces it for each disconnect, and the
     * disconnected callbacks or timeoutRunnable release it to wake ConnectWaiter.
     */
    Semaphore disconnectSemaphore = new Semaphore(0);
    /**
     * Static, so every instance shares it; the connected callback holds it around its sleep and
     * discovery start.
     */
    public static Object lock = new Object();

    /**
     * Disconnects the listed gatt for strDevice and returns true, or returns false when none is
     * listed or the adapter is missing. The gatt stays listed here; the disconnected callback, or
     * the waiter when reconnectionWaitForTimeout is set, removes it.
     */
    public boolean disconnectDevice(final String strDevice, boolean reconnectionWaitForTimeout)
    {
        boolean result = false;
        BluetoothGatt bluetoothGattTemp = null;

        if ((bluetoothAdapter == null) || (connectedGatts.size() == 0))
        {
            if (ApiConfig.debugLog) {
                Log.w(OhaBluetoothService.TAG, "Bluetooth :service disconnect () BluetoothAdapter not initialized" + strDevice + ";mlistBluetoothGatt.size()=" + connectedGatts.size());
            }
            return result;
        }

        for(int i = 0,size = connectedGatts.size(); i < size; i++)
        {
            bluetoothGattTemp = (BluetoothGatt)connectedGatts.get(i);
            if(bluetoothGattTemp == null) continue;

            if (strDevice.equals(bluetoothGattTemp.getDevice().getAddress()))
            {
                if(ApiConfig.debugLog) {Log.w(OhaBluetoothService.TAG, "Bluetooth :service disconnect () " + strDevice);}
                connecting = false;

                if(ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :bIsConnecting:cp7 " + connecting);}
                // A fresh semaphore per disconnect, so permits released for an earlier disconnect
                // cannot let the new waiter pass at once.
                disconnectSemaphore = new Semaphore(0);
                // On the main thread disconnect runs directly; from any other thread it is posted
                // to the main thread.
                if(Looper.getMainLooper() == Looper.myLooper())
                {
                    (connectedGatts.get(i)).disconnect();
                }
                else
                {
                    mainHandler.post(new DisconnectTask(this,connectedGatts.get(i)));

                }
                if(ApiConfig.debugLog) {Log.w(OhaBluetoothService.TAG, "Bluetooth :service disconnect () done");}
                result = true;

                if (reconnectionWaitForTimeout)
                {
                    // if already waiting in separate thread for timeout, let it exit
                    if ((reconnectThread != null) && (reconnectThread.isAlive())) {
                        // An interrupted acquire is caught in ConnectWaiter.run, which then still
                        // runs its cleanup loop for its own address.
                        disconnectSemaphore.release();
                        mainHandler.removeCallbacks(timeoutRunnable);
                        reconnectThread.interrupt();
                        reconnectThread = null;
                    }

                    //mohaDisConnectSemaphore:超时没有收到回调onConnectionStateChange，就当断开成功
                    mainHandler.postDelayed(timeoutRunnable, 3000);
                    // The new waiter blocks on disconnectSemaphore until the disconnected callback
                    // or the 3-second timeout releases it.
                    reconnectThread = new Thread(new ConnectWaiter(this,strDevice));
                    reconnectThread.start();
                }
                break;
            }
        }

        if ((!result) && (ApiConfig.debugLog)) {
            Log.w(OhaBluetoothService.TAG, "Bluetooth :service disconnect () fail" + strDevice);
        }

        return result;
    }

    /**
     * Stops any running waiter, closes every listed gatt and empties the list; onUnbind calls it.
     */
    public void close2()
    {
        if (ApiConfig.debugLog) {Log.d(OhaBluetoothService.TAG, "Bluetooth :close()!");}

        if ((reconnectThread != null) && (reconnectThread.isAlive()))
        {
            disconnectSemaphore.release();
            mainHandler.removeCallbacks(timeoutRunnable);
            reconnectThread.interrupt();
            reconnectThread = null;
        }

        for (int i = 0,size=connectedGatts.size(); i < size; i++)
        {
            BluetoothGatt mBluetoothGattTemp = (BluetoothGatt)connectedGatts.get(i);
            if(mBluetoothGattTemp == null) { continue;}
            mBluetoothGattTemp.close();
        }

        connectedGatts.clear();
    }

    /**
     * Closes and removes the first listed gatt for the address. Does nothing when the adapter is
     * missing, the list is empty or nothing matches. The break after removal keeps the loop from
     * reading past the shortened list.
     */
    void removeGatt(String strDevice)
    {
        if ((bluetoothAdapter == null) || (connectedGatts.size() == 0))
        {
            if (ApiConfig.debugLog) {
                Log.w(OhaBluetoothService.TAG, "Bluetooth :clear disconnect () BluetoothAdapter not initialized" + strDevice);
            }
            return;
        }

        for(int i = 0,size=connectedGatts.size(); i < size; i++)
        {
            BluetoothGatt mBluetoothGattTemp = (BluetoothGatt) connectedGatts.get(i);
            if(mBluetoothGattTemp == null) { continue;}
            if (strDevice.equals(mBluetoothGattTemp.getDevice().getAddress()))
            {
                if(ApiConfig.debugLog) {Log.w(OhaBluetoothService.TAG, "Bluetooth : clear disconnect () " + strDevice);}
                if (mBluetoothGattTemp != null)
                {
                    mBluetoothGattTemp.close();
                    try {
                        connectedGatts.remove(i);
                    }
                    catch (Exception localException) {
                        localException.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    /**
     * Compares addresses with colons removed, so lookups with or without colons find the same
     * device; returns the first match's device or null.
     */
    public BluetoothDevice findDevice(String paramString)
    {
        for(int i = 0,size=connectedGatts.size(); i < size; i++)
        {
            BluetoothGatt mBluetoothGattTemp = (BluetoothGatt)connectedGatts.get(i);
            String strDevice =(mBluetoothGattTemp.getDevice().getAddress()).replace(":","");
            paramString = paramString.replace(":","");
            if ((mBluetoothGattTemp != null) && (strDevice.equals(paramString))) {
                return mBluetoothGattTemp.getDevice();
            }
        }
        return null;
    }

    public IBinder onBind(Intent intent)
    {
        return this.binder;
    }

    /**
     * Unbinding closes every listed connection before the default handling runs.
     */
    public boolean onUnbind(Intent paramIntent)
    {
        if(ApiConfig.debugLog) {Log.i(OhaBluetoothService.TAG, "Bluetooth :onUnbind");}
        close2();
        return super.onUnbind(paramIntent);
    }

    /**
     * A single background thread, started once when the class initializes, that runs posted read
     * results in posting order.
     */
    public static final class ReadHandler
    {
        private static final HandlerThread thread;
        private static final Handler handler;
        public static void post(java.lang.Runnable runnable) { handler.post(runnable);
        }

        static { thread = new HandlerThread("oha_bt_AsyncHandlerRead", 19);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }
}
