package com.syvimex.oha_api.bluetooth;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.syvimex.oha_api.API.ApiConfig;
import com.syvimex.oha_api.BaseTask;
import com.syvimex.oha_api.R2;
import com.syvimex.oha_api.usb.PacketData;
import com.syvimex.oha_api.utility.ProgressOverlay;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * The class itself is the pre-API-21 LeScanCallback (see onLeScan), while API 21 and later use the
 * ScanCallback built in startBluetooth; both paths filter by minRssi, feed updateDeviceList and
 * reschedule scanResetRun in the same way.
 */
@SuppressLint("NewApi")
public class BluetoothMultiCtrl implements BluetoothAdapter.LeScanCallback {

    /**
     * One record per outgoing hex string or chunk, appended to sentPackets by SendValueTask and
     * the queued path of sendValue2; bSent only tells whether the text was handed to the service
     * at that point.
     */
    public class SentPacket {
        public BluetoothDevice address = null;
        public String data = "";
        public boolean bSent = false;
    }

    /**
     * Runnable that captures values at construction so anonymous subclasses posted to handlers or
     * threads read their own copy instead of shared fields; each constructor fills only its own
     * fields, and the rest keep Java defaults (0, null, false).
     */
    abstract class DeviceTask implements Runnable {
        long id = 0;
        BluetoothDevice device;
        DeviceInfo info;
        boolean bIsConnecting;
        String address;
        byte[] bytes;

        public DeviceTask(long ll_id)
        {
            id = ll_id;
        }
        public DeviceTask (BluetoothDevice dev)
        {
            device = dev;
        }
        public DeviceTask (DeviceInfo dev_info)
        {
            info = dev_info;
        }
        public DeviceTask (DeviceInfo dev_info,boolean bIsConnectting)
        {
            info = dev_info;
            bIsConnecting = bIsConnectting;
        }
        public DeviceTask (String dev_addr)
        {
            address = dev_addr;
        }
        public DeviceTask (String dev_addr,byte[] bytes)
        {
            address = dev_addr;
            this.bytes = bytes;
        }
    }

    /**
     * Mutable per-address record kept in devices; its fields are written from scan callbacks, the
     * main handler, the visibility thread and connect worker threads, and lookups in this class
     * always compare device.getAddress().
     */
    public class DeviceInfo
    {
        public String name = "";
        public BluetoothDevice device = null;
        /**
         * -1 means not yet computed; parseDeviceId stores the parsed id here on first use and
         * returns the cached value afterwards.
         */
        public long deviceId = -1;
        /**
         * Set when updateConnectStatus marks the device connected and reset to 0 on disconnect;
         * updateDeviceList compares it with lastSeenTime to decide an automatic disconnect after 8
         * seconds.
         */
        public long connectTime = 0;
        /**
         * Refreshed on every scan sighting, tag update and status change; VisibilityThread drops
         * an unconnected, non-connecting entry once this is more than 12 seconds old.
         */
        public long lastSeenTime = 0;
        /**
         * Written only by updateConnectStatus; ConnectRetry loops, BatteryScanTask,
         * disconnectByAddress and onBluetoothStop all read it to decide whether to act.
         */
        public boolean connected = false;
        public boolean connecting = false;
        public boolean outputActive = false;
        public boolean notifyEnabled = false;
        public byte packetSize = 0x04;
        public int retryLimit = 10;
        public byte channelCount = 6;
        public byte frameSize = 6;
        public boolean pairing = false;
        public byte mtu = 4;
        /** Bit 8 (256) of the width, which mtu cannot hold: set by BluetoothOutputController.setPulseWidth(false). */
        public boolean widthBit8 = false;
        public byte highThreshold = 100;
        public byte maxLevel = 100;
        public byte minLevel = 100;
        public int errorCount = 0;
        public int rssi = -50;
        public String model = "";
        public String version = "";
        public String statusInfo = "";
        public byte mode = 0;
        public int intervalMs = 600;
        public int index = 0;

        public String label = "";
        /**
         * Holds the last text given to updateDeviceTag, such as a voltage string ending in " V";
         * cleared on disconnect, and valueChanged is set whenever it is replaced.
         */
        public String lastValue = "";
        public boolean valueChanged = false;
        public boolean reserved = false;
    }

    public interface StateListener {

    }

    /**
     * Per-connection worker started by updateConnectStatus on connect; while anyConnected is true
     * it drains dataQueue every 100 ms into one concatenated array and hands it to
     * listener.onRawData with this device's address.
     */
    private class ReceiveChecker implements Runnable {
        int index = -1;
        String address;

        public ReceiveChecker(String dev_addr)
        {
            address = dev_addr;
            // The index must equal the key updateConnectStatus uses in connectionThreads, because
            // the loop ends as soon as that key is removed by stopConnectionThread.
            index = parseDeviceId(address);
        }

        @Override
        public void run() {
            while (anyConnected) {
                while (dataQueue.size() > 0) {
                    // The removal check only runs while the queue holds data, so with an empty
                    // queue the thread keeps sleeping until anyConnected turns false or it is
                    // interrupted.
                    if(connectionThreads.get(index)==null) {
                        return;
                    }
                    // Every packet in the batch is assumed to be as long as the first: with 3
                    // queued packets of 20 bytes the array is 60 bytes, packet i filling bytes
                    // i*20 to i*20+19; a shorter packet throws inside the try and the rest of the
                    // array stays zero.
                    int nCount = dataQueue.size();
                    int nLength = nCount > 0 ? dataQueue.getFirst().getData().length : 0;
                    byte[] data = new byte[nCount * nLength];
                    synchronized (dataQueue) {
                        try {
                            for (int i = 0; i < nCount; i++) {
                                byte[] received = dataQueue.poll().getData();
                                for (int k = 0; k < nLength; k++)
                                    data[i * nLength + k] = received[k];
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(ApiConfig.authorName,"IntCheckRunnable(intrDataQueue): " + e.toString());
                        }
                    }
                    listener.onRawData(address,data);
                }
                try{
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sleep between BatteryScanTask passes, in milliseconds (10 seconds).
     */
    private static int nBatteryScanDelay = 10*1000;
    /**
     * These command strings and prefixes are compared with mstrSentValue in handleData to decide
     * which reply handler runs and whether mohaSendSemaphore is released; changing one changes
     * that routing.
     */
    static String cmdReadInfo = "01030000";
    static String cmdReadStatus = "0104000000000000";
    static String cmdWriteTwo = "0106000000000000";
    static String cmdWritePrefix = "01060000";
    static String prefixFeatureSet = "1905";
    static String prefixFeatureGet = "190b";
    static String prefixMeasure = "08" + "190C";
    static String prefixDataSend  = "190d";
    static String prefixDataRead  = "190e";
    static String cmdStartCapture = "190500000000000";
    static String cmdStopCapture = "190d00000000000";
    /**
     * Searched for in the UTF-8 text of incoming data; when found, handleData disconnects the
     * device that sent it.
     */
    static String disconnectMarker = "DEV:PBOff";
    static String prefixBatteryRead = "190C";
    static String headerMagic = "55AA";

    /**
     * Serializes SendValueTask, the queued branch of sendValue2, getFeature's send start and
     * BatteryScanTask's battery read, so only one multi-chunk exchange uses mstrSentValue and
     * mohaSendSemaphore at a time.
     */
    public static Object sendLock = new Object();
    public static Object idLock = new Object();

    /**
     * raiseState and lowerState compare these numerically, so their order matters;
     * STATE_BLUETOOTH_ON and STATE_DISCONNECTED share the value 2 and both reach the connectState
     * == 2 branch of postStateChange.
     */
    private static final int STATE_BLUETOOTH_OFF = 1;
    private static final int STATE_BLUETOOTH_ON = 2;
    private static final int STATE_DISCONNECTED = 2;
    private static final int STATE_CONNECTING = 3;
    private static final int STATE_CONNECTED = 4;

    Thread btBatteryScanThread;
    Thread connectThread;
    Thread connectRetryThread;
    /**
     * The hex text most recently sent; handleData uses it both to recognise a reply that echoes
     * the command and to pick which result field the reply text goes into.
     */
    String mstrSentValue;
    DeviceInfo retryDevice;
    Context context;
    private int connectState;
    boolean bIsScanning;
    boolean bScanModeIsLow;
    BluetoothDevice currentDevice;
    OhaBluetoothService mOhaBluetoothService;
    String cmdStatus = "0103000000000000";

    public Handler mainHandler = null;
    boolean connected = false;
    /**
     * Scan results at or below this RSSI are ignored; at -150 dBm practically every result passes.
     */
    int minRssi = -150;
    BluetoothAdapter mBluetoothAdapter = null;
    BluetoothLeScanner mBluetoothLeScanner = null;
    BluetoothListener listener = null;
    StateListener stateListener = null;
    public List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
    public List<SentPacket> sentPackets = new ArrayList<SentPacket>();
    boolean testMode = false;
    int testCount = 5000;
    String testUrlResult = "";
    String testKeyResult = "";
    String testNameResult = "";
    String logTag = "BluetoothMultiCtrlBase";
    Thread btThread = null;

    /**
     * All start with no permits, so acquire blocks until a reply in handleData or a timeout
     * Runnable calls release; several are replaced by a new Semaphore(0) just before each wait so
     * an earlier release cannot end the new wait.
     */
    Semaphore mohaResponseSemaphore = new Semaphore(0);
    Semaphore mohaSendSemaphore = new Semaphore(0);
    Semaphore mohaSetFeatureSemaphore = new Semaphore(0);
    Semaphore mohaGetFeatureSemaphore = new Semaphore(0);
    Semaphore mohaIdleSemaphore = new Semaphore(0);
    Semaphore mohaSetDataSemaphore = new Semaphore(0);
    Semaphore mohaBtConnectSemaphore = new Semaphore(0);

    public boolean isBluetoothEnabled = false;
    boolean bIsVisibleCheckBegined = false;
    /**
     * Created lazily by readRawBuffer, setFeature or getFeature, and only guards the reads of the
     * reply buffers in readRawBuffer and getFeature.
     */
    Object mstrBufferLock = null;
    /**
     * Accumulates reply text from handleData (first character dropped, spaces removed) until a NUL
     * terminator arrives; SendValueTask and setFeature clear it before a new exchange.
     */
    String receivedBuffer = "";
    String lastStringValue = "";
    String mStrGetFeatureData = "";
    /**
     * Hex text of every incoming packet that does not echo the last command is appended here.
     */
    String pendingRaw = "";
    /**
     * True while SendValueTask waits for one chunk's reply; while set, any incoming data releases
     * mohaSendSemaphore so the next chunk can go out.
     */
    boolean sendingChunks = false;
    String asciiBuffer = "";
    ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Posted with connectTimeout for each connect attempt; releasing the connect semaphore lets
     * the retry loop in connectDevice move on even when no state broadcast arrives.
     */
    Runnable connectRetryRun = new Runnable(){

        @Override
        public void run() {
            if(mohaBtConnectSemaphore!=null)
            {
                mohaBtConnectSemaphore.release();
                if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,"Bluetooth :RW mohaBtConnectSemaphore.release(); timeout");
            }
        }
    };

    /**
     * Every scan result removes and reposts this with an 800 ms delay, so it only runs after 800
     * ms without results, and then restarts the scan unless bIsScanStoped is true.
     */
    Runnable scanResetRun = new Runnable(){

        @Override
        public void run() {
            if(bIsScanStoped==true)
                return;

            if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,"Bluetooth :_timeOutSceanReset;");
            startLeScan();
        }
    };

    /**
     * Timeout for setFeature, posted for 2 seconds; the release lets setFeature return when
     * SendValueTask never signals completion.
     */
    Runnable setFeatureRun = new Runnable() {

        @Override
        public void run() {
            if(mohaSetFeatureSemaphore!=null)
            {
                mohaSetFeatureSemaphore.release();
                if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,"Bluetooth :RW mohaSetFeatureSemaphore.release();.._timeOutRSetFeature");
            }

        }
    };

    /**
     * Timeout for getFeature, posted for 2 seconds; it ends the wait when no NUL-terminated reply
     * arrives.
     */
    Runnable getFeatureRun = new Runnable() {

        @Override
        public void run() {
            if(mohaGetFeatureSemaphore!=null)
            {
                mohaGetFeatureSemaphore.release();
                if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,"Bluetooth :RW mohaGetFeatureSemaphore.release();.._timeOutRGetFeature");
            }

        }
    };

