/*
 * Wraps a BluetoothOutputController behind an id-based command API. runUrl parses
 * underscore-separated command strings, checks their argument counts and ranges, and turns them
 * into controller calls. writeCommand runs a raw feature write on a worker thread and may wait for
 * it on a semaphore. The constructor builds the controller, a device-list popup and a controller
 * listener that converts device addresses to integer ids with idOf before passing events to the
 * caller's UsbEventListener. Callers create the object from an Activity, call start to begin
 * Bluetooth and show the popup, resume to rescan, and release to unblock waiters and stop the
 * controller.
 */
package com.syvimex.oha_api.API;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Point;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.bluetooth.BluetoothMultiCtrl;
import com.syvimex.oha_api.bluetooth.BluetoothOutputController;
import com.syvimex.oha_api.bluetooth.DeviceListPopup;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class OmassApi {
    private Context context;
    private WindowManager windowManager;
    /**
     * Screen size in pixels, read once in init and used both to build the popup and to resize it
     * in showDialog.
     */
    private int screenHeight;
    private int screenWidth;
    private DeviceListPopup dialog;
    /**
     * Root content view of the Activity; showDialog anchors the popup on it and does nothing while
     * it is null.
     */
    private View contentView = null;
    /**
     * Stays null unless init's SDK and configuration checks pass; start, resume and release test
     * for that, but most other public methods call it directly.
     */
    BluetoothOutputController bluetoothApi;
    /**
     * One-entry cache for idOf: the last address parsed and the id it produced.
     */
    String lastAddress = "";
    long lastId = 0;

    /**
     * Receives id-based events from the controller listener built in init; its methods do nothing
     * until setListener replaces it.
     */
    private UsbEventListener listener = new UsbEventListener() {
        @Override
        public void onPair(String param, String value) {}

        @Override
        public void onText(int i, String response) {}

        @Override
        public void onBytes(int i, byte[] response) {}

        @Override
        public void onUsbData(UsbDevice deviceName, UsbInterface ohaIntf, UsbEndpoint recvEp, byte[] responseMsg) {}

        @Override
        public void onFlag(boolean on) {}

        @Override
        public void onError(int eventCode,String message){}

        @Override
        public void onNotify(int eventCode,String value) {}
    };

    /**
     * Base for work items handed to the executor; the constructor only records the target device,
     * the payload and a response buffer, and subclasses supply run.
     */
    abstract class CommandTask implements Runnable
    {
        protected boolean done=false;
        int deviceId=0;
        byte[] payload;
        byte[] response;
        int counter=0;

        public CommandTask(int deviceID, byte[] payload, byte[] response) {
            this.deviceId = deviceID;
            this.payload = payload;
            this.response = response;
        }
    }

    /**
     * Sends payload to the device through setFeature on the executor. The whole call holds
     * BluetoothOutputController.idLock, so only one command at a time goes through this path. The
     * fresh semaphore is also published in cmdSemaphore so release can wake a caller stuck
     * waiting. The worker releases the semaphore even when setFeature throws, because the
     * exception is caught first.
     */
    public int writeCommand(int deviceID, byte[] payload) throws InterruptedException {

        if(ApiConfig.debugLog)Log.i(ApiConfig.waveformName,String.format("Bluetooth : writeCommand Begin"));
        synchronized (BluetoothOutputController.idLock) {
            final Semaphore cmdSem = new Semaphore(0);
            cmdSemaphore = cmdSem;
            Runnable r = new CommandTask(deviceID, payload, null) {
                @Override
                public void run() {

                    if(ApiConfig.debugLog)Log.i(ApiConfig.waveformName,String.format("Bluetooth : writeCommand Begin thread"));
                    try {
                        // Writes the enclosing object's response field, not the task's own
                        // response array; that field is what writeCommand returns.
                        OmassApi.this.response = bluetoothApi.setFeature(deviceId, payload);
                    }
                    catch (Exception e) {e.printStackTrace();}
                    if(ApiConfig.debugLog)Log.i(ApiConfig.waveformName,String.format("Bluetooth : writeCommand done thread"));
                    cmdSem.release();
                }
            };
            // After release has shut the executor down, this call throws
            // RejectedExecutionException instead of running the task.
            executor.execute(r);

            if(ApiConfig.debugLog)Log.i(ApiConfig.waveformName,String.format("Bluetooth : writeCommand wait begin"));
            // wait for the worker only when not in non-blocking mode and not on the main thread
            if (!blocking && (Looper.getMainLooper() != Looper.myLooper()))
            {
                cmdSem.acquire();
            }
            if(ApiConfig.debugLog)Log.i(ApiConfig.waveformName,String.format("Bluetooth : writeCommand wait done "));
        }
        // When the wait was skipped, the worker may not have written the field yet, so the value
        // returned is whatever the field holds at this moment.
        return response;

    }

    /**
     * Derives a numeric id from an address by dropping colons and reading the last seven
     * characters as hex. Example: "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", whose last seven
     * characters "CDDEEFF" are parsed in base 16. Seven hex digits stay below 0x10000000, so the
     * int cast cannot turn negative. A tail that is not hex returns -1.
     */
    int idOf(String address){
        if(lastAddress.compareTo(address)==0) {
            return (int) lastId;
        }
        long idVal;
        try {
            String addr = address.replace(":", "");
            String intId = addr.substring(addr.length() - 7, addr.length());
            idVal = Long.parseLong(intId, 16);
        }
        catch(NumberFormatException e){
            System.out.println(" parse int error!! " + e);
            return -1;
        }
        // The cache is updated only after a successful parse, so a failing address is parsed again
        // on every call.
        lastAddress = address;
        lastId =idVal;
        return (int)idVal;
    }
    public String addressOf(long deviceID) {
        return  bluetoothApi.getUrl(deviceID);
    }

    /**
     * Replaces the default do-nothing listener; later controller events are forwarded to the new
     * one.
     */
    public void setListener( UsbEventListener listener)
    {
        this.listener = listener;
    }
    /**
     * Any exception from the controller, including the NullPointerException of a controller that
     * init never created, is printed and reported as not connected.
     */
    public boolean isConnected(){
        try {
            return this.bluetoothApi.isConnected();
        }catch (Exception e){ e.printStackTrace(); }
        return false;
    }
    /**
     * Read by writeCommand: only while false, and only off the main thread, does a caller wait for
     * the worker's result.
     */
    public boolean blocking=false;

    /**
     * Throws when the token count from runUrl's split differs from the one expected; url is the
     * prefixed form used only in the message.
     */
    private void checkArgCount(String url,int number,int expect) throws Exception {
        if(number!=expect)
        {
            throw new Exception("oMass API exception!!Parameter number is not correct."+String.format("Cmd='%s', (Expect/Read):(_expSize/%d)",url,number));

        }
    }
    /**
     * Same check accepting either of two counts; runUrl uses it where later tokens are optional.
     */
    private void checkArgCountAny(String url,int number,int expect,int expect2) throws Exception {
        if(number!=expect && number!=expect2)
        {
            throw new Exception("oMass API exception!!Parameter number is not correct."+String.format("Cmd='%s', (Expect/Read):(_expSize/%d)",url,number));

        }
    }

    /**
     * Runs one text command on a device. The command is split on underscores; the first token
     * picks the action by prefix and the rest are arguments, as in "str_7" or
     * "param_50_1000_16_L". Prefix tests run top to bottom, so "start1905" and "str190d" are
     * tested before "start" and "str". Bad counts or out-of-range values throw, and a non-numeric
     * token makes Integer.parseInt throw NumberFormatException. "adjustParam" with a wrong count
     * returns false; anything else, unknown commands included, returns true.
     */
    public boolean runUrl(int deviceID, String url) throws Exception {
        if(ApiConfig.debugLog)Log.i(ApiConfig.waveformName,"Bluetooth runUrlCmd :"+url);
        // Built only for exception messages.
        String _url = String.format("omass://%s",url);
        String[] cmds = url.split("_");
        int size = cmds.length;
        if (url.startsWith("start1905") )
        {
            checkArgCount(_url,size,1);
            if(size==1)
                bluetoothApi.startOutput(deviceID);

            usbListener.onFlag(true);
        }
        else if (url.startsWith("start") )
        {
            // Plain "start" clears record mode; "start_mode_period" reads a period; with any other
            // token count no setting changes before output starts.
            if(size==1)
            {
                checkArgCount(_url,size,1);
            	bluetoothApi.bIsRecordMode = false;
            }
            else if(size==3)
            {

                String runMode = cmds[1];
            	// parseIntSafe comes from OmassApi2; a negative result is rejected here.
            	int period = OmassApi2.parseIntSafe(cmds[2]);
            	if(period <0)
                    throw new Exception("Omass API error! illegal parameter is found("+_url+")");
            	if(runMode.indexOf("slowUp") == 0)
                {

                }
            	else if (runMode.indexOf("direct") !=-1)
                {

                }
            	// A period of 1 means plain output; any other non-negative period, e.g.
            	// "start_direct_5", turns record mode on and passes 5 to setRunPeriod before
            	// output starts.
            	if(period != 1)
                {
                    bluetoothApi.bIsRecordMode = true;
                    bluetoothApi.setRunPeriod(deviceID,period);
                }
            	else
                {
                    bluetoothApi.bIsRecordMode = false;
                }

            }
            bluetoothApi.startOutput(deviceID);

            usbListener.onFlag(true);
        }
        else if (url.startsWith("pause"))
        {
            checkArgCount(_url,size,1);
            bluetoothApi.stopOutput(deviceID);
        }
        else if (url.startsWith("stop"))
        {
            checkArgCount(_url,size,1);
            bluetoothApi.stopOutput(deviceID);
            usbListener.onFlag(false);

        }
        else if (url.startsWith("opmode"))
        {
            checkArgCount(_url,size,2);
            int opMode = Integer.parseInt(cmds[1]);
            // Running output is stopped before the mode changes and started again afterwards
            // unless the mode is unchanged or goes from 3 to 2. Example: running in mode 1,
            // "opmode_2" stops, sets 2 and restarts; running in mode 3 it only sets 2; output that
            // was stopped is never started here.
            boolean bNeedReStart = false;
            if(bluetoothApi.isOutputOn(deviceID))
            {
                if(ApiConfig.debugLog)Log.i(ApiConfig.waveformName,"Bluetoothapi opmode isRunning=true ;New_opMode="+opMode+";Cur_opMode="+bluetoothApi.getOpMode(deviceID));
                // switching from mode 3 to mode 2 keeps the output running
                if(opMode != bluetoothApi.getOpMode(deviceID)
                        && (3 != bluetoothApi.getOpMode(deviceID) || opMode != 2)) {
                    bNeedReStart = true;
                }
                if(bNeedReStart){
                    bluetoothApi.stopOutputForDevice(deviceID,false);
                }
            }
            else {
                bNeedReStart = false;
            }
            if(ApiConfig.debugLog)Log.i(ApiConfig.waveformName,"Bluetoothapi bNeedReStart cp1:"+bNeedReStart);
            // Only modes 0 to 3 are accepted.
            switch(opMode)
            {
                case 0:
                    bluetoothApi.setOpMode(deviceID,0);
                    break;
                case 1:
                    bluetoothApi.setOpMode(deviceID,1);
                    break;
                case 2:
                    bluetoothApi.setOpMode(deviceID,2);
                    break;
                case 3:
                    bluetoothApi.setOpMode(deviceID,3);
                    break;
                default:
                    throw new Exception("Omass API error!!Opmode is out of bound("+_url+")");
            }
            if(bNeedReStart) {
                bluetoothApi.startOutput(deviceID);
            }
            return true;
        }
        else if (url.startsWith("pattern") )
        {
            // The first check allows two or three tokens; each case then demands its exact count,
            // so "pattern_1_x" and "pattern_254" both throw. Types 254 and 255 take a third token
            // that is stored with setUrl before the mode is set.
            checkArgCountAny(_url,size,2,3);
            int typeID = Integer.parseInt(cmds[1]);
            switch(typeID)
            {
                case 0:
                    checkArgCount(_url,size,2);
                    bluetoothApi.setMode(deviceID,0);
                    break;
                case 1:
                    checkArgCount(_url,size,2);
                    bluetoothApi.setMode(deviceID,1);
                    break;
                case 2:
                    checkArgCount(_url,size,2);
                    bluetoothApi.setMode(deviceID,2);
                    break;
                case 254:
                    checkArgCount(_url,size,3);
                    bluetoothApi.setUrl(deviceID,cmds[2]);
                    bluetoothApi.setMode(deviceID,254);
                    break;
                case 255:
                    checkArgCount(_url,size,3);
                    bluetoothApi.setUrl(deviceID,cmds[2]);
                    bluetoothApi.setMode(deviceID,255);
                    break;
                default:
                    throw new Exception("Omass API error!!Pattern type is out of bound("+_url+")");

            }
            return true;
        }
        else if (url.startsWith("OHAPattern") )
        {
            // Sets mode 255 with the given token, then restarts output only if it was already
            // running; a stopped device stays stopped.
            checkArgCount(_url,size,2);
            bluetoothApi.setMode(deviceID,255);
            bluetoothApi.setUrl(deviceID,cmds[1]);
            boolean bPlaying = bluetoothApi.isOutputOn(deviceID);
            if(bPlaying) {
                bluetoothApi.stopOutput(deviceID);
                bluetoothApi.startOutput(deviceID);
            }
        }
        else if (url.startsWith("dual") )
        {
            checkArgCount(_url,size,2);
            // The switch word is compared case-insensitively with a fixed English locale, so "ON"
            // and "Off" both work whatever the device locale.
            if(cmds[1].toLowerCase(Locale.ENGLISH).compareTo("on")==0)
            {
                bluetoothApi.setPulseWidth(deviceID,  true);
            }
            else if(cmds[1].toLowerCase(Locale.ENGLISH).compareTo("off")==0)
            {
                bluetoothApi.setPulseWidth(deviceID, false);
            }
            else
            {
                throw new Exception("Omass API error! illegal parameter is found("+_url+")");
            }
            return true;
        }
        else if (url.startsWith("param1905")|| url.startsWith("param"))
        {
            // Takes four or five tokens: walvPlus 0 to 100, freq 0 to 2000, rp 0 to 32 and an
            // optional side letter.
            int expect = 4;
            if(size!=expect && size!=expect+1)
            {
                throw new Exception("oMass API exception!!Parameter number is not correct.Cmd="+_url+" (Expect/Read):(_expSize"+size+")");
            }
            int walvPlus = OmassApi2.parseIntSafe(cmds[1]);
            if(walvPlus>100 || walvPlus<0)
            {
                throw new Exception("Omass API error! illegal parameter is found("+_url+")");
            }
            int freq = OmassApi2.parseIntSafe(cmds[2]);
            if(freq>2000 || freq<0)
            {
                throw new Exception("Omass API error! illegal parameter is found("+_url+")");
            }
            int rp = OmassApi2.parseIntSafe(cmds[3]);
            if(rp>32 || rp<0)
            {
                throw new Exception("Omass API error! illegal parameter is found("+_url+")");
            }
            // Side letters map X to 0, L to 1 and R to 2; any other letter leaves 0. Example:
            // "param_50_1000_16_R" calls setParam with 50, 1000, 16 and 2.
            int side = 0;
            if(size == expect+1) {
                try {
                    String sideStr = cmds[4];
                    if (sideStr.equals("X")) {
                        side = 0;
                    } else if (sideStr.equals("L")) {
                        side = 1;
                    } else if (sideStr.equals("R")) {
                        side = 2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bluetoothApi.setParam(deviceID, walvPlus, freq, rp, side);
            }else {
                bluetoothApi.setParam(deviceID, walvPlus, freq, rp, (side = 0));
            }
        }
        else if (url.startsWith("str190d") )
        {
            // Accepts 10 to 100. Running output is stopped and restarted inside
            // synchronized(this), so concurrent strength commands through runUrl do their stop and
            // start one after the other.
            checkArgCount(_url,size,2);
            int str = Integer.parseInt(cmds[1]);
            if(str<10 || str>100)
            {
                throw new Exception("Omass API error! illegal parameter is found("+_url+")");
            }
            bluetoothApi.setStrength190d2(deviceID, str);
            boolean bPlaying = bluetoothApi.isOutputOn(deviceID);
            if(bPlaying)
            {
                synchronized(this)
                {
                    if(ApiConfig.debugLog)Log.i(ApiConfig.waveformName,String.format("Bluetooth : ApiCmd Strength change stop output start"));
                    bluetoothApi.stopOutputForDevice(deviceID,false);
                    if(ApiConfig.debugLog)Log.i(ApiConfig.waveformName,String.format("Bluetooth : ApiCmd Strength change stop output done"));
                    bluetoothApi.startOutput(deviceID);
                    if(ApiConfig.debugLog)Log.i(ApiConfig.waveformName,String.format("Bluetooth : ApiCmd Strength change startOutput done"));
                }
                return true;
            }
        }
        else if (url.startsWith("str") )
        {
            // Accepts 0 to 15 and, like str190d, restarts output that is running.
            checkArgCount(_url,size,2);
            int str = Integer.parseInt(cmds[1]);
            if(str>15 || str<0)
            {
                throw new Exception("Omass API error! illegal parameter is found("+_url+")");
            }
            bluetoothApi.setStrength(deviceID, str);
            boolean bPlaying = bluetoothApi.isOutputOn(deviceID);
            if(bPlaying)
            {
                synchronized(this)
                {
                    if(ApiConfig.debugLog)Log.i(ApiConfig.waveformName,String.format("Bluetooth : ApiCmd Strength change stop output start"));
                    bluetoothApi.stopOutputForDevice(deviceID,false);
                    if(ApiConfig.debugLog)Log.i(ApiConfig.waveformName,String.format("Bluetooth : ApiCmd Strength change stop output done"));
                    bluetoothApi.startOutput(deviceID);
                    if(ApiConfig.debugLog)Log.i(ApiConfig.waveformName,String.format("Bluetooth : ApiCmd Strength change startOutput done"));
                }
                return true;
            }
        }
        else if (url.startsWith("freq") )
        {
            // freq and width take 0 to 15 and only store the value; unlike the strength commands
            // they never restart output.
            checkArgCount(_url,size,2);
            int freq = Integer.parseInt(cmds[1]);
            if(freq>15 || freq<0)
            {
                throw new Exception("Omass API error! illegal parameter is found("+_url+")");
            }
            bluetoothApi.setFrequency(deviceID, freq);
            return true;
        }
        else if (url.startsWith("width") )
        {
            checkArgCount(_url,size,2);
            int width = Integer.parseInt(cmds[1]);
            if(width>15 || width<0)
            {
                throw new Exception("Omass API error! illegal parameter is found("+_url+")");
            }
            bluetoothApi.setWidth(deviceID,  width);
            return true;
        }
        else if (url.startsWith("notice") )
        {
            // Reports list type 3 to noticeListener, whose only implementation here is empty.
            checkArgCount(_url,size,1);
            noticeListener.onList(3, null);
            return true;
        }
        else if (url.startsWith("adjustParam") )
        {
            // Every value defaults to 100, so with three tokens rp keeps 100. All three must lie
            // in 5 to 100. Example: "adjustParam_50_80" calls setAdjustParam with 50, 80 and 100.
            // Two or five tokens return false rather than throw.
            int walvPlus = 100;
            int freq = 100;
            int rp =100;
            if(size == 3) {
                walvPlus = Integer.parseInt(cmds[1]);
                freq = Integer.parseInt(cmds[2]);
            }else if(size == 4) {
                walvPlus = Integer.parseInt(cmds[1]);
                freq = Integer.parseInt(cmds[2]);
                rp = Integer.parseInt(cmds[3]);
            }else {
                return false;
            }
            if(walvPlus>100 || walvPlus<5)
            {
                throw new Exception("Omass API error! illegal parameter is found("+_url+")");
            }
            if(freq>100 || freq<5)
            {
                throw new Exception("Omass API error! illegal parameter is found("+_url+")");
            }

            if(rp >100 || rp < 5)
            {
                throw new Exception("Omass API error! illegal parameter is found("+_url+")");
            }
            bluetoothApi.setAdjustParam(deviceID,  walvPlus,freq,rp);
            return true;
        }
        else if (url.startsWith("settings") )
        {
            // Reports list type 4 to noticeListener.
            checkArgCount(_url,size,1);
            noticeListener.onList(4, null);
            return true;
        }
        // Reached by commands whose branch has no return of its own and by unknown prefixes.
        return true;
    }

    /**
     * Cached pool: each queued command gets an idle or a new thread; release shuts it down.
     */
    ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Goes straight to the controller's getFeature on the caller's thread, with no executor, lock
     * or semaphore.
     */
    public byte[] exchangeRaw(int deviceID, byte[] cmd) {
        return bluetoothApi.getFeature(deviceID,cmd);
    }

    public byte[] readData(int deviceID,int addr) {
        return bluetoothApi.readRawBuffer(deviceID,addr);
    }

    public String infoOf(long deviceID) {
        return  bluetoothApi.getUuid(deviceID);
    }

    public String nameOf(long deviceID) {
        return bluetoothApi.getModelName(deviceID);
    }

    /**
     * Builds the popup sized to the screen and wires its buttons to the controller; bluetoothApi
     * must already be set, which init does before calling this.
     */
    public void initDialog(){
        dialog=new DeviceListPopup(context,screenWidth,screenHeight,bluetoothApi);
        dialog.setCallback(new DeviceListPopup.DeviceListener() {
            @Override
            public void onRefresh() {
                bluetoothApi.startLeScan();
            }

            @Override
            public void onLedChanged(BluetoothDevice device, boolean isChecked) {
                bluetoothApi.sendModeCommand(device,isChecked);
            }

            @Override
            public void onConnect(BluetoothMultiCtrl.DeviceInfo deviceInfo) {
                if(bluetoothApi!=null) {
                    // Stores the opposite of the device's current state, so connecting records
                    // true and disconnecting false; onDeviceUpdated in init reads this per address
                    // to decide on reconnecting.
                    AppPreferences.setBluetoothConnectState(deviceInfo.device.getAddress(), deviceInfo.connected?false:true);
                    bluetoothApi.handleConnectClick(deviceInfo);
                }
            }

            @Override
            public void onClose() {
                if(bluetoothApi!=null)
                    bluetoothApi.stopScan();
            }

            @Override
            public void onParamChanged(BluetoothMultiCtrl.DeviceInfo deviceInfo) {
                if(bluetoothApi!=null) {
                    bluetoothApi.restartOutput(deviceInfo);
                }
            }

            @Override
            public void onRun(BluetoothMultiCtrl.DeviceInfo deviceInfo) {
                if(bluetoothApi!=null) {
                    // Output is toggled only for a connected device; otherwise the click is only
                    // logged.
                    if(deviceInfo.connected)
                    {
                        if(ApiConfig.debugLog)Log.i(ApiConfig.waveformName,"Bluetooth mBluetoothMultiCtrl.getIsConnect()(ok)");
                        bluetoothApi.toggleOutput(deviceInfo);
                        return;
                    }
                    if(ApiConfig.debugLog)Log.i(ApiConfig.waveformName,"Bluetooth mBluetoothMultiCtrl.getIsConnect()(disconnect)");
                }
            }
        });
    }
    /**
     * Receives notice (3) and settings (4) requests from runUrl; its body is empty.
     */
    private ListListener noticeListener = new ListListener() {
        @Override
        public void onList(int type, String[] params) {

        }
    };
    /**
     * c must be an Activity, since init casts it to read the content view and later posts work to
     * its UI thread.
     */
    public OmassApi(Context c){
        context = c;
        init();
    }
    /**
     * Shows the popup centred over the content view at full screen size; failures are logged
     * rather than thrown.
     */
    private void showDialog(){
        if(!dialog.isShowing()&&dialog!=null) {
            if (contentView == null) {
                return;
            } else {
                try {
                    dialog.showAtLocation(contentView, Gravity.CENTER, 0, 0);
                    dialog.setFocusable(true);
                    dialog.update(screenWidth, screenHeight);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Bluetooth", "showBluetoothDialog:" + e.toString());
                }
            }
        }
    }
    /**
     * Reads the content view and screen size, then creates the controller, popup and listener only
     * when the API level is 18 or higher and both ApiConfig flags are on; otherwise bluetoothApi
     * stays null.
     */
    private void init(){
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        contentView = (ViewGroup)((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        screenHeight = point.y;
        screenWidth = point.x;
        if(Integer.parseInt(Build.VERSION.SDK) >=18 && ApiConfig.logEnabled && ApiConfig.enableNotice) {
            bluetoothApi=new BluetoothOutputController(context);
            initDialog();
            // Bridges controller events: popup updates go to the dialog, and device events are
            // turned into ids with idOf and forwarded to listener.
            bluetoothApi.setListener(new BluetoothMultiCtrl.BluetoothListener() {
                @Override
                public void onMessage(String s) {
                    dialog.appendResult(s);
                }

                @Override
                public void onScanUpdated() {
                    if (dialog != null)
                        dialog.refreshList();
                }

                @Override
                public void onDeviceFound(BluetoothDevice device) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.refreshList();
                        }
                    });

                }


                @Override
                public void onDeviceUpdated(BluetoothMultiCtrl.DeviceInfo info) {
                    // Reconnects a device when the preference stored for its address contains
                    // bluetoothConnectValue; onConnect in initDialog writes that preference.
                    if (
                            AppPreferences.getBluetoothConnectState(info.device.getAddress()).indexOf(com.syvimex.oha_api.bluetooth.AppPreferences.bluetoothConnectValue) != -1) {
                        bluetoothApi.handleConnectClick(info);
                    }
                }

                @Override
                public void onDeviceConnected(String address) {
                    dialog.refreshList();
                    if (dialog.isShowing())
                        dialog.dismiss();

                }

                @Override
                public void onDeviceTagChanged(String address, String tag) {
                    // Tag changes are reported through onError, with the tag as the message.
                    listener.onError(idOf(address),tag);
                }

                @Override
                public void onRawData(String address, byte[] data) {
                    int id = idOf(address);
                    listener.onBytes(id, data);
                }

                @Override
                public void onDeviceDisconnected(String address) {
                    if(ApiConfig.debugLog)Log.e(ApiConfig.waveformName,"OmassApi.UsbDetach() start: ");
                    dialog.refreshList();

                    if(ApiConfig.debugLog)Log.e(ApiConfig.waveformName,"OmassApi.UsbDetach() Exception: UpdateDeviceList done");
                    // An address that fails to parse yields -1, which is still passed to nameOf
                    // and both listeners.
                    int id = idOf(address);
                    if(ApiConfig.debugLog)Log.e(ApiConfig.waveformName,"OmassApi.UsbDetach() Exception: GetDeviceIdByAddress done");

                    // Both listeners receive the device's model name; an exception from nameOf or
                    // a listener is logged here and goes no further.
                    try {
                        usbListener.onText(id, nameOf(id));
                        if(ApiConfig.debugLog)Log.e(ApiConfig.waveformName,"OmassApi.UsbDetach() Exception: ohaIntf.detached done");

                        listener.onText(id, nameOf(id));
                        if(ApiConfig.debugLog)Log.e(ApiConfig.waveformName,"OmassApi.UsbDetach() Exception: ohaInterface.detached done");

                    } catch (Exception e) {
                        if(ApiConfig.debugLog)Log.e(ApiConfig.waveformName,"OmassApi.UsbDetach() Exception: '" + e.toString() + "'");

                        e.printStackTrace();
                    }
                }

                @Override
                public void onDeviceValueChanged(String address, String flags) {
                    listener.onNotify(idOf(address), flags);
                }

                @Override
                public void onLogMessage(String message) {
                }
            });
        }
    }

    /**
     * Does nothing when init skipped the controller; otherwise starts Bluetooth before showing the
     * device popup.
     */
    public void start() {
        if(   this.bluetoothApi==null)
            return;
        this.bluetoothApi.startBluetooth();
        showDialog();
    }
    /**
     * Rescans only when ApiConfig.isPaused is false and the controller exists.
     */
    public void resume() {
        if(!   ApiConfig.isPaused&&this.bluetoothApi!=null)
            this.bluetoothApi.startLeScan();
    }
    /**
     * Releases cmdSemaphore first so a writeCommand caller blocked on acquire can return, then
     * stops the executor and the controller's scans. Only the semaphore of the most recent
     * writeCommand is reachable here.
     */
    public void release() {
        if(   this.bluetoothApi!=null)
        {
            if(cmdSemaphore!=null) {
                cmdSemaphore.release();
                if(ApiConfig.debugLog)Log.i(ApiConfig.waveformName,"Bluetooth :btSemaphore.release(); BlueToothApi:stop()");
            }
            executor.shutdown();
            bluetoothApi.stopBatteryScan();
            bluetoothApi.onBluetoothStop();
        }
    }
    /**
     * Holds the semaphore of the latest writeCommand call so release can wake its waiting caller.
     */
    Semaphore cmdSemaphore = new Semaphore(0);

    /**
     * Receives the start, stop and disconnect notices from runUrl and init; every method is empty.
     */
    private UsbEventListener usbListener = new UsbEventListener() {
        @Override
        public void onText(int deviceID, String message) {

        }

        @Override
        public void onBytes(int deviceID, byte[] response) {

        }

        @Override
        public void onUsbData(UsbDevice deviceName, UsbInterface id, UsbEndpoint epddress, byte[] response) {

        }

        @Override
        public void onPair(String key, String value) {

        }
        @Override
        public void onFlag(boolean on) {}
        @Override
        public void onError(int eventCode,String message){}

        @Override
        public void onNotify(int eventCode,String dst) {}
    };

    /**
     * Result of the last setFeature, written by writeCommand's worker thread and returned by
     * writeCommand.
     */
    int response = 0;
}