    Runnable setDataRun = new Runnable() {

        @Override
        public void run() {
            if(mohaSetDataSemaphore!=null)
            {
                mohaSetDataSemaphore.release();
                if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,"Bluetooth :RW mohaSetDataSemaphore.release();.._timeOutRSetData");
            }

        }
    };

    /**
     * Reacts to adapter on/off broadcasts; on STATE_ON it also fetches the LE scanner on API 21+,
     * which startBluetooth's scan thread polls for.
     */
    private final BroadcastReceiver bluetoothStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth : bluetoothStateReceiver...");
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            if(state == BluetoothAdapter.STATE_ON) {
                if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth : bluetoothStateReceiver...STATE_ON");
                raiseState(STATE_BLUETOOTH_ON,"");
                if (Build.VERSION.SDK_INT >= 21) {
                    if(mBluetoothLeScanner==null)
                    {
                        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    }
                }
            } else if(state == BluetoothAdapter.STATE_OFF) {
                if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth : bluetoothStateReceiver...STATE_OFF");
                lowerState(STATE_BLUETOOTH_OFF,"");
            }
        }
    };

    /**
     * Registered in onStart for scan-mode changes; when the scan mode is SCAN_MODE_NONE it clears
     * bIsScanning, which suppresses the connection toasts in postStateChange.
     */
    private final BroadcastReceiver scanModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth : scanModeReceiver...");
            bScanModeIsLow = (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_NONE);
            bIsScanning &= bScanModeIsLow;
            postStateChange("");
        }
    };

    private ServiceConnection mServiceConnection = null;

    /**
     * Registered in onStart with workHandler, so onReceive runs on the oha_bt handler thread;
     * connect and disconnect actions move connectState, and data actions go to handleData without
     * the interrupt-in flag.
     */
    private final BroadcastReceiver rwBluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :RW OhaBluetoothReceiver. onReceive" + action);
            if ("com.rfduino.ACTION_CONNECTED".equals(action)) {
                String strMessage = intent.getStringExtra("com.rfduino.EXTRA_DATA");
                if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :RW OhaBluetoothReceiver...STATE_CONNECTED " + strMessage);

                raiseState(STATE_CONNECTED,strMessage);
            } else if ("com.rfduino.ACTION_DISCONNECTED".equals(action)) {
                String strMessage = intent.getStringExtra("com.rfduino.EXTRA_DATA");
                lowerState(STATE_DISCONNECTED,strMessage);
                if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :RW OhaBluetoothReceiver...STATE_DISCONNECTED " + strMessage);
            } else if ("com.rfduino.ACTION_DATA_AVAILABLE".equals(action)) {
                String strReceiverAddress = intent.getStringExtra("com.rfduino.Address_DATA");
                if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :RW OhaBluetoothReceiver...EXTRA_DATA" + strReceiverAddress);

                byte[] data = intent.getByteArrayExtra("com.rfduino.EXTRA_DATA");
                onDataReceived(strReceiverAddress,data);
            }
        }
    };

    /**
     * Set by startBluetooth; postStateChange only shows its connection toasts when this and
     * bIsScanning are both true.
     */
    boolean bEnableStart = false;
    private ScanCallback mLeScanCallback = null;
    boolean bEnableStartVisibilityCheck = true;
    boolean bSkipCount = false;
    /**
     * Defaults for connectDevice; it overwrites them per API level (3 s and 3 tries on 21+, 5 s
     * and 2 tries on 19) and bSkipCount forces 5 s and 1 try, and the values stay in the fields
     * afterwards.
     */
    int connectTimeout = 10*1000;
    int connectRetryCount = 1;
    AlertDialog mAlertDialogRetry = null;
    public Object dialogLock = new Object();
    boolean bPause = false;
    /**
     * When true, BatteryScanTask only polls devices whose version text (set by setDeviceValue)
     * contains "oMass".
     */
    boolean bOnlyOMass = true;
    BatteryScanTask scanTask = null;
    boolean receiversRegistered = false;
    final HandlerThread handlerThread = new HandlerThread("oha_bt");
    Looper handlerLooper = null;
    Handler workHandler = null;
    /**
     * Recomputed by updateConnectStatus on every status change; ReceiveChecker threads loop while
     * it is true and isConnected returns it.
     */
    private boolean anyConnected = false;
    Thread visibilityCheckThread = null;
    boolean visibilityRunning = false;
    boolean bIsScanStoped = true;

    /**
     * Per-wait send timeout: SendValueTask posts it for 1000 ms per chunk and the queued path of
     * sendValue2 for 1500 ms, so a missing reply delays a sender by at most that long.
     */
    Runnable sendTimeoutTask = new Runnable() {

        @Override
        public void run() {
            if(mohaSendSemaphore!=null)
            {
                mohaSendSemaphore.release();
                if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,"Bluetooth :RW mohaSendSemaphore.release(); timeout");
            }
        }
    };

    ExecutorService sendExecutor = Executors.newCachedThreadPool();
    int okCount = 0;
    int failCount = 0;
    String failLog = "";
    /**
     * Keyed by parseDeviceId(address); updateConnectStatus adds the pair on connect and
     * stopConnectionThread removes it on disconnect.
     */
    private SparseArray<ThreadPair> connectionThreads = new SparseArray<ThreadPair>();
    private LinkedList<PacketData> dataQueue = new LinkedList<PacketData>();

    /**
     * Uses the queued, non-direct path of sendValue2, so the caller returns while a sendExecutor
     * thread waits for the reply.
     */
    public void sendData(BluetoothDevice address,String data)
    {
        sendValue2(address, data, false);
    }

    /**
     * Sends one value as a sequence of 32-hex-character chunks and waits for a reply or a 1 s
     * timeout after each; for example 100 hex characters plus the appended "00" give 102
     * characters and ceil(102/32) = 4 chunks of 32, 32, 32 and 6 characters. When all chunks are
     * done it releases mohaSetFeatureSemaphore, which is what setFeature waits on.
     */
    class SendValueTask implements Runnable {

        BluetoothDevice address = null;
        private String value = "";

        public SendValueTask(BluetoothDevice dev,String data)
        {
            address = dev;
            value = data;
        }

        @Override
        public void run() {
            synchronized(sendLock)
            {
                if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,"Bluetooth : sendValue:" + value);
                currentDevice = address;

                // Spaces are removed before the length is measured so chunk boundaries fall on hex
                // digits and hexToBytes receives contiguous text.
                value = value.replace(" ", "");
                double nDataLen = value.length();

                // Values of 272 (256+16) characters or more are cut to 272, so with the appended
                // "00" at most 274 characters, nine chunks, are sent.
                if(nDataLen>=256+16)
                {
                    if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,String.format("Bluetooth : sendValue length over(%f,%f):",nDataLen,nDataLen-128-16)+value);
                    value = value.substring(0,256+16);
                }
                value = value + "00";
                nDataLen = value.length();
                int nSendCount = (int) Math.ceil(nDataLen/32.0);
                if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,String.format("Bluetooth : sendValue length(%f)(%d):",nDataLen,nSendCount)+value);
                // Cleared so the reply text collected by handleData for this exchange starts
                // empty.
                receivedBuffer = "";
                for(int i=0;i<nSendCount;i++)
                {
                    sendingChunks = true;

                    mainHandler.removeCallbacks(sendTimeoutTask);
                    mainHandler.postDelayed(sendTimeoutTask, 1000);

                    if(value.length()>=(i+1)*32)
                    {
                        mstrSentValue = value.substring(i*32,(i+1)*32);
                    }
                    else
                    {
                        mstrSentValue = value.substring(i*32,value.length());
                    }

                    if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,String.format("Bluetooth : sendValue(%d):",(i))+mstrSentValue);

                    SentPacket packet = new SentPacket();
                    packet.address = address;
                    packet.data = mstrSentValue;
                    sentPackets.add(packet);
                    // A fresh semaphore per chunk means a release left over from an earlier reply
                    // or timeout cannot end this chunk's wait early.
                    mohaSendSemaphore = new Semaphore(0);

                    // When the service is not bound the chunk is recorded but not sent, and the
                    // acquire below only ends through the 1 s timeout.
                    if (mOhaBluetoothService != null && currentDevice != null)
                    {
                        packet.bSent = true;

                        if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,"Bluetooth : mstrSentValue:" + mstrSentValue);
                        mOhaBluetoothService.sendWithRetry(packet.address, HexUtils.hexToBytes(packet.data));
                        if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,"Bluetooth : mstrSentValue send done" + mstrSentValue);
                    }
                    if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,String.format("Bluetooth : mstrSentValue mohaSendSemaphore WAIT"));

                    try {
                        mohaSendSemaphore.acquire();
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    sendingChunks = false;
                    mainHandler.removeCallbacks(sendTimeoutTask);
                    if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,String.format("Bluetooth : mstrSentValue mohaSendSemaphore WAIT DONE"));
                }

                if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,String.format("Bluetooth : setFeature mohaSetFeatureSemaphore.release();"));
                // Signals setFeature that every chunk has been handled; getFeature waits on a
                // different semaphore and is not woken here.
                mohaSetFeatureSemaphore.release();

                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }
        }

    }

    /**
     * With bSendDirect the hex text goes straight to the service on the calling thread, with no
     * SentPacket tracking and no wait; otherwise, under sendLock, it arms a 1.5 s timeout, records
     * a SentPacket and submits a runnable to sendExecutor that sends and blocks until handleData
     * or the timeout releases mohaSendSemaphore. Addresses not in devices are logged and dropped.
     */
    public void sendValue2(BluetoothDevice address,String data,boolean bSendDirect)
    {
        boolean bHas = hasDevice(address);
        if(bHas==false)
        {
            if(ApiConfig.debugMode) Log.e(ApiConfig.moduleName,"Bluetooth : sendValue: devis null" + address.getAddress()+ "data : " + data);
            return;
        }

        if(bSendDirect)
        {
            if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,"Bluetooth : sendValue:" + data);
            currentDevice = address;
            mstrSentValue = data;
            SentPacket packet = new SentPacket();
            packet.address = address;
            packet.data = mstrSentValue;

            if(mOhaBluetoothService == null || currentDevice == null)
            {
                return;
            }

            if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,"Bluetooth :RW.minnerObj mstrSentValue:" + mstrSentValue);
            mOhaBluetoothService.sendWithRetry(packet.address, HexUtils.hexToBytes(packet.data));
            if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,"Bluetooth :RW.minnerObj mstrSentValue:done" + mstrSentValue);
        }
        else
        {
            synchronized (sendLock) {
                if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,"Bluetooth : sendValue:" + data);

                mainHandler.removeCallbacks(sendTimeoutTask);
                mainHandler.postDelayed(sendTimeoutTask, 1500);

                currentDevice = address;
                mstrSentValue = data;
                SentPacket packet = new SentPacket();
                packet.address = address;
                packet.data = mstrSentValue;
                sentPackets.add(packet);
                mohaSendSemaphore = new Semaphore(0);

                Runnable processCMD = new Runnable() {
                    @Override
                    public void run() {

                        if (mOhaBluetoothService == null || currentDevice == null) {
                            return;
                        }
                        SentPacket packet = null;
                        // The loop leaves packet pointing at the last entry of sentPackets, the
                        // one just added unless another send appended after it, and that entry's
                        // address and data are what get sent.
                        for (int i = 0; i < sentPackets.size(); i++) {
                            packet = sentPackets.get(i);
                            packet.bSent = false;
                        }

                        if (ApiConfig.debugMode) Log.i(ApiConfig.moduleName, "Bluetooth :RW.minnerObj mstrSentValue:" + mstrSentValue);
                        mOhaBluetoothService.sendWithRetry(packet.address, HexUtils.hexToBytes(packet.data));
                        if (ApiConfig.debugMode) Log.i(ApiConfig.moduleName, "Bluetooth :RW.minnerObj mstrSentValue:done" + mstrSentValue);

                        if (ApiConfig.debugMode) Log.i(ApiConfig.moduleName, String.format("Bluetooth : sendValue mohaSendSemaphore acquire : " + mstrSentValue));

                        try {
                            mohaSendSemaphore.acquire();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,String.format("Bluetooth : sendValue mohaSendSemaphore acquire done"));
                        mainHandler.removeCallbacks(sendTimeoutTask);
                    }
                };

                sendExecutor.execute(processCMD);
            }
        }
    }

    /**
     * Creates the main-thread handler, enables the adapter unless isBluetoothEnabled is already
     * true, builds the API 21+ scan callback once, and replaces any earlier scan thread with one
     * that starts scanning and then the visibility check.
     */
    public void startBluetooth()
    {
        if(mainHandler==null)
        {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        bEnableStart = true;

        if(isBluetoothEnabled==false)
        {
            // enable only requests the adapter to turn on, so on API 21+ the scanner fetched here
            // may still be null; bluetoothStateChangeReceiver fetches it again on STATE_ON.
            isBluetoothEnabled = mBluetoothAdapter.enable();
            if (Build.VERSION.SDK_INT >= 21) mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (isBluetoothEnabled) {
                if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth : Enabling bluetooth...");
            } else {
                if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth : Enable failed!");
                Toast.makeText(context, "Bluetooth Enable failed!", Toast.LENGTH_LONG).show();
            }
        }

        if (Build.VERSION.SDK_INT >= 21) {
            if (mLeScanCallback == null) {
                mLeScanCallback = new ScanCallback() {
                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        super.onBatchScanResults(results);
                    }

                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        BluetoothDevice device = result.getDevice();
                        int rssi = result.getRssi();
                        ScanRecord record = result.getScanRecord();

                        String strManufacturer ="";
                        try {
                            // Manufacturer data for company id 0xFFFF is read as UTF-8 text; when
                            // the record lacks it the exception is caught and the empty initial
                            // value stays.
                            byte[] buf = record.getManufacturerSpecificData(0xFFFF);
                            strManufacturer = new String(buf,"UTF-8");
                            Log.d(logTag, "Bluetooth :Record strManufacturerName: " + strManufacturer);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The text is kept only when every character is printable ASCII without
                        // space (0x21 to 0x7E); otherwise the advertised device name replaces it.
                        if(strManufacturer!=null && strManufacturer.matches("[!-~]*"))
                        {
                            if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :onLeScan StrManufacturer:"+strManufacturer);
                        }
                        else
                        {
                            if(ApiConfig.debugMode) Log.e(logTag, "Bluetooth :onLeScan StrManufacturer:null"+strManufacturer);
                            strManufacturer = device.getName();
                        }

                        if(ApiConfig.debugMode)
                        {
                            Log.d(logTag, "Bluetooth :Device name: " + device.getName());
                            Log.d(logTag, "Bluetooth :Device address: " + device.getAddress());
                            Log.d(logTag, "Bluetooth :Device service UUIDs: " + device.getUuids());
                            Log.d(logTag, "Bluetooth :Device rssi: " + rssi);
                            Log.d(logTag, "Bluetooth :Record advertise flags: 0x" + Integer.toHexString(record.getAdvertiseFlags()));
                            Log.d(logTag, "Bluetooth :Record Tx power level: " + record.getTxPowerLevel());
                            Log.d(logTag, "Bluetooth :Record device name: " + record.getDeviceName());
                            Log.d(logTag, "Bluetooth :Record service UUIDs: " + record.getServiceUuids());
                            Log.d(logTag, "Bluetooth :Record service data: " + record.getServiceData());
                            Log.d(logTag, "Bluetooth :Record toString: " + record.toString());
                        }

                        if (rssi > minRssi)
                        {
                            updateDeviceList(device, rssi,strManufacturer);
                        }

                        // Only while a scan is active: the reset runnable keeps being pushed 800
                        // ms ahead, so it runs only when results pause.
                        if(bIsVisibleCheckBegined)
                        {
                            mainHandler.removeCallbacks(scanResetRun);
                            mainHandler.postDelayed(scanResetRun,800);
                        }
                    }
                };
            }
        }

        // A previous scan thread is interrupted and its scan stopped before a new thread is built,
        // so repeated calls do not run two scans.
        if (btThread != null) {
            stopScan();
            btThread.interrupt();
            btThread = null;
        }
        if (btThread == null) {
            btThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,String.format("Bluetooth : mBluetoothLeScanner==null check"));
                    if (Build.VERSION.SDK_INT >= 21) {
                        int nCount = 0;
                        // Waits up to 10 × 500 ms = 5 seconds for the scanner to become available
                        // after enabling; if it never appears no scan starts, but the visibility
                        // check still does.
                        while (mBluetoothLeScanner == null && nCount < 10) {
                            try {
                                Thread.sleep(500);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            nCount++;
                            if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,String.format("Bluetooth : mBluetoothLeScanner==null..."+nCount));
                        }
                        if (mBluetoothLeScanner != null) {
                            if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,String.format("Bluetooth : mBluetoothLeScanner!=null..."+nCount));
                            startLeScan();
                        }
                    } else {
                        startLeScan();
                    }
                    // startLeScan sets bIsVisibleCheckBegined, which VisibilityThread loops on, so
                    // the scan has to be started before the visibility check.
                    startVisibilityCheck();
                }
            });
        }
        btThread.start();

    }

    /**
     * Passing a null name makes updateDeviceList fall back to the device's own advertised name.
     */
    synchronized private DeviceInfo addOrUpdateDevice(BluetoothDevice device, int rssi) {
        return updateDeviceList(device, rssi,null);
    }

    /**
     * Synchronized on this, like the removal in VisibilityThread. A known address gets
     * lastSeenTime refreshed and its RSSI replaced only when it moves more than 3 dB (-60 to -62
     * is ignored, -60 to -65 is stored and onScanUpdated fires); a new address is appended and
     * reported. For a known address the returned object is the freshly built one, not the stored
     * entry.
     */
    synchronized private DeviceInfo updateDeviceList(BluetoothDevice device, int rssi,String name) {
        if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :UpdateDeviceList : "+device.getAddress());
        DeviceInfo info = new DeviceInfo();
        info.device = device;
        info.lastSeenTime = System.currentTimeMillis();
        info.name = name == null ? device.getName() : name;
        info.rssi = rssi;
        int count = devices.size();
        for (int i = 0; i < count; i++) {
            DeviceInfo dev = devices.get(i);
            if (dev.device.getAddress().equals(device.getAddress())) {
                dev.lastSeenTime = System.currentTimeMillis();
                if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :CheckVisibility " + info.device.getAddress() + ";CP0=" + info.lastSeenTime);
                if (dev.rssi != rssi && Math.abs(rssi-dev.rssi)>3) {
                    dev.rssi = rssi;
                    listener.onScanUpdated();
                }
                if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :UpdateDeviceList already find: " + device.getAddress() +":"+devices.get(i).lastSeenTime);

                // A connected device still being seen by the scan more than 8 seconds after
                // connectTime is disconnected while bEnableStartVisibilityCheck is true (the
                // default).
                if (this.bEnableStartVisibilityCheck
                        && dev.connected
                        && Math.abs(dev.lastSeenTime - dev.connectTime) > 8*1000) {
                    if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth : DisConnectBluetooth...UpdateDeviceList() ");
                    disconnectDevice(dev);
                }
                return info;
            }
        }
        if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :UpdateDeviceList add " + info.lastSeenTime);
        devices.add(info);
        listener.onScanUpdated();
        notifyDeviceUpdated(info);
        return info;
    }

    /**
     * Holds the per-connection worker threads; updateConnectStatus only fills outputThread, with a
     * ReceiveChecker.
     */
    private class ThreadPair {
        Thread inputThread;
        Thread outputThread;
    }

    /**
     * The pair is removed from the map before interrupting, so a ReceiveChecker checking its key
     * sees null and returns even if the interrupt arrives during work instead of sleep.
     */
    private void stopConnectionThread(int nIndex) {
        try {
            ThreadPair tp = connectionThreads.get(nIndex);
            if (tp == null)
                return;

            connectionThreads.remove(nIndex);

            if (tp.inputThread != null) {
                tp.inputThread.interrupt();
            }
            if (tp.outputThread != null) {
                tp.outputThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only moves connectState up or keeps it: with connectState 4, raiseState(3) does nothing,
     * while raiseState(4) still reposts the state.
     */
    private void raiseState(int nState,String w) {
        if (nState >= connectState) {
            setState(nState,w);
        }
    }

    /**
     * Only moves connectState down or keeps it; with connectState 1, lowerState(2) is ignored.
     */
    private void lowerState(int nState, String w) {
        if (nState <= connectState) {
            setState(nState,w);
        }
    }

    /**
     * Interrupts any running send thread and starts a new SendValueTask; the new thread waits on
     * sendLock until the previous task leaves it.
     */
    private void startSendThread(BluetoothDevice address, String data)
    {
        if (connectThread != null && connectThread.isAlive()) {
            connectThread.interrupt();
        }

        try {
            connectThread = new Thread(new SendValueTask(address,data));
            connectThread.start();
        } catch (Exception e) {
            System.out.println("Exception from main");
        }
    }

    private void setState(int nState, String w) {
        connectState = nState;
        postStateChange(w);
    }

    private void notifyDeviceFound(BluetoothDevice device) {
        listener.onDeviceFound(device);
    }

    /**
     * Runs on the main thread with the address captured in a DeviceTask; every branch except
     * connecting (3) releases mohaBtConnectSemaphore, which ends the current wait in
     * connectDevice, and connected (4) marks the device connected while 1, 2 and others mark it
     * disconnected.
     */
    private void postStateChange(String w) {
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new DeviceTask(w) {
            @Override
            public void run() {
                String strAddress = address;

                // Any state above 1 counts as connected here, including both states with value 2.
                connected = connectState > 1;

                String s = "Disconnected";
                if (connectState == 3) {
                    s = "Connecting...";
                    if (bIsScanning && bEnableStart && !s.equals("")) {
                        Toast.makeText(context, "Bluetooth " + s, Toast.LENGTH_SHORT).show();
                    }
                } else if (connectState == 4) {
                    if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth : Connect...mohaBtConnectSemaphore release  STATE_CONNECTED");
                    mohaBtConnectSemaphore.release();
                    s = "Connected";
                    updateConnectStatus(strAddress,true);
                    if (bIsScanning && bEnableStart && !s.equals("")) {
                        Toast.makeText(context, "Bluetooth " + s, Toast.LENGTH_SHORT).show();
                    }
                } else if (connectState == 1)
                {
                    if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth : Connect...mohaBtConnectSemaphore release  STATE_BLUETOOTH_OFF");
                    mohaBtConnectSemaphore.release();
                    s = "STATE_BLUETOOTH_OFF";
                    updateConnectStatus(strAddress,false);
                } else if (connectState == 2)
                {
                    if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth : Connect... mohaBtConnectSemaphore release  STATE_DISCONNECTED");
                    mohaBtConnectSemaphore.release();
                    s = "disconnect";
                    updateConnectStatus(strAddress,false);
                }
                else
                {
                    mohaBtConnectSemaphore.release();
                    updateConnectStatus(strAddress,false);
                }
                if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :update connect status " + s);
            }
        });
    }

    /**
     * Marks the matching device seen and stores the new tag; listener.onScanUpdated is only called
     * when no device matched the address.
     */
    private void updateDeviceTag(String strAddress,String strTag)
    {
        int nCount = devices.size();
        for (int i = 0; i < nCount; i++) {
            if (devices.get(i).device.getAddress().equals(strAddress)) {
                devices.get(i).lastSeenTime = System.currentTimeMillis();
                if(devices.get(i).lastValue!=strTag)
                {
                    devices.get(i).lastValue = strTag;
                    devices.get(i).valueChanged = true;
                }
                return;
            }
        }
        listener.onScanUpdated();
    }


    /**
     * Matches on the address string, so a different BluetoothDevice object for the same address
     * counts as present.
     */
    private boolean hasDevice(BluetoothDevice address) {
        DeviceInfo info = new DeviceInfo();
        info.device = address;
        int count = devices.size();
        for (int i = 0; i < count; i++) {
            if (devices.get(i).device.getAddress().equals(address.getAddress())) {
                return true;
            }
        }
        return false;
    }

    private void notifyDeviceUpdated(DeviceInfo dev) {
        listener.onDeviceUpdated(dev);
    }

    /**
     * Background poll that every 10 seconds sends the battery-read command to each connected
     * device passing the bOnlyOMass filter, holding sendLock during each send. It ends when
     * running is cleared, when devices is empty at a check, or when the thread is interrupted out
     * of its sleep.
     */
    private class BatteryScanTask implements Runnable {

        public boolean running = true;

        public BatteryScanTask()
        {

        }

        @Override
        public void run() {
            // In debug mode a paused controller starts no polling at all.
            if(ApiConfig.debugMode && bPause)
            {
                return;
            }

            if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,String.format("Bluetooth : runnableBatteryScan Begin:before synchronized"));

            try {
                // An empty device list when the task starts ends it at once.
                int nCount = devices.size();
                long nLastJudgeTime = System.currentTimeMillis();
                while (running && nCount != 0) {
                    Thread.sleep(nBatteryScanDelay);

                    nCount = devices.size();
                    for (int i = 0; i < nCount; i++) {
                        DeviceInfo dev = devices.get(i);
                        if(dev.connected==false)
                        {
                            if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,String.format("Bluetooth : runnableBatteryScan is disconnect return:" + dev.statusInfo));
                            continue;
                        }

                        if (bOnlyOMass) {
                            if (dev.version.indexOf("oMass") == -1) {
                                if (ApiConfig.debugMode) Log.i(ApiConfig.moduleName, String.format("Bluetooth : runnableBatteryScan is not oMass return:" + dev.statusInfo + ";model name=" + dev.statusInfo));
                                continue;
                            }
                        }

                        if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,String.format("Bluetooth : runnableBatteryScan Begin:"+dev.statusInfo));

                        synchronized (sendLock){
                            long nCurTime = System.currentTimeMillis();
                            // Re-checks running and connected under the lock, since either can
                            // change during the 10 second sleep, and sends only when more than 10
                            // seconds have passed since the last send of this task.
                            if(running && dev.connected &&
                                    Math.abs(nCurTime - nLastJudgeTime) > 10*1000) {
                                try {
                                    sendCmd190C(dev.device);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                nLastJudgeTime = System.currentTimeMillis();
                            }
                            else
                            {
                                if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,String.format("Bluetooth : runnableBatteryScan skip:nLastJudgeTime-nCurTime)>10*1000"+dev.statusInfo));
                            }
                        }
                        if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,String.format("Bluetooth : runnableBatteryScan done -"+dev.statusInfo));

                    }


                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

    }

    /**
     * Posts work onto one static lowest-priority HandlerThread, started when the class is first
     * used, so service data callbacks are handled off the caller's thread in the order they
     * arrived.
     */
    public static final class AsyncPoster  {


        private static final HandlerThread handlerThread =
                new HandlerThread("oha_bt_AsyncHandler", Process.THREAD_PRIORITY_LOWEST);
        private static final Handler handler;

        static {
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        public static void post(Runnable r) {
            handler.post(r);
        }

    }

    /**
     * Also its own static background HandlerThread, not the main looper, so listener.onRawData
     * called through it does not run on the main thread.
     */
    public static final class UiPoster  {


        private static final HandlerThread handlerThread =
                new HandlerThread("oha_bt_Sent2UiHandler", Process.THREAD_PRIORITY_LOWEST);
        private static final Handler handler;

        static {
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        public static void post(Runnable r) {
            handler.post(r);
        }
    }


    /**
     * Callbacks to the host; several paths call listener without a null check, so setListener must
     * run before scanning or connecting.
     */
    public interface BluetoothListener {
        void onScanUpdated();
        void onDeviceFound(BluetoothDevice device);
        void onDeviceUpdated(DeviceInfo info);
        void onDeviceConnected(String bDeviceAddrDetach);

        void onDeviceTagChanged(String address, String strTag);
        void onMessage(String strMsg);
        void onLogMessage(String strMsg);
        void onRawData(String address, byte[] data);

        void onDeviceDisconnected(String bDeviceAddrDetach);

        void onDeviceValueChanged(String address,String data);
    }

    /**
     * Broadcast data goes through the text path of handleData, which matches replies against the
     * last sent command.
     */
    void onDataReceived(String strAddress,byte[] data) {
        handleData(strAddress,data,false);
    }

    /**
     * With bInterruptIn the packet is treated as a framed binary packet and passed on whole to
     * listener.onRawData; without it the data is compared with mstrSentValue, parsed as a
     * measurement or disconnect notice, collected as reply text, and used to release the
     * semaphores of the waiting sender.
     */
    void handleData(String strAddress,byte[] data,boolean bInterruptIn)
    {
        if(bInterruptIn)
        {
            // Packets of 4 bytes or fewer are dropped.
            if (data.length <= 4) {
                if(ApiConfig.debugMode) Log.e(logTag, "Bluetooth :RW onInterruptIn :data= null");
                return;
            }

            // first byte carries the packet length including the 3-byte header
            int nLength = data[0] - 3;
            if (nLength < 0) {
                if(ApiConfig.debugMode) Log.e(logTag, "Bluetooth :RW onInterruptIn :invalid length=" + data[0]);
                return;
            }
            byte[] buf = new byte[nLength];
            try {
                // When the stated length runs past the array end, arraycopy throws, the error is
                // printed and the zero-filled buffer is still posted.
                System.arraycopy(data, 3, buf, 0, nLength);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                UiPoster.post(new DeviceTask(strAddress,buf)
                {
                    @Override
                    public void run() {
                        if(ApiConfig.debugMode) Log.i(ApiConfig.authorName, "onInterruptIn cp 0, start ");
                        listener.onRawData(address, bytes);
                        if(ApiConfig.debugMode) Log.i(ApiConfig.authorName, "onInterruptIn cp 1, end ");
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                if(ApiConfig.debugMode) Log.e(logTag, "Bluetooth :mexecIntrIn" + e.toString());
            }

            return;
        }

        String strStringByteToHex = HexUtils.toHexString(data);
        if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :RW BroadcastReceiver(StringByteToHex):" + strStringByteToHex);

        // Text replies are only processed after something has been sent, because matching needs
        // mstrSentValue.
        if(mstrSentValue==null)
        {
            return;
        }

        if(mstrSentValue.equals(""))
        {
            return;
        }

        // The last character of the sent text is dropped before matching; for example sent
        // "0104000000000000" is looked for as "010400000000000" in the lower-cased reply hex.
        String strSendData = mstrSentValue.substring(0, mstrSentValue.length() - 1);
        if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :RW BroadcastReceiver:strSendData:" + strSendData);

        try {
            asciiBuffer = new String(data, "UTF-8");
            if (ApiConfig.debugMode && asciiBuffer!=null) {
                Log.i(logTag, "Bluetooth :RW BroadcastReceiver strAscii:" + asciiBuffer);
            }
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }

        if(strStringByteToHex.indexOf(" ") < 0 ) {
            strStringByteToHex = strStringByteToHex.replace(" ", "");
        }
        String lowerStrStringByteToHex = strStringByteToHex.toLowerCase();
        String lowerStrSendDataing = strSendData.toLowerCase();

        boolean bIsCommand = false;

        if (((lowerStrStringByteToHex.indexOf(lowerStrSendDataing)) != -1) &&
            strStringByteToHex.indexOf(prefixMeasure)!=0) //为了避免在回抄读写status值时数据出现错误，需在此排除一般度量值0x08190C的差异
        {
            bIsCommand = true;
            lastStringValue = strStringByteToHex;
            // A matched reply to a command beginning with prefixDataRead releases
            // mohaSetDataSemaphore.
            if ((lowerStrSendDataing.indexOf(prefixDataRead))==0)
            {
                mohaSetDataSemaphore.release();
                if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :RW BroadcastReceiver:mohaSetDataSemaphore release:" + strSendData);
            }
        } else {
            pendingRaw += strStringByteToHex;
        }

        // The run body parses name as the reply hex and passes value as the address; for
        // "08190C0F0A0E741464" (18 characters) it reads 0x0F0A = 3850 shown as "3.850", 0x0E74 =
        // 3700 shown as "3.700", then 0x14 = 20 and 0x64 = 100. Replies longer than 18 characters
        // are ignored.
        if (strStringByteToHex.indexOf((prefixMeasure)) == 0) {
            mainHandler.post(new BaseTask(strStringByteToHex,strAddress) {
                @Override
                public void run() {
                    if (name.length() > 18) {
                        return;
                    }
                    String strMax = String.format("%d",Integer.parseInt(name.substring(6,10),16));
                    // The decimal point always goes after the first digit, whatever the size of
                    // the number, so 950 becomes "9.50".
                    strMax = String.format("%s.%s",strMax.substring(0,1),strMax.substring(1));
                    String strMin = String.format("%d",Integer.parseInt(name.substring(10,14),16));
                    strMin = String.format("%s.%s",strMin.substring(0,1),strMin.substring(1));
                    int nMaxLevel = Integer.parseInt(name.substring(14,16),16);
                    int nMinLevel = Integer.parseInt(name.substring(16),16);
                    String strMsg = String.format("%s:%s:%d:%d",strMax,strMin,nMaxLevel,nMinLevel);

                    if(ApiConfig.debugMode) {
                        Log.i(logTag, "Bluetooth :190C :strMsg" + strMsg);
                        Toast.makeText(context, strMsg, Toast.LENGTH_LONG).show();
                        listener.onMessage(strMsg);
                    }

                    // Keeps two decimals for the tag, so "3.700" is stored as "3.70 V".
                    int nPointIndex = strMin.indexOf(".");
                    if(nPointIndex>0)
                    {
                        strMin = strMin.substring(0,nPointIndex+3);
                    }

                    updateDeviceTag(value, strMin + " V");
                }
            });
            // Wakes any thread waiting for a response and starts the next reply text fresh.
            mohaResponseSemaphore.release();
            receivedBuffer = "";
        }
        else if (asciiBuffer.indexOf(disconnectMarker)!=-1)
        {
            if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :RW DisConnectBluetooth:" + disconnectMarker);
            disconnectByAddress(strAddress);
        }

        // The NUL character marks the end of a text reply that may span several packets.
        byte[] endData = {0x00};
        boolean bAsciiEnd = false;

        try {
            asciiBuffer = new String(data, "UTF-8");
            String strAsciiEnd = new String(endData, "UTF-8");
            if (asciiBuffer != null) {
                if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :RW BroadcastReceiver strAscii:" + asciiBuffer);
                // The first character of each packet's text is dropped and spaces removed; for
                // packets "xAB" and "yCD" followed by NUL, receivedBuffer becomes "AB" then "CD"
                // appended.
                asciiBuffer = asciiBuffer.substring(1, asciiBuffer.length());
                asciiBuffer = asciiBuffer.replace(" ", "");
                if(!bIsCommand)
                    receivedBuffer = receivedBuffer + asciiBuffer;
            }
            if (strAsciiEnd != null && !bIsCommand) {
                // When both this packet and the buffer contain NUL the buffer is cut at the first
                // NUL, copied to mStrGetFeatureData and getFeature is woken; in the example above
                // it yields "ABCD".
                if (asciiBuffer.indexOf(strAsciiEnd) != -1 && receivedBuffer.indexOf(strAsciiEnd) != -1 &&
                        receivedBuffer.length() > 0) {
                    if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :RW BroadcastReceiver strAsciiEnd:" + strAsciiEnd);
                    bAsciiEnd = true;
                    receivedBuffer = receivedBuffer.substring(0, receivedBuffer.indexOf(strAsciiEnd));
                    mStrGetFeatureData = receivedBuffer;
                    if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :RW BroadcastReceiver mStrGetFeatureData:" + mStrGetFeatureData);
                    if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :RW BroadcastReceiver mohaGetFeatureSemaphore release");
                    mohaGetFeatureSemaphore.release();
                    bAsciiEnd = true;
                }
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // Further handling only happens while chunks are being sent, when a terminated reply
        // arrived, or when the last command starts with one of these prefixes; otherwise the
        // sender's wait ends only by timeout.
        if (sendingChunks ||
                (mohaSendSemaphore != null && bAsciiEnd) ||
                mstrSentValue.indexOf(prefixFeatureSet) == 0 ||
                mstrSentValue.indexOf(prefixFeatureGet) == 0 ||
                mstrSentValue.indexOf(prefixDataSend) == 0 ||
                mstrSentValue.indexOf(prefixDataRead) == 0 ||
                mstrSentValue.indexOf(prefixBatteryRead) == 0
                )
        {
            // A command echo for the status, read or write commands returns here without releasing
            // mohaSendSemaphore, so those senders wait for a later reply or the timeout.
            if(bIsCommand)
            {
                if(cmdStatus.equals(mstrSentValue) ||
                        cmdWriteTwo.equals(mstrSentValue) ||
                        cmdReadStatus.equals(mstrSentValue) ||
                        prefixBatteryRead.equals(mstrSentValue)
                  )
                {
                    if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :bIsCommand RETURN : " + mstrSentValue + ":" + receivedBuffer + ":" + asciiBuffer);
                    return;
                }
                else if(mstrSentValue.indexOf(cmdReadInfo) == 0 ||
                        mstrSentValue.indexOf(cmdWritePrefix) == 0 ||
                        mstrSentValue.indexOf(prefixBatteryRead) == 0 )
                {
                    if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :bIsCommand RETURN : " + mstrSentValue);
                    return;
                }

            }
            else
            {
                // Test mode stores the reply by which command was sent and, once all three results
                // are non-empty, counts a pass or a fail; when the counts reach testCount (5000) a
                // summary dialog is posted to the main thread.
                if(testMode)
                {
                    if(cmdStatus.equals(mstrSentValue))
                    {
                        testUrlResult = receivedBuffer;
                    }
                    else if(cmdWriteTwo.equals(mstrSentValue))
                    {
                        testNameResult = receivedBuffer;
                    }
                    else if(cmdReadStatus.equals(mstrSentValue))
                    {
                        testKeyResult = receivedBuffer;
                    }
                    receivedBuffer = "";

                    mohaSendSemaphore.release();
                    if(testUrlResult.equals(""))
                    {
                        return;
                    }
                    if(testKeyResult.equals(""))
                    {
                        return;
                    }
                    if(testNameResult.equals(""))
                    {
                        return;
                    }

                    if ( testUrlResult.equals("http://www.vendor.example/test/omass") &&
                            testKeyResult.equals("0123456789abcdef") &&
                            testNameResult.equals("oMass") )
                    {
                        okCount++;
                        String strMsg = "Bluetooth :ReadURL_Test ok :" + okCount;
                        listener.onLogMessage(strMsg);
                        Log.i(logTag, strMsg);
                    }
                    else
                    {
                        failCount++;
                        String strMsg = "Bluetooth :ReadURL_Test fail :" + failCount + " : " + failCount + " : " + receivedBuffer;
                        listener.onLogMessage(strMsg);
                        Log.i(logTag, strMsg);
                        failLog = failLog + receivedBuffer;
                        failLog = failLog + " :: ";

                    }

                    testUrlResult = "";
                    testKeyResult = "";
                    testNameResult = "";

                    if((okCount + failCount) == testCount)
                    {
                        final String strMsg = String.format("Test done : \n Ok : %d\nFail : %d\n%s",okCount,failCount,failLog);
                        listener.onLogMessage(strMsg);
                        mainHandler.post(new Runnable(){

                            @Override
                            public void run() {
                                new AlertDialog.Builder(context).setCancelable(true).setTitle("bluetooth read test").setMessage(strMsg).setPositiveButton(context.getString(R2.string.backMsg),
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).create().show();
                            }
                        });
                    }
                }
                else
                {
                    // Outside test mode the reply text goes to the model (only once terminated),
                    // to the version, or to the status text depending on the sent command, and
                    // each case wakes the response semaphore.
                    if(cmdStatus.equals(mstrSentValue) || mstrSentValue.indexOf(cmdReadInfo) == 0)
                    {
                        if(bAsciiEnd)
                        {
                            setDeviceModel(strAddress,receivedBuffer);
                            receivedBuffer = "";
                            mohaResponseSemaphore.release();
                        }
                    }
                    else if(cmdWriteTwo.equals(mstrSentValue) || mstrSentValue.indexOf(cmdWritePrefix) == 0)
                    {
                        setDeviceValue(strAddress,receivedBuffer);
                        receivedBuffer = "";
                        mohaResponseSemaphore.release();
                    }
                    else if(cmdReadStatus.equals(mstrSentValue))
                    {
                        // This is the two-String overload, which stores statusInfo, not the
                        // connection-state setter.
                        setState(strAddress,receivedBuffer);
                        receivedBuffer = "";
                        mohaResponseSemaphore.release();
                    }

                }

            }

            if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :RW BroadcastReceiver strAsciiEnd:mohaSendSemaphore.release()sent data:;" + mstrSentValue + ":" + receivedBuffer);
            // Releasing here ends the wait of whichever sender currently holds the send semaphore.
            mohaSendSemaphore.release();
        }
    }

    /**
     * Returns the reply text collected so far as bytes in the platform default charset and clears
     * it.
     */
    public synchronized byte[] readRawBuffer(int pos, int cmd) {
        byte[] output = null;
        if(mstrBufferLock==null)
        {
            mstrBufferLock = new Object();
        }
        synchronized (mstrBufferLock) {
            output = receivedBuffer.getBytes();
        }
        receivedBuffer = "";
        return output;
    }

    /**
     * Updates every entry with the address, although devices normally holds one entry per address.
     */
    void setState(String address,String buffer)
    {
        int nCount = devices.size();
        for(int i = 0; i < nCount; i++)
        {
            DeviceInfo dev = devices.get(i);
            if(address.equals(dev.device.getAddress()))
            {
                dev.statusInfo = buffer;
            }
        }
    }

    /**
     * The stored version text is what BatteryScanTask checks for "oMass".
     */
    void setDeviceValue(String address,String buffer)
    {
        int nCount = devices.size();
        for(int i = 0; i < nCount; i++)
        {
            DeviceInfo dev = devices.get(i);
            if(address.equals(dev.device.getAddress()))
            {
                dev.version = buffer;
            }
        }
    }

    /**
     * The service call runs on the main thread, posting itself there when called from another
     * thread; the last device with active output also stops the battery poll first.
     */
    public void disconnectDevice(DeviceInfo dev)
    {
        if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth : base onDisConnecting..." + currentDevice.getAddress());
        if(dev.outputActive)
        {
            if(devices.size()==1)
                stopBatteryScan();
            if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :base onDisConnecting...stopoutput start" + currentDevice.getAddress());
        }

        if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :base onDisConnecting...start:" + currentDevice.getAddress());
        if(Looper.getMainLooper() == Looper.myLooper())
        {
            mOhaBluetoothService.disconnectDevice(dev.device.getAddress(),true);
        }
        else
        {
            BluetoothMultiCtrl.this.mainHandler.post(new DeviceTask(dev) {
                @Override
                public void run() {
                    if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,"Bluetooth : disconnect, MainThread="+(Looper.getMainLooper() == Looper.myLooper()));
                    mOhaBluetoothService.disconnectDevice(info.device.getAddress(),true);
                }
            });
        }
    }

    public void setListener(BluetoothListener listener2) {
        this.listener = listener2;
    }

    /**
     * Acts on the first entry with this address and only if it is connected; an unconnected match
     * ends the search without action.
     */
    public void disconnectByAddress(String nStrStringByteToHex)
    {
        int nCount = devices.size();
        for(int i = 0; i < nCount; i++)
        {
            DeviceInfo dev = devices.get(i);
            if(nStrStringByteToHex.equals(dev.device.getAddress()))
            {
                if(dev.connected)
                {
                    if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth : DisConnectBluetooth...DisConnectBluetooth()" + dev.device.getAddress());
                    disconnectDevice(dev);
                }
                break;
            }
        }

    }

    void setDeviceModel(String address,String nStrStringByteToHex)
    {
        int nCount = devices.size();
        for(int i = 0; i < nCount; i++)
        {
            DeviceInfo dev = devices.get(i);
            if(address.equals(dev.device.getAddress()))
            {
                dev.model = nStrStringByteToHex;
            }
        }
    }

    /**
     * Called on the main thread from postStateChange. It recomputes anyConnected while searching
     * for the address, adds the device from the service's known devices when absent, and on
     * connect notifies the listener, runs readDeviceInfo on its own thread and starts a
     * ReceiveChecker; on disconnect it clears connection fields, notifies and stops the per-device
     * threads.
     */
    void updateConnectStatus(String address,boolean bIsConnected)
    {
        // Status changes without an address change only connectState, not any device entry.
        if(address.equals(""))
        {
            return;
        }
        int nCount = devices.size();
        boolean foundIt = false;
        DeviceInfo dev = null;
        // Reset before the loop so it ends true only if some device is, or has just become,
        // connected.
        anyConnected = false;

        if(ApiConfig.debugMode)
        {
            SimpleDateFormat spdFormat = null;
            spdFormat=new SimpleDateFormat("EEE, d MMM yyyy, HH:mm");
            String  dateTime=spdFormat.format(Calendar.getInstance().getTime());
            String strData = dateTime;
            if(ApiConfig.debugMode) Log.i(ApiConfig.authorName,"Bluetooth :UpdateDeviceListConnectStatus="+dataQueue.size()+", data="+dateTime);
            if(bIsConnected)
            {
                anyConnected = true;
                strData = strData + "..connected";
            }
            // The debug dialog needs a Looper thread with a UI context, which holds because
            // postStateChange runs this on the main thread.
            new AlertDialog.Builder(context).setTitle("bt status").setMessage(strData).show();
        }

        for(int i = 0; i < nCount; i++)
        {
            dev = devices.get(i);
            if(dev.device.getAddress().equals(address))
            {
                dev.lastSeenTime = System.currentTimeMillis();
                dev.connected = bIsConnected;
                if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :UpdateDeviceList bIsConnecting =false ");
                if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :UpdateDeviceList already find " + dev.lastSeenTime);
                foundIt = true;

                if(bIsConnected)
                {
                    dev.connecting = false;
                    anyConnected = true;
                    dev.connectTime = System.currentTimeMillis();
                    ProgressOverlay.dismiss();
                    // The loop stops at the newly connected device, which is enough because
                    // anyConnected is already true.
                    break;
                }
            }

            if(dev.connected)
            {
                anyConnected = true;
                dev.connecting = false;
            }

        }
        if (!foundIt && mOhaBluetoothService!=null) {
            BluetoothDevice dev2 = mOhaBluetoothService.findDevice(address);
            if (dev2 != null) {
                if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :UpdateDeviceList note found then add it : " + address);
                // An RSSI of -50 matches the DeviceInfo default for a device added without a scan
                // reading.
                dev = addOrUpdateDevice(dev2, -50);
                foundIt = true;
            }
        }


        if(foundIt && dev!=null)
        {
            dev.connecting = false;
            if(bIsConnected)
            {
                if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :UpdateDeviceListConnectStatus bIsConnected = true");
                if (listener != null) {
                    listener.onDeviceConnected(address);

                    Thread thread = new Thread(new DeviceTask(dev.device) {
                        @Override
                        public void run() {
                            readDeviceInfo(device);
                        }
                    });
                    thread.start();
                    ProgressOverlay.dismiss();
                }
                ThreadPair tp = new ThreadPair();
                tp.outputThread = new Thread(new ReceiveChecker(address));
                tp.outputThread.start();

                // Stored under the same key ReceiveChecker computes, so stopConnectionThread can
                // find and end it on disconnect.
                connectionThreads.put(parseDeviceId(address), tp);

            }
            else
            {
                dev.connectTime = 0;
                dev.lastValue = "";

                stopOutput(dev);
                if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :UpdateDeviceListConnectStatus bIsConnected = false");
                if (listener != null) {
                    if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :UpdateDeviceListConnectStatus bIsConnected = false BluetoothDetach start");
                    listener.onDeviceDisconnected(address);
                    if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :UpdateDeviceListConnectStatus bIsConnected = false BluetoothDetach done");
                }

                stopConnectionThread(parseDeviceId(address));
            }
        }

    }

    /**
     * Wakes every second while bIsVisibleCheckBegined is true and removes from devices the first
     * unconnected, non-connecting entry unseen for over 12 seconds (seen 13 s ago is removed), at
     * most one per pass, then reports it through notifyDeviceFound; stopScan clears the flag and
     * ends the loop.
     */
    class VisibilityThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (bIsVisibleCheckBegined) {
                try {
                    Thread.sleep(1*1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                long currentTime = System.currentTimeMillis();
                int nCount = devices.size();
                for (int i = 0; i < nCount; i++) {
                    DeviceInfo dev = devices.get(i);
                    if (!dev.connected) {
                        long delta = Math.abs(dev.lastSeenTime - currentTime);
                        if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :CheckVisibility " + dev.device.getAddress() + ";" + dev.lastSeenTime);
                        if (delta > 12000) {
                            if (dev.connected) {
                                if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :RemoveDevice list and disconnect");
                                disconnectDevice(dev);
                                break;
                            }
                            if (!dev.connecting) {
                                // Locks on the controller like updateDeviceList, and rechecks the
                                // index because the list may have shrunk since the pass began.
                                synchronized (BluetoothMultiCtrl.this) {
                                    if (i < devices.size()) {
                                        devices.remove(i);
                                    }
                                }
                                notifyDeviceFound(dev.device);
                                if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :RemoveDevice  only list" + dev.device.getAddress());
                            }
                            break;
                        }
                    }
                }

            }
        }
    }

    /**
     * Formats the id as upper-case hex without padding and looks for it inside the colon-free
     * address; id 0xA1B2C3D matches "00:11:2A:1B:2C:3D" because "00112A1B2C3D" contains "A1B2C3D",
     * the same digits parseDeviceId reads.
     */
    DeviceInfo findDeviceById(long id)
    {
        String strDeviceId = String.format("%X",id);
        DeviceInfo dev = null;
        int nCount = devices.size();
        for(int i = 0; i < nCount; i++)
        {
            dev = devices.get(i);
            String strAddress = dev.device.getAddress().replace(":", "");
            if(strAddress.indexOf(strDeviceId)!=-1)
            {
                return dev;
            }
        }
        return dev;
    }

    public void unbindOhaService()
    {
        if(mServiceConnection != null){
            context.unbindService(mServiceConnection);
            mServiceConnection = null;
        }
    }

    /**
     * Sends data as hex to the device whose address contains the id and blocks until SendValueTask
     * has handled every chunk or the 2 second timeout fires; it returns 0 in both cases. Being
     * synchronized, it also excludes getFeature and other synchronized calls while waiting.
     */
    public synchronized int setFeature(int nType,
                          byte[] data) {
        receivedBuffer = "";

        DeviceInfo dev = findDeviceById(nType);

        mohaSetFeatureSemaphore = new Semaphore(0);

        if(mstrBufferLock==null)
        {
            mstrBufferLock = new Object();
        }

        mainHandler.removeCallbacks(setFeatureRun);
        mainHandler.postDelayed(setFeatureRun, 2*1000);

        if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName, String.format("Bluetooth : setFeature Begin"));
        if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName, String.format("Bluetooth : setFeature Begin:") + HexUtils.toHexString(data));

        startSendThread(dev.device,HexUtils.toHexString(data));

        try {
            if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName, String.format("Bluetooth : setFeature wait"));
            mohaSetFeatureSemaphore.acquire();
            if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName, String.format("Bluetooth : setFeature wait done"));
            mainHandler.removeCallbacks(setFeatureRun);
        } catch (Exception e) {
            e.printStackTrace();
        }

        receivedBuffer.getBytes();

        if(ApiConfig.debugMode) {
            Log.i(ApiConfig.moduleName,"Bluetooth : setFeature : wait done 1:" + receivedBuffer);
            Log.i(ApiConfig.moduleName,"Bluetooth : setFeature : wait done 2:" + mStrGetFeatureData);
        }

        return 0;
    }

    /**
     * Sends data as hex and blocks until handleData sees a NUL-terminated text reply or 2 seconds
     * pass, then returns that text as bytes; mStrGetFeatureData is cleared before sending, so a
     * timeout returns a zero-length array.
     */
    public synchronized byte[] getFeature(int nType,
                          byte[] data) {
        DeviceInfo dev = findDeviceById(nType);

        if(mstrBufferLock==null)
        {
            mstrBufferLock = new Object();
        }

        if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName, String.format("Bluetooth : getFeature Begin"));

        mohaGetFeatureSemaphore = new Semaphore(0);

        mainHandler.removeCallbacks(getFeatureRun);
        mainHandler.postDelayed(getFeatureRun, 2*1000);

        synchronized (sendLock) {
            if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName, String.format("Bluetooth : getFeature Begin:") + HexUtils.toHexString(data));
            mStrGetFeatureData = "";
            // The send thread starts while this thread still holds sendLock, so SendValueTask
            // waits until this block ends.
            startSendThread(dev.device,HexUtils.toHexString(data));
            if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName, String.format("Bluetooth : getFeature wait"));
        }

        try {
            if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName, String.format("Bluetooth : getFeature wait"));
            mohaGetFeatureSemaphore.acquire();
            if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName, String.format("Bluetooth : getFeature wait done"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] result = null;
        try {
            synchronized (mstrBufferLock) {
                mainHandler.removeCallbacks(getFeatureRun);
                if(ApiConfig.debugMode) {
                    Log.i(ApiConfig.moduleName,"Bluetooth : getFeature : wait done 1:" + receivedBuffer);
                    Log.i(ApiConfig.moduleName,"Bluetooth : getFeature : wait done 2:" + mStrGetFeatureData);
                }
                result = mStrGetFeatureData.getBytes();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the cached id of the device whose address starts with strAddress, or parses the last
     * 7 hex digits of the colon-free address; 7 digits (at most 0xFFFFFFF) always fit a positive
     * int. Example: "00:11:2A:1B:2C:3D" gives 0xA1B2C3D = 169552957, and an empty address gives
     * -1.
     */
    public int parseDeviceId(String strAddress)
    {
        if(strAddress.length() <= 0)
        {
            return -1;
        }
        DeviceInfo dev = findDeviceByPrefix(strAddress);
        if(dev.deviceId != -1)
        {
            return (int) dev.deviceId;
        }
        long nId;
        try {
            String strHex = strAddress.replace(":", "");
            nId = dev.deviceId = Long.parseLong(strHex.substring(strHex.length() - 7, strHex.length()), 16);
        } catch (NumberFormatException e) {
            System.out.println(" parse int error!! " + e);
            return -1;
        }
        return (int) nId;
    }

    /**
     * Runs on its own thread after each connect; here it only logs.
     */
    void readDeviceInfo(BluetoothDevice dev)
    {
        if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :base ReadDeviceInfo :" + dev.getAddress().toString());
    }

    /**
     * The first call only binds the service and returns; onServiceConnected then connects
     * currentDevice and registers the data listener. Later calls return while the service is
     * unbound, disconnect a connected device, or start connecting one that is not already
     * connecting.
     */
    public void handleConnectClick(DeviceInfo dev)
    {
        if(!bEnableStartVisibilityCheck)
        {
            stopScan();
        }
        if(ApiConfig.debugMode)
        {
            Log.i(logTag, "Bluetooth : connect click...");
            if(ApiConfig.isEmulator)
            {
                stopScan();
            }
        }

        // The stored entry is used when present so the connected and connecting flags change on
        // the object the rest of the class reads.
        DeviceInfo dev2 = findDeviceByAddress(dev.device);
        if(dev2!=null && dev2.device.getAddress().equals(dev.device.getAddress()))
        {
            currentDevice = dev2.device;
            dev = dev2;
        }
        else
        {
            currentDevice = dev.device;
        }

        if (mServiceConnection == null) {
            mServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    if(ApiConfig.debugMode) Log.i(logTag,"Bluetooth : onServiceConnected_1..." + name.getClassName() + ";" + name.getPackageName() + ";" + name.getShortClassName());

                    mOhaBluetoothService = ((OhaBluetoothService.LocalBinder)service).getService();

                    // Connecting and registering the data listener only happen when the service
                    // initializes; otherwise the click has no further effect until the next call.
                    if(mOhaBluetoothService.initialize())
                    {
                        DeviceInfo dev = findDeviceByAddress(currentDevice);
                        connectDevice(dev);

                        mOhaBluetoothService.setListener(
                                new OhaBluetoothService.DataListener() {

                                    @Override
                                    public void onDataReceived(String address, byte[] data) {
                                        // Hands each packet to AsyncPoster so handleData's binary
                                        // path runs on its single thread in arrival order.
                                        AsyncPoster.post(new DeviceTask(address, data) {
                                            @Override
                                            public void run() {
                                                handleData(address,bytes,true);
                                            }
                                        });
                                    }
                                });
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    if(ApiConfig.debugMode) Log.i(logTag,"Bluetooth : onServiceDisconnected_1..." + name.getClassName() + ";" + name.getPackageName() + ";" + name.getShortClassName());
                    mOhaBluetoothService = null;
                    lowerState(STATE_DISCONNECTED,"");
                }
            };

            Intent intent = new Intent(context, OhaBluetoothService.class);
            context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        if (mOhaBluetoothService == null) {
            if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :  ConnectBluetooth(),mOhaBluetoothService" + currentDevice.getAddress());
            return;
        }

        if (dev.connected) {
            if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth : DisConnectBluetooth...ConnectBluetooth()" + currentDevice.getAddress());
            disconnectDevice(dev);
            return;
        }

        if (!dev.connecting) {
            connectDevice(dev);
        }
    }

    /**
     * Marks the device connecting and starts a thread that tries up to connectRetryCount times,
     * each waiting on mohaBtConnectSemaphore for a state change or connectTimeout, then sleeping 1
     * s. Unless bSkipCount is set, one more attempt waits up to 8 s, and a still unconnected
     * device gets a retry dialog. On API 21+ the worst case is 3 × (3 + 1) + 8 = 20 seconds before
     * the dialog.
     */
    public void connectDevice(DeviceInfo dev)
    {
        if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth : Connect..." + currentDevice.getAddress());

        // While the retry dialog is open, new connect requests are ignored so only that dialog can
        // restart the sequence.
        if (mAlertDialogRetry != null && mAlertDialogRetry.isShowing()) {
            if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth : Connect...return mAlertDialogRetry is showing:" + currentDevice.getAddress());
            return;
        }

        if ( Build.VERSION.SDK_INT >= 21 )
        {
            connectTimeout = 3 * 1000;
            connectRetryCount = 3;
        }
        else if ( Build.VERSION.SDK_INT == 19) {
            connectTimeout = 5 * 1000;
            connectRetryCount = 2;
        }
        if(bSkipCount)
        {
            connectTimeout = 5 * 1000;
            connectRetryCount = 1;
        }

        dev.connecting = true;

        connectRetryThread = new Thread(new DeviceTask(dev) {
            @Override
            public void run() {
                // Replaced before the first attempt so a release left over from an earlier state
                // change does not end it early.
                mohaBtConnectSemaphore = new Semaphore(0);

                int i = 0;
                while(info.connected==false && i < connectRetryCount)
                {

                    mainHandler.removeCallbacks(connectRetryRun);
                    mainHandler.postDelayed(connectRetryRun,connectTimeout);
                    mainHandler.post(new DeviceTask(info,false) {
                        @Override
                        public void run() {
                            boolean bflag = bIsConnecting;

                            String w = info.device.getAddress();
                            if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth : Connect_1...begin..,that is connecting...." + w);

                            // Runs on the main thread; connecting state and the progress overlay
                            // are only shown when the service accepts the connect request.
                            if(mOhaBluetoothService.connect(w,bflag)) {
                                raiseState(STATE_CONNECTING, w);

                                if(!ProgressOverlay.isShowing()) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ProgressOverlay.show(context,"Connecting");
                                        }
                                    });
                                }

                            } else {
                                if (ApiConfig.debugMode) Log.i(logTag, "Bluetooth : Connect_1...fail,that is connecting...." + w);
                            }
                        }
                    });

                    if(ApiConfig.debugMode) Log.i(logTag, String.format("Bluetooth : Connect...mohaBtConnectSemaphore acquire, "));
                    try {
                        mohaBtConnectSemaphore.acquire();
                        Thread.sleep(1*1000);

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    mainHandler.removeCallbacks(connectRetryRun);
                    if(ApiConfig.debugMode) Log.i(logTag, String.format("Bluetooth : Connect...try again("+i+"), "));
                    i++;

                    // Clearing the service's connectingAddress before the next try lets a new
                    // connect request for the same address be accepted.
                    if(info.connected==false)
                    {
                        mOhaBluetoothService.connectingAddress = "";
                    }
                }

                if(ApiConfig.debugMode) Log.i(logTag, String.format("Bluetooth : Connect...done count("+i+"), "));

                mainHandler.removeCallbacks(connectRetryRun);
                if(!bSkipCount)
                {
                    mainHandler.postDelayed(connectRetryRun,8 * 1000);
                    if(info.connected == false)
                    {
                        mainHandler.post(new DeviceTask(info) {
                            @Override
                            public void run() {
                                if(info.connected)
                                {
                                    return;
                                }
                                String w = info.device.getAddress();
                                if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth : Connect_2...begin..,that is connecting...." + w);
                                // The pending connect is aborted before the final attempt, which
                                // asks the service to connect with the flag set to true.
                                mOhaBluetoothService.abortConnect();
                                if(mOhaBluetoothService.connect(w,true)) {
                                    raiseState(STATE_CONNECTING, w);
                                }
                                else
                                {
                                    info.connecting = false;
                                    if (ApiConfig.debugMode) Log.i(logTag, "Bluetooth : Connect_2...fail,that is connecting...." + w);
                                }
                            }
                        });

                        if(ApiConfig.debugMode) Log.i(logTag, String.format("Bluetooth : Connect3...mohaBtConnectSemaphore acquire, "));
                        try {
                            mohaBtConnectSemaphore.acquire();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        mainHandler.removeCallbacks(connectRetryRun);
                    }
                    else
                    {
                        ProgressOverlay.dismiss();
                    }
                }
                if(ApiConfig.debugMode) Log.i(logTag, String.format("Bluetooth : Connect3...skip "));


                // The final check posts to the main thread and re-checks connected there, since a
                // late connect broadcast may arrive in between.
                if(info.connected == false)
                {
                    mainHandler.post(new DeviceTask(info) {
                        @Override
                        public void run() {
                            if(info.connected)
                            {
                                return;
                            }

                            String w = info.device.getAddress();
                            if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth : Connect_3...begin..,that is disconnect...." + w);
                            mOhaBluetoothService.abortConnect();

                            ProgressOverlay.dismiss();

                            showRetryDialog(info);
                        }
                    });
                }
            }
        });
        connectRetryThread.start();
    }

    /**
     * Remembers the device in retryDevice because the click handlers run later; Retry restarts
     * connectDevice for it, and Cancel clears connecting and saves the address's connect state as
     * false.
     */
    void showRetryDialog(DeviceInfo info) {
        retryDevice = info;
        mAlertDialogRetry = new AlertDialog.Builder(context).setTitle(context.getString(R2.string.BtConnectTimeOut_Title)).setMessage(context.getString(R2.string.Bluetooth_connect_timeout_err))
                .setNegativeButton(context.getString(R2.string.Retry), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth : Connect_4 retry...begin......");
                                mAlertDialogRetry.dismiss();
                                connectDevice(retryDevice);
                            }
                        })
                .setPositiveButton(context.getString(R2.string.Cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                retryDevice.connecting = false;
                                AppPreferences.setBluetoothConnectState(retryDevice.device.getAddress(), false);
                            }
                        }).create();

        mAlertDialogRetry.show();
    }

    /**
     * Returns the first entry whose address begins with strPrefix, so a full address matches only
     * its own entry.
     */
    DeviceInfo findDeviceByPrefix(String strPrefix)
    {
        DeviceInfo dev = null;
        int nCount = devices.size();
        for(int i = 0; i < nCount; i++)
        {
            dev = devices.get(i);
            String strAddress = dev.device.getAddress();
            if(strAddress.indexOf(strPrefix)==0)
            {
                return dev;
            }
        }
        return dev;
    }

    /**
     * Same prefix match as findDeviceByPrefix, taking the address from the BluetoothDevice.
     */
    DeviceInfo findDeviceByAddress(BluetoothDevice address)
    {
        String strAddress = address.getAddress();
        DeviceInfo dev = null;
        int nCount = devices.size();
        for(int i = 0; i < nCount; i++)
        {
            dev = devices.get(i);
            if(dev.device.getAddress().indexOf(strAddress)==0)
            {
                return dev;
            }
        }
        return dev;
    }

    /**
     * Sends the prefixBatteryRead command through the queued sendData path, which also drops it
     * when the address is not in devices; in debug mode a paused controller sends nothing.
     */
    void sendCmd190C(BluetoothDevice address)
    {
        if(ApiConfig.debugMode)
        {
            if(bPause)
            {
                return;
            }
        }

        String strSend = String.format(prefixBatteryRead);
        sendData(address,strSend);
        if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth : sendCmd190C..." + strSend);
    }

    /**
     * Stops whichever scanner the API level uses, but only while the adapter is on; clearing
     * bIsVisibleCheckBegined always happens, which ends VisibilityThread and stops scan callbacks
     * from rescheduling scanResetRun.
     */
    public void stopScan() {

        if (mBluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= 21) {
                if (mBluetoothLeScanner != null && mLeScanCallback != null) {
                    mBluetoothLeScanner.stopScan(mLeScanCallback);
                }
            } else {
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.stopLeScan(this);
                }
            }
        }
        bIsVisibleCheckBegined = false;
    }

    /**
     * A live thread whose task is still running is left alone; otherwise the old thread is
     * interrupted and a new one started, reusing the task only while its running flag is still
     * set.
     */
    void startBatteryScan()
    {
        if(ApiConfig.debugMode)
        {
            if (bPause)
            {
                return;
            }
        }

        if(btBatteryScanThread!=null)
        {
            if(btBatteryScanThread.isAlive()==false || scanTask.running==false) {
                btBatteryScanThread.interrupt();
            }
            else
            {
                return;
            }
        }

        if(scanTask==null || scanTask.running==false)
        {
            scanTask = new BatteryScanTask();
        }
        btBatteryScanThread = new Thread(scanTask);
        btBatteryScanThread.start();
    }

    /**
     * Clearing running before interrupting makes the loop exit even if the interrupt lands outside
     * the sleep.
     */
    public void stopBatteryScan()
    {
        if(btBatteryScanThread!=null && btBatteryScanThread.isAlive())
        {
            scanTask.running = false;
            btBatteryScanThread.interrupt();
        }
    }

    /**
     * Called by updateConnectStatus on disconnect; here it only logs.
     */
    void stopOutput(DeviceInfo dev)
    {
        if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :base StopOutput :" + dev.device.getAddress().toString());
    }

    /**
     * Must run before scanning and connecting: it starts the oha_bt handler thread once, creates
     * workHandler on it, registers the three receivers (the service broadcasts on workHandler),
     * and sets the initial adapter state.
     */
    public void onStart()
    {
        if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,"Bluetooth :onStart");

        if(!handlerThread.isAlive())
            handlerThread.start();

        if (handlerLooper == null) {
            handlerLooper = handlerThread.getLooper();
        }

        if(workHandler==null)
        {
            workHandler = new Handler(handlerLooper);
        }

        receiversRegistered = true;
        IntentFilter filter5 = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        context.registerReceiver(scanModeReceiver, filter5);

        IntentFilter filter4 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(bluetoothStateChangeReceiver, filter4);

        // Passing workHandler makes rwBluetoothReceiver run on the background handler thread
        // instead of the main thread, so the text path of handleData runs there too.
        context.registerReceiver(rwBluetoothReceiver, OhaBluetoothService.createGattIntentFilter(), null, workHandler);
        setState(mBluetoothAdapter.isEnabled() ? STATE_BLUETOOTH_ON : STATE_BLUETOOTH_OFF,"");
    }


    /**
     * Stops scanning, and when receivers are registered first releases the send and setFeature
     * semaphores so blocked callers wake, interrupts the worker threads, disconnects connected
     * devices, unbinds the service and unregisters the receivers; the registration flag keeps a
     * second call from unregistering twice.
     */
    public void onBluetoothStop()
    {
        if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,"Bluetooth :onBluetoothStop 1");
        stopScan();

        if(receiversRegistered)
        {
            if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,"Bluetooth :onBluetoothStop 2");
            if(mohaSendSemaphore!=null)
            {
                mohaSendSemaphore.release();
                if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,"Bluetooth :RW mohaSendSemaphore.release(); onBluetoothStop");
            }

            if(mohaSetFeatureSemaphore!=null)
            {
                mohaSetFeatureSemaphore.release();
                if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,"Bluetooth :RW mohaSetFeatureSemaphore.release();..onBluetoothStop");
            }
            if(connectThread!=null && connectThread.isAlive())
            {
                connectThread.interrupt();
                connectThread = null;
            }
            if(connectRetryThread!=null && connectRetryThread.isAlive())
            {
                connectRetryThread.interrupt();
                connectRetryThread = null;
            }


            if(btThread!=null && btThread.isAlive())
            {
                btThread.interrupt();
                btThread = null;
            }

            stopBatteryScan();

            // Only executor is shut down; sendExecutor keeps accepting queued sends.
            executor.shutdown();

            int nCount = devices.size();
            for (int i = 0; i < nCount; i++) {
                DeviceInfo dev = devices.get(i);
                if (dev.connected) {
                    disconnectDevice(dev);
                }
            }

            bIsScanning = false;
            unbindOhaService();

            receiversRegistered = false;
            context.unregisterReceiver(scanModeReceiver);
            context.unregisterReceiver(bluetoothStateChangeReceiver);
            context.unregisterReceiver(rwBluetoothReceiver);
            if(mainHandler!=null && scanResetRun!=null)
                mainHandler.removeCallbacks(scanResetRun);
            if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,"Bluetooth :onBluetoothStop 3");

            for(int i = 0; i < connectionThreads.size(); i++) {
                ThreadPair tp = connectionThreads.valueAt(i);
                if(tp.outputThread != null)
                    tp.outputThread.interrupt();
                if(tp.inputThread != null)
                    tp.inputThread.interrupt();

            }

        }


        if(visibilityCheckThread!=null)
        {
            if(!visibilityCheckThread.isInterrupted())
            {
                visibilityRunning = false;
                visibilityCheckThread.interrupt();
                visibilityCheckThread = null;
            }

        }

        if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName,"Bluetooth :onBluetoothStop 4");
        if(!handlerThread.isAlive())
            handlerThread.start();

    }

    /**
     * Reflects the last updateConnectStatus result, not a live query of the service.
     */
    public boolean isConnected() {
        return anyConnected;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :onLeScan " + BluetoothScanParser.describeDevice(device, rssi, scanRecord));

        // On this path the printable name comes from the local name in the raw scan record, parsed
        // by BluetoothScanParser, instead of manufacturer data.
        String strManufacturer = BluetoothScanParser.getLocalName(scanRecord);

        if(strManufacturer!=null && strManufacturer.matches("[!-~]*"))
        {
            if(ApiConfig.debugMode) Log.i(logTag, "Bluetooth :onLeScan StrManufacturer:"+strManufacturer);
        }
        else
        {
            if(ApiConfig.debugMode) Log.e(logTag, "Bluetooth :onLeScan StrManufacturer:null"+strManufacturer);
            strManufacturer = device.getName();
        }

        if (rssi > minRssi)
        {
            updateDeviceList(device, rssi,strManufacturer);
        }

        if(bIsVisibleCheckBegined)
        {
            mainHandler.removeCallbacks(scanResetRun);
            mainHandler.postDelayed(scanResetRun,800);
        }
    }

    /**
     * Restarts the LE scan, filtered to the OHA service UUID.
     */
    public synchronized void startLeScan()
    {
        if (!mBluetoothAdapter.isEnabled()) {
            return;
        }

        if(Build.VERSION.SDK_INT >= 21) {
            // A running scan is stopped and given 500 ms before restarting, and since the method
            // is synchronized the calling thread is held for that time.
            if (bIsScanning) {
                if (mBluetoothLeScanner != null && mLeScanCallback != null) {
                    mBluetoothLeScanner.stopScan(mLeScanCallback);
                }
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            bIsScanning = true;
            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            filters.add(new ScanFilter.Builder().setServiceUuid(OhaBluetoothService.serviceParcelUuid).build());
            // Low-power scanning trades result rate for battery; scanResetRun restarts the scan
            // when results pause for 800 ms.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
            if (mBluetoothLeScanner != null && mLeScanCallback != null) {
                try {
                    mBluetoothLeScanner.startScan(filters, settings, mLeScanCallback);
                    // Set only when startScan did not throw, so the visibility check and
                    // scan-reset rescheduling run only with an active scan.
                    bIsVisibleCheckBegined = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    bIsScanning = false;
                }
            }
        }
        else {
            if (bIsScanning) {
                mBluetoothAdapter.stopLeScan(this);
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            bIsScanning = true;
            mBluetoothAdapter.startLeScan(new UUID[]{OhaBluetoothService.serviceUuid}, this);
            bIsVisibleCheckBegined = true;
        }
    }

    /**
     * Starts at most one VisibilityThread; a new thread is created when none exists or the old one
     * has ended, and an alive thread is left running. The first creation relies on startLeScan
     * having already set bIsVisibleCheckBegined.
     */
    public synchronized void startVisibilityCheck()
    {
        if(ApiConfig.isEmulator)
        {
            return;
        }
        if(visibilityCheckThread==null)
        {
            visibilityCheckThread = new VisibilityThread();
        }
        else
        {
            if(visibilityCheckThread.isAlive() == false)
            {
                if(ApiConfig.debugMode) Log.i(ApiConfig.moduleName, String.format("Bluetooth : mThreadCheckVisibility.isAlive() cp4;"));
                visibilityCheckThread = new VisibilityThread();
                bIsVisibleCheckBegined = true;
            }
            else
            {
                return;
            }
        }
        visibilityCheckThread.start();
    }

}
