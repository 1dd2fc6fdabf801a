/*
 * Connects the Home activity to the device layer. It builds the OhaCtrl page provider and
 * registers callbacks for USB output, web commands, device plug-in and plug-out, and page loading.
 * It also holds the connection, lock and run state that those callbacks and the UI share. A run
 * goes from onClickStart to startRun to startService, which binds a polling service whose
 * StatusListener drives refreshProTimer through omassListener; startRun while a run is active,
 * stopRun and finishRun end it through stopAll and store it in tabMap through saveRecord.
 * isLoading marks a USB connection, isRefreshing a Bluetooth one, runState.enabled an active run
 * and isLocked a device-side lock, and UI work is posted to mainHandler.
 */
package com.syvimex.home;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.syvimex.OHA.BaseTask;
import com.syvimex.OHA.ItemInfo;
import com.syvimex.OHA.OhaCtrl;
import com.syvimex.OHA.PageInfo;
import com.syvimex.OHA.UrlDownloader;
import com.syvimex.OHA.WebCtrl.ResourceCallback;
import com.syvimex.OHA.logging.Logger;
import com.syvimex.OHA.utility.AlertHelper;
import com.syvimex.OHA.utility.DialogHelper;
import com.syvimex.oha_api.API.ApiCallback;
import com.syvimex.oha_api.API.ApiConfig;
import com.syvimex.oha_api.API.CommandInfo;
import com.syvimex.oha_api.API.ListListener;
import com.syvimex.oha_api.API.PollingService;
import com.syvimex.oha_api.API.StatusListener;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.oMass.OmassCtrl;
import com.syvimex.oha_api.oMass.OperationCallback;
import com.syvimex.oha_api.oMass.UsbMassCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class HomeManager extends DataMainList {
    /**
     * Timer hook run by pollingCallback.onConnect on each status tick; startRun installs one that
     * calls refreshProTimer, so ticks reach the Pro fragment only after a start.
     */
    private OperationCallback omassListener;

    /**
     * Static caches of device details shared across instances: backupDeviceState fills all three
     * from omassCtrl, and checkDeviceType refreshes cachedVersion on a USB plug-in.
     */
    public static String cachedVersion = "N/A";
    public static String cachedDevName = "";
    public static String cachedDevMode = "";

    /**
     * Taken from pageProvider's API in initOhaCtrl; it stays null until then, so the setters and
     * stop paths that call it directly need initOhaCtrl to have run.
     */
    OmassCtrl omassCtrl = null;
    /**
     * Timestamp pattern for reportFileName, giving 14 digits from year to second with no
     * separators.
     */
    final SimpleDateFormat fileNameFor = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Lines in "cmd=param" form, collected by appendLog only while the provider reports no device.
     */
    ArrayList<String> logLines = new ArrayList<>();
    /**
     * Created once by attachContext; every UI update in this class checks it for null except
     * saveRecord, which reads its elapsed fields directly.
     */
    fraHome_Pro trackFragment = null;

    /**
     * Binder of the ProView plugin service, set in onServiceConnected when startService runs with
     * useProView; it receives pollingCallback as its listener.
     */
    ProViewPluginService.PluginBinder triggerBinder;
    /**
     * Binder of PollingService, set when startService runs without useProView and without a USB
     * connection.
     */
    PollingService.LocalBinder pollingBinder;

    /**
     * Report header built on a background thread by appendLog; while it is still empty, each
     * appendLog call starts that build again.
     */
    String reportBody = "";

    /**
     * Static, so one run flag is shared by every HomeManager; enabled marks an active run and
     * paused is set by pauseService and cleared by resumeService.
     */
    public static PageFlags runState = new PageFlags();

    /**
     * Requires a Home activity as context, because it is cast to Home here and throughout. The
     * static run flag is cleared first so that a run left by an earlier instance does not carry
     * over. initManagers comes last because its stores need context.
     */
    HomeManager(Context c) {
        context = c;
        mainHandler = new Handler(Looper.getMainLooper());
        runState.enabled = false;
        isUhomassPage = AppPreferences.forGmp;

        pageStorage = new UrlDownloader(c);

        // Location seeds for usage records come from the stored preferences, so records written
        // before any location update carry the last saved coordinates.
        idCounter.latitude = AppPreferences.lat;
        idCounter.longitude = AppPreferences.lon;

        home = (Home) context;
        initManagers();
    }

    // Called on every timer tick while running.
    private void refreshProTimer() {
        // Ticks are dropped while the device holds a lock or while the Pro tab is hidden through
        // setProTabVisible, so the fragment clock only advances when it can be seen and changed.
        if ((trackFragment != null) && (isLocked == false)) {
            if (fraHome_Pro.displayState.visible) {
                trackFragment.tick();
            }
        }
    }

    /**
     * Stores the page's title, subtitle and three icons as the current page and asks Home to
     * refresh the old page. Home receives only the page id and the last flag, to which onToggle
     * passes its created argument; isInitialized is not read here.
     */
    private void updatePage(int nPageIndex, String title, String subTitle, Drawable UrlIcon, Drawable currentIcon, Drawable initialIcon, boolean isInitialized, boolean bForce) {
        this.title = title;
        subtitle = subTitle;
        defaultIcon = UrlIcon;
        activeTabIcon = currentIcon;
        inactiveTabIcon = initialIcon;
        defaultPageId = nPageIndex;
        ((Home) context).updateOldPage(nPageIndex, bForce);
    }

    /**
     * Stores the selected page's display data and, when the screen is on, has Home add the web
     * page with the same values. With the screen off, only isTabVisible is raised, so the tab is
     * shown once Home next rebuilds.
     */
    private void updatePageInfo(int nPageIndex, String _modelName, String _pageName, String title, String subTitle, Drawable imgUrlIcon, Drawable imgCurrentIcon, Drawable initialIcon, boolean isInitialized) {
        this.title = title;
        subtitle = subTitle;
        defaultIcon = imgUrlIcon;
        activeTabIcon = imgCurrentIcon;
        inactiveTabIcon = initialIcon;
        modelName = _modelName;
        pageName = _pageName;
        this.isInitialized = isInitialized;

        if (((Home) context).isScreenOn2() == true) {
            ((Home) context).addNewWebPage(nPageIndex, _modelName, _pageName, title, subTitle, imgUrlIcon, imgCurrentIcon, initialIcon, isInitialized);
        } else {
            isTabVisible = true;
        }
    }

    /**
     * Marks a new connection for one transport. Bluetooth sets isRefreshing and device type 0. USB
     * sets isLoading and, if a run is active with a bound service, unbinds it and clears the run
     * flag. A Pro-panel run (type 0, mode 0) also resets the fragment's power display and moves to
     * mode 2, so the reset happens once. Any exception is printed and dropped.
     */
    private void applyConnection(boolean mode_bt) {

        try {
            if (mode_bt == true) {
                isRefreshing = true;
                defaultType = 0;
            } else {
                isLoading = true;

                if (runState.enabled == true) {
                    if (serviceConnection != null) {
                        runState.enabled = false;
                        context.unbindService(serviceConnection);
                        serviceConnection = null;

                        if ((defaultType == 0) && (defaultMode == 0)) {
                            if (trackFragment != null) {
                                trackFragment.resetPowerState(isLoading);
                            }

                            defaultMode = 2;
                        }
                    }
                }
            }

            // A title starting with oMass, or exactly "&oMass", gets its fragment refreshed; other
            // titles starting with "&oMass" do not match this test.
            if ((  (defaultTitle.indexOf("oMass") == 0)
                || (defaultTitle.equals("&oMass")) ) && (trackFragment != null)) {
                trackFragment.refreshAfterRun(oMassFlag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Syncs the Pro fragment's buttons with the shared run flag; the transport argument does not
     * change the result.
     */
    private void notifyProRunState(boolean isUSBDevice) {
        if (trackFragment != null) {
            trackFragment.resetButtons(runState.enabled);
        }
    }

    /**
     * Ends a connection. An active run is stopped first, with force, while isLoading is still set,
     * so that stopAll still sends stopOutput to a USB device before the flag is cleared.
     */
    private void releaseConnection(boolean bt_mode) {
        if (runState.enabled == true) {
            stopRunning(true);
        }

        if (bt_mode == true) {
            isRefreshing = false;
        } else {
            isLoading = false;
        }

        notifyProRunState(bt_mode);
    }

    /**
     * Looks up the device in the provider's list by model and two identifying strings and maps the
     * list position to a page id. It returns -1 when the device is not listed. The sub-device
     * handlers pass the device name and address as the second and third values.
     */
    public int findPageIdByDevice(String _modelName, String _subTitle, String _softUrl) {
        int nPageIdex = pageProvider.isDeviceExist(_modelName, _subTitle, _softUrl);
        return (nPageIdex != -1) ? pageProvider.getPageIdByList(nPageIdex) : (-1);
    }

    /**
     * Each of these getters reads one field of the page with this id from pageProvider.
     */
    protected String getModelName(int nPageId) {
        return pageProvider.getModelName(nPageId);
    }

    protected String getConfigUrl(int nPageId) {
        return pageProvider.getConfigUrl(nPageId);
    }

    protected String getUiConfigUrl(int nPageId) {
        return pageProvider.getUiConfigUrl(nPageId);
    }

    protected String getSoftwareUrl(int nPageId) {
        return pageProvider.getSoftwareUrl(nPageId);
    }

    protected String getLongUrl(int nPageId) {
        return pageProvider.getLongUrl(nPageId);
    }

    /**
     * Runs a URL command on a device and returns the provider's reply. handleOmassCmd sees the
     * command first, so title, lock and unlock commands also update this manager's state. Then the
     * command is logged as J_CMD and refused with "Fail" while Home reports a battery alarm.
     * Otherwise it runs on page -1. An exception becomes "Fail" with a J_EX log, and the reply is
     * always logged as J_RE.
     */
    public String runUrlCommand(int dev, int index, String cmd) {
        String data = "Fail";
        String result = handleOmassCmd(index, cmd);

        if(result == null) {
            return null;
        }

        // Logged before the battery check, so commands refused for the battery still appear in the
        // device log.
        sendCommandTo("J_CMD", cmd, true, false);

        if (((Home)context).checkBatteryAlarm() == true) {
            return "Fail";
        }

        try {
            // The index argument is used only by handleOmassCmd; the provider call always gets
            // page -1 and the given device.
            data = pageProvider.runUrlCmd(-1, dev, cmd);
        } catch (Exception e) {
            e.printStackTrace();
            sendCommand("J_EX", e.toString(), false);
            data = "Fail";
        } finally {
            // In finally so that the J_RE record carries either the reply or "Fail" on every path
            // past the battery check.
            sendCommandTo("J_RE", data, false, false);
        }

        return data;
    }

    /**
     * pageStore must be open before loadDeviceDb, which inserts into it. The allowance is seeded with
     * 4800 only when the record store is empty.
     */
    void initManagers() {
        pageStore = new PageUpdateDao(context);
        pageStore.open();
        loadDeviceDb();
        // The usage store opens only after the migration, and stays open until destroyAll closes
        // it; saveRecord and startRun read it without checking.
        tabMap = new UserBehaviorDao(context);
        tabMap.open();

        if (useTimeLimit) {
            if (tabMap.isEmpty()) {
                tabMap.insertRemainTimes(4800L);
            }
            // countDown is reloaded from the store here and again at each startRun, so the value
            // in memory follows the stored allowance.
            countDown = tabMap.getRemainTimes();
        }
    }

    /**
     * Forwards two time values to the Pro fragment for type 0 devices, then clears recordLine so
     * the next startService stamps a fresh start time as the record key.
     */
    public void updateRunTime(int value1, int value2) {
        if ((defaultType == 0) && (trackFragment != null)) {
            trackFragment.setTime(value1, value2);
        }
        recordLine = "";
    }

    /**
     * Sets the subtitle in the provider, persists it under the current device title and page
     * index, then redraws the titles.
     */
    public void setSubtitle(int nPageIdex, String subTitle) {
        pageProvider.setSubtitle(nPageIdex, subTitle);
        AppPreferences.setPageSubTitle(defaultTitle, nPageIdex, subTitle);
        refreshTitles();
    }

    /**
     * Same storage as setSubtitle for both strings, but without refreshTitles, so the caller must
     * trigger the redraw.
     */
    public void setTitleAndSubtitle(int nPageIdex, String title, String subTitle) {
        pageProvider.setTitle(nPageIdex, title);
        pageProvider.setSubtitle(nPageIdex, subTitle);
        AppPreferences.setPageTitle(defaultTitle, nPageIdex, title);
        AppPreferences.setPageSubTitle(defaultTitle, nPageIdex, subTitle);
    }

    /**
     * Pass-through to the provider's device log; sendCommandTo reaches it with OmassDeviceId and
     * force false.
     */
    public void recordDeviceInfo(int nPageIndex, String logType, String logString, boolean sendBtInfo, boolean report, boolean force) {
        pageProvider.RecordDevInfo(nPageIndex, logType, logString, sendBtInfo, report, force);
    }

    /**
     * The device lock and Home's page lock always run on a new background thread. isLocked and the UI update change only
     * when nPageIndex is not -1, so callers that pass -1 (stop, terminate, start, unplug) update
     * the page lock but leave isLocked as it was.
     */
    void updateLockState(int nPageIndex, boolean lock, int deviceId) {
        // The thread is started before isLocked changes, so the device-side lock runs whether or
        // not the page index allows a UI update.
        new Thread(new DeviceLockTask(this, nPageIndex, lock, deviceId)).start();

        if (nPageIndex != -1) {
            isLocked = lock;

            if (AppConfig.showTips) {
                Log.d("TENS_HomeOhaDeviceCtrl", String.format(lock ? "UpdateStatus :_devId( %d )lock" : "UpdateStatus :_devId( %d ) unlock", deviceId));
            }

            // Only a warning: the UI work below is posted to mainHandler from any thread.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                Logger.warn("runUpdateLock. at main thread!!");
            }

            // The posted task reads isLocked, isLoading and isRefreshing when it runs, not when it
            // was posted, so a later lock change before it runs decides the branch.
            mainHandler.post(new BaseTask(lock) {
                @Override
                public void run() {
                    // Stopped branch when no transport is connected or the device is unlocked. Run
                    // branch only when connected and locked. For example, isLoading true with
                    // isLocked true starts the run state, acquires the wake lock, moves to mode 2
                    // and disables the oMass buttons.
                    if ((!isLoading && !isRefreshing) || !isLocked) {
                        runState.enabled = false;
                        Home.releaseWakeLock();

                        // A connected device that just unlocked gets its oMass fragment refreshed;
                        // with no connection there is nothing to refresh.
                        if (isLoading || isRefreshing) {
                            if ((defaultTitle.equals("oMass")) && (trackFragment != null)) {
                                trackFragment.refreshAfterRun(oMassFlag);
                            }

                            if ((defaultTitle.equals("&oMass")) && (trackFragment != null)) {
                                trackFragment.refreshAfterRun(oMassFlag);
                            }
                        }
                    } else {
                        runState.enabled = true;
                        defaultMode = 2;
                        ((Home) context).acquireWakeLock();

                        if ((defaultTitle.equals("oMass")) && (trackFragment != null)) {
                            trackFragment.resetButtons(false);
                        }

                        if ((defaultTitle.equals("&oMass")) && (trackFragment != null)) {
                            trackFragment.resetButtons(false);
                        }
                    }

                    // The fragment's running flag mirrors isLocked after either branch.
                    if (trackFragment != null) {
                        trackFragment.isRunning = isLocked;
                    }
                }
            });
        }
    }

    /**
     * Builds pageProvider, takes the oMass control from its API, registers the USB output callback
     * and then the web and app interfaces. The provider must exist before its interfaces are set,
     * and the listeners are registered before releaseUsb so that events it causes are delivered.
     */
    protected void initOhaCtrl() {
        try {
            pageProvider = new OhaCtrl(context);
        } catch (Exception localException) {
            localException.printStackTrace();
            Log.d("TENS_HomeOhaDeviceCtrl", "hello HOME :pageProvider: init fail");
        }

        omassCtrl = pageProvider.getOhaApi().getOmassCtrl();
        // USB output callbacks. A state change tears the connection down completely:
        // releaseConnection(false) stops any run and clears isLoading, Home terminates, and lock
        // and run flags are cleared.
        omassCtrl.addOutputListener(new UsbMassCallback() {
            @Override
            public void onStateChanged(int e) {
                releaseConnection(false);
                ((Home) context).terminateHome();
                isLocked = false;
                runState.enabled = false;
            }

            @Override
            public void onDeviceAttached(UsbDevice paramUsbDevice) {

            }

            @Override
            public void onTransfer(UsbDevice usbDevice, UsbInterface usbInterface, UsbEndpoint usbEndpoint, byte[] in) {

            }

            // A device error lets Home restore its USB state and then shows the low-power dialog.
            @Override
            public void onDeviceError(UsbDevice paramUsbDevice, String paramString) {
                ((Home) context).resumeUsbState();
                ((Home) context).showLowPowerDialog();
            }

            // The ready flag is passed to Home as its resumed state.
            @Override
            public void onReadyChanged(boolean paramBoolean) {
                ((Home) context).setActivityResumed(paramBoolean);
            }

            // Certification error: logged as F_EX with the device id and message, then the USB
            // flag and run flag are cleared. Bound services and the wake lock are left for the
            // other stop paths.
            @Override
            public void onDeviceEvent(UsbDevice usbDevice, String errmsg) {
                String errStr = String.format("UsbCertificationError(%d,%s)", usbDevice.getDeviceId(), errmsg);
                sendCommand("F_EX", errStr, true);
                isLoading = false;

                ((Home) context).showUsbError();
                runState.enabled = false;
            }
        });

        omassCtrl.releaseUsb();

        pageProvider.setOhaWebViewInterface(new ResourceCallback() {
            // Latest arguments handed to the threads started below; each call overwrites them
            // before its thread reads them.
            boolean _lock;
            int _nPageIndex;
            int _devId;

            // Progress locks the page on a background thread, with the last setPageLock flag
            // false; isLocked is not touched here.
            @Override
            public void onProgress(int N_PageIndex, int devId) {
                _nPageIndex = N_PageIndex;
                _devId = devId;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ((Home) context).setPageLock(_nPageIndex, true, _devId, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public void onResources(int nPageId, String cmdAndtype, String[] nSessionId) throws Exception {
                ((Home) context).runJavaCmd2(nPageId, cmdAndtype, nSessionId);
                if( cmdAndtype.compareTo("OHA_DevOff") == 0  ){
                    resetState();
                }
                if( cmdAndtype.compareTo("OHA_DevReady") == 0  ){
                    sendCommand("J_CMD",cmdAndtype, true);
                }
            }

            // Device-side lock change. The page lock is set on a background thread with the last
            // flag true, and isLocked changes at once. Only the USB flag counts here: a lock while
            // isLoading marks the run active, acquires the wake lock and disables the oMass
            // buttons. Any other case, including a Bluetooth lock, takes the stopped branch.
            @Override
            public void onStateChanged(int N_PageIndex, boolean lock, int devId) {
                _nPageIndex = N_PageIndex;
                _lock = lock;
                _devId = devId;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ((Home) context).setPageLock(_nPageIndex, _lock, _devId, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                isLocked = lock;

                if (AppConfig.showTips) {
                    Log.d("TENS_HomeOhaDeviceCtrl", String.format(lock ? "UpdateStatus :_devId( %d )lock" : "UpdateStatus :_devId( %d ) unlock", devId));
                }

                if ((isLoading == true) && (lock == true)) {
                    runState.enabled = true;
                    defaultMode = 2;
                    ((Home) context).acquireWakeLock();

                    if ((defaultTitle.equals("oMass")) && (trackFragment != null)) {
                        trackFragment.resetButtons(false);
                    }

                    if ((defaultTitle.equals("&oMass")) && (trackFragment != null)) {
                        trackFragment.resetButtons(false);
                    }
                } else {
                    runState.enabled = false;
                    Home.releaseWakeLock();

                    if ((defaultTitle.equals("oMass")) && (trackFragment != null)) {
                        trackFragment.refreshAfterRun(oMassFlag);
                    }

                    if ((defaultTitle.equals("&oMass")) && (trackFragment != null)) {
                        trackFragment.refreshAfterRun(oMassFlag);
                    }
                }

                // The fragment's running flag takes the lock value directly, whichever branch ran.
                if (trackFragment != null)
                    trackFragment.isRunning = lock;
            }

            // Forwards each web command to javaCmdListener with the lock state and device title;
            // the listener has no null check, so setJavaCmdListener must be called before commands
            // arrive. Matching here uses contains, so any command text holding "OHA_DevOff" resets
            // the state.
            @Override
            public void onHeadersReceived(String cmdAndtype, String[] nSessionId) {
                if (AppConfig.showTips) {
                    Log.d("TENS_HomeOhaDeviceCtrl", "HOME :pageProvider: runJavaCmd(" + cmdAndtype + ")");
                }

                javaCmdListener.onJavaCommand(isLocked, defaultTitle, cmdAndtype, nSessionId);

                if (cmdAndtype.contains("OHA_DevOff") == true) {
                    resetState();
                }

                if (cmdAndtype.contains("OHA_DevReady") == true) {
                    sendCommand("J_CMD", cmdAndtype, true);
                }
            }
        });

        // App events from the provider, chosen by event code; codes without a case are ignored.
        pageProvider.setOhaAppIntf(new ListListener() {
            @Override
            public void onList(final int nEventAndValue, String[] dataString) {
                if (AppConfig.showTips) {
                    // The tip log needs more than two entries, although the cases below need only
                    // two.
                    if (dataString != null && dataString.length > 2) {
                        Log.i("TENS", "sendAppEvent (" + dataString[1] + ")");
                    }
                }

                switch (nEventAndValue) {
                    // Code 1 plays the device sound only while a transport is connected.
                    case 1:
                        if ((isLoading == true) || (isRefreshing == true)) {
                            Log.i("TENS", "sendAppEvent OhaAppInterface.EventSound begin");
                            ((Home) context).deviceHelper.play();
                            Log.i("TENS", "sendAppEvent OhaAppInterface.EventSound end ");
                        }
                        break;
                    case 3:
                        ((Home) context).refreshHomeTitle(false);
                        break;
                    case 4:
                        ((Home) context).setInfoFlags(true, false);
                        break;
                    // Code 5 sets the volume from the second entry. Missing data returns, and a
                    // non-number is printed and dropped. The change is posted so the helper runs
                    // on the main thread.
                    case 5:
                        if (dataString == null) {
                            return;
                        }
                        if (dataString.length < 2) {
                            return;
                        }
                        if (AppConfig.showTips) {
                            Log.i("TENS", "sendAppEvent EventLoudness(" + dataString[1] + ")");
                        }
                        try {
                            final int nVolume = Integer.parseInt(dataString[1]);
                            mainHandler.post(new BaseTask(nVolume) {
                                @Override
                                public void run() {
                                    ((Home) context).deviceHelper.setVolumePercent(type);
                                }
                            });
                        } catch (Exception localException) {
                            localException.printStackTrace();
                        }
                        break;
                    // Code 6 sets the brightness level directly on the calling thread; a
                    // non-number is printed and dropped.
                    case 6:
                        if (dataString == null) {
                            return;
                        }
                        if (dataString.length < 2) {
                            return;
                        }
                        if (AppConfig.showTips) {
                            Log.i("TENS", "sendAppEvent EventLightness(" + dataString[1] + ")");
                        }
                        try {
                            final int nLightNess = Integer.parseInt(dataString[1]);
                            ((Home) context).brightnessController.setLevel(nLightNess);
                        } catch (Exception localException) {
                            localException.printStackTrace();
                        }
                        break;
                    // Code 7 picks the end sound: "&" turns it off. Any other name turns it on, is
                    // stored, and playback is updated on the main thread.
                    case 7:
                        if (dataString == null) {
                            return;
                        }
                        if (dataString.length < 2) {
                            return;
                        }
                        if (AppConfig.showTips) {
                            Log.i("TENS", "sendAppEvent EventSetAudioFile(" + dataString[1] + ")");
                        }
                        final String audioName = dataString[1];
                        if (audioName.equals("&") == true) {
                            AppPreferences.setEnableEndSound(false);
                        } else {
                            AppPreferences.setEnableEndSound(true);
                            AppPreferences.setSoundName(audioName);
                            mainHandler.post(new BaseTask(false) {
                                @Override
                                public void run() {
                                    ((Home) context).deviceHelper.updatePlayback(forced);
                                }
                            });
                        }
                        break;
                    // Code 8 parses the value only for the tip log; a non-number throws out of
                    // onList, since this case has no try.
                    case 8:
                        if (dataString == null) {
                            return;
                        }
                        if (dataString.length < 2) {
                            return;
                        }
                        final float fAlpha = Float.parseFloat(dataString[1]);
                        if (AppConfig.showTips) {
                            Log.i("TENS", "sendAppEvent EventSetAlpha(" + dataString[1] + ")");
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Registers the device plug callbacks and the page-load interface on pageProvider, which
     * initOhaCtrl assigns.
     */
    void initPlugListener() {
        pageProvider.setOhaPlugListener(new ApiCallback() {
            @Override
            public void onResult(int devId, String _modelName, String _configUrl, String _softUrl) {
                if (AppConfig.showTips) {
                    Log.d("TENS_HomeOhaDeviceCtrl", "HomeManager :pageProvider: onDevPlugIn start :" + _modelName + ":" + _configUrl + ":" + _softUrl);
                }

                if ((_softUrl.indexOf("http") == -1) && (_softUrl.indexOf("api://") == -1)) {
                    sendCommand("A_EX", "HomeManager.onDevPlugIn url format fail=" + defaultTitle + "," + configUrl + "," + softwareUrl, true);
                    _softUrl = "api://bg/DM.html";
                }

                // Set before the first log, so sendCommand tags the plug-in records with the new
                // device id.
                OmassDeviceId = devId;

                if (AppConfig.showTips) {
                    Log.d("TENS_HomeOhaDeviceCtrl", "modename :" + _modelName);
                    Log.d("TENS_HomeOhaDeviceCtrl", "OmassDeviceId :" + OmassDeviceId);
                }

                String logStr = "onDevPlugIn(" + OmassDeviceId + "," + _modelName + ")";
                sendCommand("F_EVEN", logStr, true);

                Logger.info("HomeManager.pageProvider.setOhaPlugListener.onDevPlugIn start");
                if ((AppConfig.proxyEnabled == true) && (AppConfig.sessionValid == true)) {
                    // In proxy mode with a valid session, the plugged device's own model name is
                    // replaced by the configured app name before any URL is built.
                    _modelName = AppConfig.appName;

                    if (_modelName.replace("&", "").equals(AppConfig.appName.replace("&", "")) == false) {
                        return;
                    }

                    // Both URLs start from the configured app URL; the branches below decide how
                    // each is completed.
                    String rawConfigUrl = AppConfig.appUrl;
                    String rawDefaultUrl = AppConfig.appUrl;

                    // For an "&" model, the config URL is built under the API path from the model
                    // name without its "&". With retryEnabled, only the part before ":" is used.
                    // For example, "&Foo:2" gives "Foo" with retry and "Foo:2" without it.
                    // envFolderEnabled adds envName and "/" before "Config.html".
                    if (_modelName.startsWith("&")) {
                        String testPath;
                        if ((com.syvimex.oha_api.API.AppConfig.omassEnabled == true) && _modelName.contains("oMass")) {
                            testPath = "http://www.vendor.example/OHA/OHA_API/oMass" + File.separator;
                        } else {
                            testPath = "http://www.vendor.example/OHA/OHA_API" + File.separator + _modelName.substring(1) + File.separator;

                            if (com.syvimex.oha_api.API.AppConfig.retryEnabled == true) {
                                String[] apiNameSlice = _modelName.split(":");
                                testPath = "http://www.vendor.example/OHA/OHA_API" + File.separator + apiNameSlice[0].substring(1) + File.separator;
                            }
                        }

                        _configUrl = ((com.syvimex.oha_api.API.AppConfig.envFolderEnabled == true) ? (testPath + com.syvimex.oha_api.API.AppConfig.envName + "/") : testPath) + "Config.html";
                        _softUrl = rawDefaultUrl;
                    } else if (rawDefaultUrl.indexOf("default.html") == -1) {
                        if ((rawConfigUrl.lastIndexOf("/") + 1) == rawConfigUrl.length()) {
                            rawConfigUrl += "Config.html";
                        } else {
                            rawConfigUrl += "/Config.html";
                        }
                        _configUrl = rawConfigUrl;

                        if ((rawDefaultUrl.lastIndexOf("/") + 1) == rawDefaultUrl.length()) {
                            rawDefaultUrl += "default.html";
                        } else {
                            rawDefaultUrl += "/default.html";
                        }
                        _softUrl = rawDefaultUrl;
                    }
                }

                // The resolved values become the current device: lastVersion receives the config
                // URL and versionInfo the software URL, matching the fields as named here.
                defaultTitle = _modelName;
                softwareUrl = _softUrl;

                pluginDevId = devId;
                focusedPageId = devId;
                configUrl = _configUrl;
                lastVersion = _configUrl;
                versionInfo = _softUrl;

                // With pageStatus enabled, the plug-in is only reported to Home's page, which
                // skips the type check, page switching and loadPageByPlugIn.
                if (pageStatus.enabled) {
                    ((Home) context).sendToPage(pageStatus.pageId, true, softwareUrl, defaultTitle, devId);
                    return;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // isLoading is raised for USB before checkDeviceType, so applyConnection
                        // and refreshStatus see the connection.
                        boolean bt_mode = pageProvider.bIsBdDevice(pluginDevId);
                        if (bt_mode == false) {
                            isLoading = true;
                        }

                        checkDeviceType(bt_mode);

                        ((Home) context).onDevConnected(bt_mode, softwareUrl);

                        // A software URL under the portal prefix marks the page for that portal
                        // and persists the choice. An oMass title with any other URL clears it,
                        // and other titles keep the stored value.
                        if (softwareUrl.indexOf("http://www.portal.example/") == 0) {
                            isUhomassPage = true;
                            AppPreferences.setForGmp(true);
                        } else if ((defaultTitle.equals("oMass") == true) && (softwareUrl.indexOf("http://www.portal.example/") != 0)) {
                            isUhomassPage = false;
                            AppPreferences.setForGmp(false);
                        }

                        // An oMassOld device whose URL starts with "NA", or an oMassPro device,
                        // turns on the Pro feature. The pages are rebuilt, page 0 is shown and the
                        // USB connection path is applied again.
                        if (((defaultTitle.equals("oMassOld") == true) && (softwareUrl.indexOf("NA") == 0)) || (defaultTitle.equals("oMassPro"))) {
                            AppPreferences.setHaveOmassPro(true);

                            reload();
                            ((Home) context).switchToPage(0, false);
                            applyConnection(false);
                        }

                        Logger.info("HomeManager.pageProvider.setOhaPlugListener.onDevPlugIn cp1");
                        pluginReady = true;
                        boolean bIsHavePage;
                        // Auto-switching runs only with the screen on; an exception counts as no
                        // page found.
                        if (((Home) context).isScreenOn2() == true) {
                            if (AppConfig.showTips) {
                                Log.i("TENS_HomeOhaDeviceCtrl", "HomeManager :pageProvider: onDevPlugIn start AutoSwitchPluginPage start:" + softwareUrl);
                            }

                            if (AppConfig.showTips) {
                                sendCommand("A_Debug", "HomeManager.AutoSwitchPluginPage=" +
                                        defaultTitle + "," +
                                        configUrl + "," +
                                        softwareUrl, true);
                            }

                            try {
                                bIsHavePage = ((Home) context).autoSwitchPluginPage(true, defaultTitle, configUrl, softwareUrl);
                            } catch (Exception localException) {
                                localException.printStackTrace();
                                if (AppConfig.showTips) {
                                    Log.e("TENS_HomeOhaDeviceCtrl", "HomeManager :pageProvider: onDevPlugIn start AutoSwitchPluginPage Exception:" + localException.toString());
                                }
                                bIsHavePage = false;
                            }

                            if (AppConfig.showTips) {
                                String logStr = bIsHavePage ? "HomeManager.AutoSwitchPluginPage=bIsHavePage = true" : "HomeManager.AutoSwitchPluginPage=bIsHavePage = false";
                                sendCommand("A_Debug", logStr, true);
                            }

                            if (AppConfig.showTips) {
                                Log.i("TENS_HomeOhaDeviceCtrl", "HomeManager :pageProvider: onDevPlugIn start AutoSwitchPluginPage done:");
                            }
                        } else {
                            bIsHavePage = false;
                        }

                        // A recorded oMass page named Official enables the Pro feature once; the
                        // haveOmassPro check keeps later plug-ins from reloading again.
                        if (RecordPageId != -1) {
                            if (bIsHavePage == true) {
                                pageName = pageProvider.getPageName(RecordPageId);

                                if (((defaultTitle.equals("oMass") == true) || (defaultTitle.equals("&oMass") == true)) &&
                                        (pageName.equals("Official") == true) &&
                                        (AppPreferences.haveOmassPro == false)) {
                                    AppPreferences.setHaveOmassPro(true);
                                    reload();
                                    ((Home) context).switchToPage(0, false);
                                }
                            }
                        }

                        // When no page was found and the network is down, a check runs 5 seconds
                        // later. If USB is still connected, the network is still down, a page for
                        // the device exists and the model does not start with "&", a dialog offers
                        // the system settings.
                        if ((AppPreferences.initialTermsAgreed == true) && (bIsHavePage == false)
                                && (((Home) context).isScreenOn2() == true)
                                && (pageProvider.checkNetwork() == false)) {
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isLoading == true) {
                                        if (pageProvider.checkNetwork() == false) {
                                            // Uses the current fields at the time of the delayed
                                            // check, not the values captured at plug-in.
                                            int nPageIdex = findPageId(defaultTitle, softwareUrl, configUrl);

                                            if ((nPageIdex != -1) &&
                                                    (defaultTitle.startsWith("&") == false)) {
                                                AlertDialog dialog = new AlertDialog.Builder(context)
                                                        .setCancelable(true)
                                                        .setIcon(com.dallafen.alpha.R.drawable.error)
                                                        .setTitle(context.getString(com.dallafen.alpha.R.string.NetworkFailMsg))
                                                        .setMessage(context.getString(com.dallafen.alpha.R.string.NetworkFailMsg2))
                                                        .setPositiveButton(context.getString(com.dallafen.alpha.R.string.OK),
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int whichButton) {
                                                                        ((Home) context)
                                                                                .startActivityForResult(
                                                                                        new Intent(
                                                                                                "android.settings.SETTINGS"),
                                                                                        0);

                                                                    }
                                                                })
                                                        .setNegativeButton(
                                                                context.getString(com.dallafen.alpha.R.string.Cancel),
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog,
                                                                                        int whichButton) {
                                                                    }
                                                                }).create();
                                                dialog.show();
                                            }
                                        }
                                    }
                                }
                            }, 5000L);
                        }
                    }
                });
                // The device's page loads with the URLs as taken above.
                try {
                    loadPageByPlugIn(_modelName, _configUrl, _softUrl);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Logger.info("HomeManager.pageProvider.setOhaPlugListener.onDevPlugIn end");

                if (pluginConnection != null) {
                }
            }

            @Override
            public void onResult(int nPageIndex) {
                if (AppConfig.showTips) {
                    Log.d("TENS_HomeOhaDeviceCtrl", "HomeManager :pageProvider: onDevPlugOut ");
                }

                try {
                    ((Home) context).brightnessController.setLevel(-2);
                } catch (Exception localException) {
                    localException.printStackTrace();
                }

                // With page index -1 only the page lock changes, which is why isLocked is cleared
                // separately below.
                updateLockState(-1, false, nPageIndex);

                pluginReady = false;

                // Read before any state is cleared, so they describe the device that just left.
                boolean bIsBdDevice = pageProvider.bIsBdDevice(nPageIndex);
                int HaveBdNumber = pageProvider.GetHaveBdDeviceSize();
                boolean bIsHaveDevice = pageProvider.GetIsHaveConnectBluetoothDev();
                versionInfo = "";

                Home.releaseWakeLock();
                // A Bluetooth unplug ends the connection only when the provider counts no
                // Bluetooth devices or none is connected; otherwise the remaining device keeps it.
                if ((bIsBdDevice == true) && ((HaveBdNumber == 0) || (bIsHaveDevice == false))) {
                    releaseConnection(true);
                }

                // The two flags read above are handed to showDevManager on the main thread.
                mainHandler.post(new BaseTask(bIsBdDevice, bIsHaveDevice) {
                    @Override
                    public void run() {
                        if (context == null) {
                            return;
                        }
                        try {
                            ((Home) context).showDevManager(forced, silent);
                        } catch (Exception localException) {
                            localException.printStackTrace();
                        }
                    }
                });

                isLocked = false;
                if (trackFragment != null) {
                    trackFragment.isRunning = false;
                }

                // With pageStatus enabled, Home's page is told with a "null" URL and device -1,
                // and the method returns before the unplug log and before OmassDeviceId is
                // cleared.
                if (pageStatus.enabled) {
                    ((Home) context).sendToPage(pageStatus.pageId, false, "null", "", -1);
                    return;
                }

                // Logged with force and report before OmassDeviceId is cleared, so the record
                // still names the device.
                String logStr = String.format("DevPlugOut(%d)", nPageIndex);
                recordDeviceInfo(nPageIndex, "F_EVEN", logStr, true, true, true);
                OmassDeviceId = -1;
            }

            @Override
            public void onResult(int nPageIndex, final String msg) {
                String logStr = String.format("DevCertificationError(%d)", nPageIndex);
                recordDeviceInfo(nPageIndex, "F_EX", logStr, true, true, true);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((Home) context).refreshHomeTitle(false);
                    }
                });
                AlertHelper.showErrorAlert(mainHandler, context, "", msg, context.getString(com.dallafen.alpha.R.string.OK));
                runState.enabled = false;
            }

            @Override
            public void onResult(int nPageIndex, boolean status) {
            }

            @Override
            public void onResult(String _modelName, String devName, String devAddr) throws Exception {
                if (AppConfig.showTips) {
                    Log.d("TENS_HomeOhaDeviceCtrl", "HomeManager :pageProvider: SubDevPlugIn _modelName" + _modelName);
                }

                if (runState.enabled == true) {
                    stopAll(true, true);
                }

                subDevicePlugOut(_modelName, devName, devAddr);

                try {
                    ((Home) context).brightnessController.setLevel(-2);
                } catch (Exception localException) {
                    localException.printStackTrace();
                }

            }

            @Override
            public void onResult(String _modelName, String devName, String devAddr, String subModelName, String subDevName, String subDevAddr) throws Exception {
                if (AppConfig.showTips) {
                    Log.d("TENS_HomeOhaDeviceCtrl", "HomeManager :pageProvider: SubDevPlugIn _subModelName" + subModelName);
                }

                while ((AppPreferences.initialTermsAgreed == false) && (DialogHelper.isTermsViewShowing() == true)) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                subDevicePlugIn(_modelName, devName, devAddr, subModelName, subDevName, subDevAddr);
            }
        });

        // Page-load interface: supplies stored versions for a device's page and reacts to page
        // selection, toggling, saved updates and loads.
        pageProvider.setOhaLoadIntf(new com.syvimex.OHA.ApiCallback() {
            @Override
            public PageInfo createSession(String _modelName, String _configUrl, String _softUrl) {
                int nPageIndex = pageProvider.isDeviceExist(_modelName, _softUrl, _configUrl);
                int nPageId = (nPageIndex != -1) ? pageProvider.getPageId(nPageIndex) : (-1);

                if (AppConfig.showTips) {
                    Log.i("TENS_HomeOhaDeviceCtrl", "GetUpdateHolder : _model:" + _modelName + ",_configUrl:" + _configUrl + ";_softUrl:" + _softUrl);
                }

                sendCommand("A_EVEN", "homemanager.GetUpdateHolder=GetUpdateHolder : _model:" + _modelName + ",_configUrl:" + _configUrl + ";_softUrl:" + _softUrl, true);

                final String nNewVer = SettingStore.apiUiIntegratedVersion;
                Cursor vData;

                if ((_modelName.startsWith("&")) && (nPageId != -1) && (pageProvider.getbIsShowApiView(nPageId) == true)) {
                    // With an integrated version set, a page whose version differs gets a record
                    // carrying that version and null titles; an equal version returns null, so
                    // nothing is updated.
                    if (nNewVer.length() > 0) {
                        if (nPageIndex == -1) {
                            sendCommand("A_EX", "homemanager.GetUpdateHolder=GetUpdateHolder : _nPageIndex=-1,", true);
                            return null;
                        } else {
                            final String nNewVer2 = SettingStore.apiUiIntegratedVersion;
                            final String nCurrentVer = pageProvider.getPageVersion(pageProvider.getPageId(nPageIndex));
                            if (AppConfig.showTips) {
                                Log.i("TENS_HomeOhaDeviceCtrl", "GetUpdateHolder : cur ver=" + nCurrentVer + " ,new ver=" + nNewVer2);
                            }

                            if (nCurrentVer.compareTo(nNewVer2) != 0) {
                                PageInfo vSoftware = new PageInfo();
                                vSoftware.modelName = _modelName;
                                vSoftware.configUrl = _configUrl;
                                vSoftware.softUrl = _softUrl;
                                vSoftware.title = null;
                                vSoftware.subtitle = null;
                                vSoftware.version = SettingStore.apiUiIntegratedVersion;
                                sendCommand("A_EVEN", "homemanager.GetUpdateHolder ok =New Version :" + vSoftware.version, true);
                                return vSoftware;
                            } else {
                                sendCommand("A_EX", "GetUpdateHolder : cur ver=" + nCurrentVer + " ,new ver=" + nNewVer2 + " return", true);
                                return null;
                            }
                        }
                    }

                    if (com.syvimex.oha_api.API.AppConfig.omassEnabled == true) {

                    }
                    // Without an integrated version, the store is reopened if needed and scanned
                    // row by row.
                    if (pageStore.isClosed()) {
                        pageStore.open();
                    }
                    vData = pageStore.queryAll();

                    if (vData.moveToFirst()) {
                        if (AppConfig.showTips) {
                            Log.i("TENS_HomeOhaDeviceCtrl", String.format("GetUpdateHolder : movetofirst 1_1"));
                        }

                        String ModelName = vData.getString(vData.getColumnIndex("_modelName"));
                        String ConfigUrl = vData.getString(vData.getColumnIndex("_configUrl"));
                        String SoftUrl = vData.getString(vData.getColumnIndex("_softUrl"));

                        if (AppConfig.showTips) {
                            Log.i("TENS_HomeOhaDeviceCtrl", String.format("GetUpdateHolder : movetofirst 1" + ModelName + ";" + ConfigUrl + ";" + SoftUrl));
                        }

                        boolean bInvalidIndex;
                        if (nPageIndex < 0) {
                            if (AppConfig.showTips) {
                                Log.i("TENS_HomeOhaDeviceCtrl", String.format("GetUpdateHolder : nPageIdex<0 "));
                            }
                            sendCommand("A_EX", "homemanager.GetUpdateHolder=GetUpdateHolder : _nPageIndex=-1,", true);
                            bInvalidIndex = true;
                        } else {
                            bInvalidIndex = false;
                        }

                        // The first row matching by isSamePage wins. Its stored page name, config
                        // URL, titles and version are returned with the caller's software URL.
                        do {
                            ModelName = vData.getString(vData.getColumnIndex("_modelName"));
                            ConfigUrl = vData.getString(vData.getColumnIndex("_configUrl"));
                            SoftUrl = vData.getString(vData.getColumnIndex("_softUrl"));
                            if (isSamePage(SoftUrl, ConfigUrl, ModelName, _softUrl, _configUrl, _modelName)) {
                                if (bInvalidIndex == true) {
                                    int dbIdex = vData.getInt(vData.getColumnIndex("item_index"));
                                    if (AppConfig.showTips) {
                                        Log.i("TENS_HomeOhaDeviceCtrl", "GetUpdateHolder : nPageIdex<0  del db " + ModelName + "," + SoftUrl + "," + ConfigUrl);
                                    }

                                    pageStore.deletePage(dbIdex);
                                    vData.close();

                                    return null;
                                }

                                PageInfo vSoftware = new PageInfo();
                                vSoftware.modelName = ModelName;
                                vSoftware.pageName = vData.getString(vData.getColumnIndex("_pageName"));
                                vSoftware.softUrl = _softUrl;
                                vSoftware.configUrl = vData.getString(vData.getColumnIndex("_configUrl"));
                                vSoftware.title = vData.getString(vData.getColumnIndex("_title"));
                                vSoftware.subtitle = vData.getString(vData.getColumnIndex("_subTitle"));
                                vSoftware.version = vData.getString(vData.getColumnIndex("_newVer"));
                                vData.close();

                                String logStr = "homemanager.GetUpdateHolder=GetUpdateHolder_1 : return :" + vSoftware.version + "," + ModelName + "," + SoftUrl + "," + ConfigUrl;
                                if (AppConfig.showTips) {
                                    Log.i("TENS_HomeOhaDeviceCtrl", logStr);
                                }
                                sendCommand("A_EVEN", logStr, true);
                                return vSoftware;
                            }
                        } while (vData.moveToNext());
                    }
                } else {
                    // Non-API path: only the first row stored for this config URL is used.
                    vData = pageStore.queryByConfigUrl(_configUrl);
                    if (vData.moveToFirst()) {
                        Log.i("TENS_HomeOhaDeviceCtrl", String.format("GetUpdateHolder : movetofirst 1_0"));
                        // A stored row for a device that is not in the provider's list causes a
                        // page refresh and returns null.
                        if (nPageIndex < 0) {
                            Log.i("TENS_HomeOhaDeviceCtrl", String.format("GetUpdateHolder : nPageIdex<0 return null"));
                            vData.close();
                            refreshPage(_modelName, _configUrl, _softUrl);
                            sendCommand("A_EX", "homemanager.GetUpdateHolder=GetUpdateHolder : _nPageIndex=-1,", true);

                            return null;
                        }
                        PageInfo vSoftware = new PageInfo();
                        vSoftware.modelName = vData.getString(vData.getColumnIndex("_modelName"));
                        vSoftware.pageName = vData.getString(vData.getColumnIndex("_pageName"));
                        vSoftware.softUrl = _softUrl;
                        vSoftware.configUrl = vData.getString(vData.getColumnIndex("_configUrl"));
                        vSoftware.title = vData.getString(vData.getColumnIndex("_title"));
                        vSoftware.subtitle = vData.getString(vData.getColumnIndex("_subTitle"));
                        vSoftware.version = vData.getString(vData.getColumnIndex("_newVer"));

                        vData.close();
                        if (AppConfig.showTips) {
                            Log.i("TENS_HomeOhaDeviceCtrl", "homemanager.GetUpdateHolder3 : return :" + vSoftware.version + "," + vSoftware.modelName + "," + vSoftware.softUrl + "," + vSoftware.configUrl);
                            sendCommand("A_Debug", "homemanager.GetUpdateHolder3= : return :;" + vSoftware.version + ";" + vSoftware.modelName + ";" + vSoftware.softUrl + ";" + vSoftware.configUrl, true);
                        }
                        sendCommand("A_EVEN", "homemanager.GetUpdateHolder ok =New Version :" + vSoftware.version, true);
                        return vSoftware;
                    }
                }
                // Reached when the cursor is empty or no row matched, so the cursor is closed here
                // for those paths.
                vData.close();

                Log.i("TENS_HomeOhaDeviceCtrl", String.format("GetUpdateHolder : is not find , return null 3"));
                sendCommand("A_EVEN", "homemanager.GetUpdateHolder null =", true);
                return null;
            }

            @Override
            public void onFinish() {
                if (AppConfig.showTips) {
                    Log.i("TENS", "NotifyUpdateTitleList");
                }

                refreshTitles();
            }

            @Override
            public void onSelect(int nPageIndex, boolean bForce) {
                defaultPageId = pageProvider.getPageIdByList(nPageIndex);
                String _model = "";

                if ((AppConfig.proxyEnabled == true) && (com.syvimex.oha_api.API.AppConfig.offlineMode == true)) {
                    defaultPageId = 0;
                    _model = AppConfig.appName;
                } else {
                    _model = pageProvider.getModelName(defaultPageId);
                }

                Drawable UrlIcon = pageProvider.getIconDrawable(defaultPageId);
                Drawable currentIcon = pageProvider.getTabIconActDrawable(defaultPageId);
                Drawable currentIcon2 = pageProvider.getTabIconInactDrawable(defaultPageId);
                String title = pageProvider.getTitle(defaultPageId);
                String subtitle = pageProvider.getSubtitle(defaultPageId);
                String pageName = pageProvider.getPageName(defaultPageId);

                updatePageInfo(defaultPageId, _model, pageName, title, subtitle, UrlIcon, currentIcon,
                        currentIcon2, bForce);

                // For oMass titles the home title is redrawn on the main thread, but only when
                // OhaApiVersion is 0.
                if ( ((defaultTitle.equals("oMass")) || (defaultTitle.equals("&oMass")))
                        && (OhaCtrl.OhaApiVersion == 0) ) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((Home) context).refreshHomeTitle(false);
                        }
                    });
                }

                String logString = "AddNewPage" + title + "," + subtitle + "," + pageProvider.getPageVersion(defaultPageId);
                sendCommandTo("A_EVEN", logString, true, false);
            }

            @Override
            public void onToggle(int nPageIndex, boolean bForce, boolean created) {
                defaultPageId = pageProvider.getPageIdByList(nPageIndex);
                String _model = "";

                if ((AppConfig.proxyEnabled == true) && (com.syvimex.oha_api.API.AppConfig.offlineMode == true)) {
                    defaultPageId = 0;
                    _model = AppConfig.appName;
                } else {
                    _model = pageProvider.getModelName(defaultPageId);
                }

                modelName = _model;
                Drawable UrlIcon = pageProvider.getIconDrawable(defaultPageId);
                Drawable currentIcon = pageProvider.getTabIconActDrawable(defaultPageId);
                Drawable currentIcon2 = pageProvider.getTabIconInactDrawable(defaultPageId);
                String title = pageProvider.getTitle(defaultPageId);
                String subTitle = pageProvider.getSubtitle(defaultPageId);

                String logString = "UpdatePage" + " " + "star" + "," + title + "," + subTitle + "," + pageProvider.getPageVersion(defaultPageId);

                if (AppConfig.showTips) {
                    Log.d("TENS_HomeOhaDeviceCtrl", "HomeManager." + logString);
                }

                sendCommandTo("A_EVEN", logString, true, false);
                updatePage(defaultPageId, title, subTitle, UrlIcon, currentIcon, currentIcon2, bForce, created);
            }

            @Override
            public void onRecordSaved(String _modelName, String _pageName, String _softUrl, String _configUrl, String _oldVer, String _newVer, String _title, String _subTitle) {
                Logger.info("NotifyUpdate start: ConfigUrl=" + _configUrl);

                int nPageIdex = pageProvider.isDeviceExist(_modelName, _softUrl, _configUrl);
                if (nPageIdex == -1) {
                    String logStr = String.format("NotifyUpdate nPageIdex=(%d) return", nPageIdex);
                    sendCommandTo("A_EX", logStr, true, true);
                    return;
                }

                int nOhaID = pageProvider.getPageId(nPageIdex);
                if (nOhaID == -1) {
                    String logStr = String.format("NotifyUpdate nOhaID = (%d) return", nOhaID);
                    sendCommandTo("A_EX", logStr, true, true);
                    return;
                }

                String nCurrentVer = pageProvider.getPageVersion(nOhaID);

                if (AppConfig.showTips) {
                    Log.e("TENS_HomeOhaDeviceCtrl", "NotifyUpdate : cur ver=" + nCurrentVer + " ,new ver=" + _newVer + ",_oldVer=" + _oldVer);
                }

                // Equal version strings mean the update was already applied, so nothing is written
                // or reopened.
                if (nCurrentVer.compareTo(_newVer) == 0) {
                    Log.e("TENS_HomeOhaDeviceCtrl", String.format("NotifyUpdate : cur ver=%s ,new ver=%s return", nCurrentVer, _newVer));
                    return;
                }

                int dbIdex = -1;
                if ((_modelName.indexOf("&") == 0) && (pageProvider.getbIsShowApiView(nOhaID) == true)) {
                    SettingStore.setApiUiIntegratedVersion(_newVer);
                    openPage(_modelName, _softUrl, _configUrl);

                    return;
                }

                Cursor vData = pageStore.queryAll();
                if (vData.moveToFirst() == true) {
                    if (AppConfig.showTips) {
                        Log.i("TENS_HomeOhaDeviceCtrl", String.format("NotifyUpdate : movetofirst 1"));
                    }
                    // Finds the stored row for this page by isSamePage; the first match gives the
                    // row index to update.
                    do {
                        final String ModelName = vData.getString(vData.getColumnIndex("_modelName"));
                        final String ConfigUrl = vData.getString(vData.getColumnIndex("_configUrl"));

                        if (isSamePage(vData.getString(vData.getColumnIndex("_softUrl")), ConfigUrl, ModelName, _softUrl, _configUrl, _modelName)) {
                            dbIdex = vData.getInt(vData.getColumnIndex("item_index"));
                            break;
                        }
                    } while (vData.moveToNext());
                    vData.close();
                }

                if (dbIdex != -1) {
                    if (AppConfig.showTips) {
                        Log.i("TENS_HomeOhaDeviceCtrl", "NotifyUpdate : update_data_1:" + nCurrentVer + ";" + _newVer + ";" + _softUrl + ";" + _configUrl);
                    }

                    pageStore.updatePage(dbIdex, _modelName, _pageName, _softUrl, _oldVer, _newVer, _title, _subTitle, _configUrl);
                } else {
                    // No row matched: a row with the same model and software URL is updated
                    // instead.
                    if (pageStore.existsByModelAndSoftUrl(_modelName, _softUrl) == true) {
                        if (AppConfig.showTips) {
                            Log.i("TENS_HomeOhaDeviceCtrl", "NotifyUpdate : update_data_2:" + nCurrentVer + ";" + _newVer + ";" + _softUrl + ";" + _configUrl);
                        }
                        pageStore.updatePageByModelAndSoftUrl(_modelName, _pageName, _softUrl, _oldVer, _newVer, _title, _subTitle);
                    } else {
                        // Still none: "&" models, or config URLs not yet stored, get a new row.
                        // Other models fall back to the update by model and software URL.
                        if (_modelName.startsWith("&") || (pageStore.existsByConfigUrl(_configUrl) == false)) {
                            if (AppConfig.showTips) {
                                Log.i("TENS_HomeOhaDeviceCtrl", "NotifyUpdate : create_data:" + nCurrentVer + ";" + _newVer + ";" + _softUrl + ";" + _configUrl);
                            }
                            pageStore.insertPage(_modelName, _pageName, _configUrl, _softUrl, _oldVer, _newVer, _title, _subTitle);
                        } else {
                            if (AppConfig.showTips) {
                                Log.i("TENS_HomeOhaDeviceCtrl", "NotifyUpdate : update_data_3:" + nCurrentVer + ";" + _newVer + ";" + _softUrl + ";" + _configUrl);
                            }
                            pageStore.updatePageByModelAndSoftUrl(_modelName, _pageName, _softUrl, _oldVer, _newVer, _title, _subTitle);
                        }
                    }
                }

                openPage(_modelName, _softUrl, _configUrl);

                String logStr = _modelName + "NotifyUpdate : cur ver=" + nCurrentVer + " ,new ver=" + _newVer + ",_oldVer=" + _oldVer + ";Url=" + _softUrl;
                sendCommandTo("A_EX", logStr, true, true);
            }

            @Override
            public void onLoadError(String _modelName, boolean bForce, Exception e) {
                ((Home) context).onLoadError(_modelName, bForce, e);
            }

            @Override
            public void onListLoaded(boolean ready, ArrayList<ItemInfo> list) {
                ((Home) context).onDeviceListUpdate(ready, list);
            }

            @Override
            public void onUpdate(int nPageIndex, boolean bForce) {
                Logger.info("HomeManager.pageProvider.setOhaLoadIntf OhaLoadIntf.LoadPage start");
                defaultPageId = pageProvider.getPageIdByList(nPageIndex);
                if (context == null) {
                    return;
                }

                try {
                    ((Home) context).loadPage(defaultPageId, bForce);
                } catch (Exception localException) {
                    localException.printStackTrace();
                    Logger.info("HomeManager.pageProvider.setOhaLoadIntf OhaLoadIntf.LoadPage exception:" + localException.toString());
                }

                Logger.info("HomeManager.pageProvider.setOhaLoadIntf OhaLoadIntf.LoadPage end");

                String logString = String.format("LoadPage (%s,%s,%s)", pageProvider.getTitle(defaultPageId), pageProvider.getModelName(defaultPageId), pageProvider.getPageVersion(defaultPageId));
                sendCommandTo("A_EVEN", logString, true, false);
            }
        });
    }

    /**
     * Moves every row from the older PageInfoDao table into pageStore. Each old row is deleted after its
     * insert attempt, even if the insert failed.
     */
    void loadDeviceDb() {
        PageInfoDao oldDb = new PageInfoDao(context);
        oldDb.open();
        Cursor vData = oldDb.queryAll();
        if (vData.moveToFirst()) {
            if (AppConfig.showTips) {
                Log.i("TENS_HomeOhaDeviceCtrl", String.format("JudgeDP_db_update : movetofirst 1"));
            }

            do {
                final String ModelName = vData.getString(vData.getColumnIndex("_modelName"));
                final String ConfigUrl = vData.getString(vData.getColumnIndex("_configUrl"));
                final String SoftUrl = vData.getString(vData.getColumnIndex("_softUrl"));
                final String PageName = vData.getString(vData.getColumnIndex("_pageName"));
                final String Title = vData.getString(vData.getColumnIndex("_title"));
                final String SubTitle = vData.getString(vData.getColumnIndex("_subTitle"));
                // The stored version column type decides how both versions are read.
                final int nType = vData.getType(vData.getColumnIndex("_newVer"));
                String OldVer = "";
                String NewVer = "";

                if (AppConfig.showTips) {
                    Log.i("TENS_HomeOhaDeviceCtrl", "JudgeDP_db_update : KEY_newVer nType:" + nType);
                }

                // Type 2 is a float column.
                if (nType == 2) {
                    // Float versions become three-decimal strings; for example, 1.5 becomes
                    // "1.500" under a locale that uses a decimal point.
                    NewVer = String.format("%.3f", vData.getFloat(vData.getColumnIndex("_newVer")));
                    OldVer = String.format("%.3f", vData.getFloat(vData.getColumnIndex("_oldVer")));
                } else {
                    NewVer = vData.getString(vData.getColumnIndex("_newVer"));
                    OldVer = vData.getString(vData.getColumnIndex("_oldVer"));
                }
                final int nDbIndex = vData.getInt(vData.getColumnIndex("item_index"));
                try {
                    if (AppConfig.showTips) {
                        Log.i("TENS_HomeOhaDeviceCtrl", "JudgeDP_db_update : create_data:" + ModelName + "," + OldVer + "," + NewVer + "," + SoftUrl + "," + ConfigUrl);
                    }

                    pageStore.insertPage(ModelName, PageName, ConfigUrl, SoftUrl, OldVer, NewVer, Title, SubTitle);
                } catch (Exception localException) {
                    localException.printStackTrace();
                    // A failed insert is printed and the progress dialog closed, and the loop
                    // continues to delete the old row.
                    DialogHelper.dismissProgress();
                }
                oldDb.deletePage(nDbIndex);
            } while (vData.moveToNext());
            vData.close();
            oldDb.close();
        }
    }

    /**
     * Sets the context and, the first time, creates the Pro fragment and loads the stored
     * frequency and intensity levels. Each call installs a layout callback and pushes the stored
     * pulse width to the device.
     */
    void attachContext(Context paramContext) {
        context = paramContext;

        if ((trackFragment == null) && (context != null)) {
            trackFragment = fraHome_Pro.create(context);
            defaultTitleIndex = SettingStore.frequency;
            ImpulseWidth = SettingStore.intensity;
        }

        trackFragment.setCallback(new fraHome_Pro.LayoutListener() {
            @Override
            public void onLayoutDone(boolean OmassSetting) {
                // After layout, a connected device that is not running gets its status read and
                // its connection applied again for its transport; isRefreshing true selects the
                // Bluetooth path.
                if (((isRefreshing == false) && (isLoading == false)) || (runState.enabled == true)) {
                    return;
                }
                refreshStatus();
                applyConnection(isRefreshing);
            }
        });

        resetWidth();
    }

    /**
     * A plugged oMass device, by USB or Bluetooth.
     */
    boolean hasProPlugin() {
        return ((isLoading == true) || (isRefreshing == true))
                && ((defaultTitle.indexOf("oMass") == 0) || (defaultTitle.indexOf("&oMass") == 0));
    }

    /**
     * Static flag read by refreshProTimer, so hiding the Pro tab stops fragment ticks for every
     * instance.
     */
    void setProTabVisible(boolean visible) {
        fraHome_Pro.displayState.visible = visible;
    }

    /**
     * Has Home rebuild its fragments, for example after the page list changes.
     */
    void refreshView() {
        ((Home) context).rebuildFragments();
    }

    /**
     * Reloads the page of this page id.
     */
    public void refreshPage(int pageId) {
        ((Home) context).loadPage(pageId, true);
    }

    public void setListener(OperationCallback omassListener) {
        this.omassListener = omassListener;
    }

    /**
     * With a device present, the Bluetooth event is logged as SBTE against page -1; otherwise it
     * goes to the provider's log kept without a device.
     */
    void recordBtEvent(String data) {
        if (pageProvider.bIsHaveDevice()) {
            pageProvider.RecordDevInfo(-1, "SBTE", data, true);
            return;
        }
        pageProvider.RecordNonDevInfo("SBTE", data);
    }

    /**
     * Attaches a sub-device to its bridge's page. It waits for the bridge page, throws when it
     * never appears, and lets Home add the sub-device under the bridge's base model name.
     */
    void subDevicePlugIn(String _modelName, String devName, String devAddr, String subModelName, String subDevName, String subDevAddr) throws Exception {
        int nOhaID = findPageIdByDevice(_modelName, devName, devAddr);
        Logger.info("HomeManager.SubDevicePlugIn, nOhaID=" + nOhaID);
        Logger.info("HomeManager.SubDevicePlugIn, bridge  :" + _modelName + "," + devName + "," + devAddr);
        Logger.info("HomeManager.SubDevicePlugIn, subdev  :" + subModelName + "," + subDevName + "," + subDevAddr);

        // Wait up to 50 * 100ms for the bridge page to appear.
        int nRetry = 0;
        while ((nOhaID == -1) && (nRetry < 50)) {
            nRetry++;
            nOhaID = findPageIdByDevice(_modelName, devName, devAddr);
            Logger.info("HomeManager.SubDevicePlugIn, wait nOhaID=" + nOhaID);
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Logger.info("HomeManager.SubDevicePlugIn, nOhaID=" + nOhaID);

        // After 50 misses, about 5 seconds, the caller gets an exception instead of a page id.
        if (nOhaID == -1) {
            Logger.error("HomeManager.SubDevicePlugIn, OHA ID not found :" + _modelName + "," + devName + "," + devAddr);
            throw new Exception("OHA ID not found!!");
        }

        // Only the part before the first ":" names the bridge model; for example, "Hub:2" gives
        // "Hub". A ":" at position 0, or none, keeps the whole name.
        String bridgeModel = (_modelName.indexOf(":") > 0) ? _modelName.split(":")[0] : _modelName;
        try {
            ((Home) context).onSubDevicePlugIn(bridgeModel, devName, devAddr, subModelName, subDevName, subDevAddr, nOhaID);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TENS_HomeOhaDeviceCtrl", "SubDevicePlugIn execption:" + e.toString());
            throw e;
        }
    }

    /**
     * Removes a sub-device from its bridge's page. Unlike plug-in there is no wait: a missing page
     * throws at once, and Home's exceptions are logged and thrown again.
     */
    void subDevicePlugOut(String _modelName, String devName, String devAddr) throws Exception {
        int nOhaID = findPageIdByDevice(_modelName, devName, devAddr);
        Logger.info("HomeManager.SubDevicePlugOut, nOhaID=" + nOhaID);

        if (nOhaID == -1) {
            Logger.error("HomeManager.SubDevicePlugOut, OHA ID not found :" + _modelName + "," + devName + "," + devAddr);
            throw new Exception("OHA ID not found!!");
        }

        String bridgeModel = (_modelName.indexOf(":") > 0) ? _modelName.split(":")[0] : _modelName;
        try {
            ((Home) context).onSubDevicePlugOut(bridgeModel, devName, devAddr, nOhaID);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TENS_HomeOhaDeviceCtrl", "SubDevicePlugOut execption:" + e.toString());
            throw e;
        }
    }

    /**
     * Shows the opening agreement dialog for oMass pages. The value and portal flag are stored
     * first, even when the dialog is then skipped. It is skipped before the terms are agreed, for
     * other device titles, or when the current page's model is non-null and not oMass; any
     * exception also skips it.
     */
    public void showOpenAlert(final boolean force, float value, boolean forGmp) {
        alertValue = value;
        isUhomassPage = forGmp;

        try {
            if (AppPreferences.initialTermsAgreed == false) {
                return;
            }

            if (!defaultTitle.equals("oMass") && !defaultTitle.equals("&oMass")) {
                return;
            }

            String strModel = pageProvider.getModelName(defaultPageId);
            if ((strModel != null) && !strModel.equals("oMass") && !strModel.equals("&oMass")) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // force shows the dialog even after the user chose to hide it; the dialog's
                // checkbox stores that choice.
                if (force || !SettingStore.hideOpenAlert) {
                    CheckBox box = DialogHelper.showAgreementDialog(context,
                            context.getString(com.dallafen.alpha.R.string.open_alert_title), alertValue, true, isUhomassPage);
                    if (box != null) {
                        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                                SettingStore.setHideOpenAlert(isChecked);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * USB only: reads the customer information into vitalIndex and shows it on the Pro fragment
     * for type 0 devices. A failed read is printed and leaves the previous value to be shown.
     */
    public void refreshStatus() {
        if (isLoading == false) {
            return;
        }

        try {
            if (omassCtrl != null) {
                vitalIndex = omassCtrl.readCustomerInfo(OmassDeviceId);
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }

        if ((defaultType == 0) && (trackFragment != null)) {
            trackFragment.showRegInfo(vitalIndex);
        }
    }

    /**
     * Ends a run. Unless forced, it does nothing when no run is active. The order is wake lock,
     * page lock, then the device stop: through the URL path, with the op mode saved by
     * startService restored, or directly for USB. Then the services are unbound and the Pro
     * display reset, and the run flag is cleared last.
     */
    public void stopAll(boolean force, boolean update) {
        if ((runState.enabled == false) && (force == false)) {
            return;
        }

        Home.releaseWakeLock();

        try {
            // Page index -1 clears only the page lock; isLocked keeps its value.
            updateLockState(-1, false, pluginDevId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (useOmassUrl == true) {
            runUrlCommand(-1, -1, String.format("omass://stop"));
            omassCtrl.setOpMode(savedOpMode);
        }

        if ((isLoading == true) && (useOmassUrl == false)) {
            omassCtrl.stopOutput(OmassDeviceId, update);
        }

        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }

        if (pluginConnection != null) {
            // The plugin service is stopped before it is unbound; the reference is cleared so a
            // later stop skips it.
            context.stopService(serviceIntent);
            context.unbindService(pluginConnection);
            pluginConnection = null;
        }

        // Mode 0 is set by onClickStart; moving to 2 here makes the power reset happen once per
        // Pro run.
        if ((defaultType == 0) && (defaultMode == 0)) {
            if (trackFragment != null) {
                trackFragment.resetPowerState(isLoading);
            }

            defaultMode = 2;
        }

        runState.enabled = false;
    }

    /**
     * Resolves a tap on the page list entry at deviceIndex into the tab to show and returns its
     * tab id, the given count, or -1 when refused. An out-of-range index returns count unchanged.
     */
    int resolveDeviceState(int deviceIndex, boolean triggerReload, int count) {
        if (deviceIndex >= pages.size()) {
            return count;
        }

        // Type 0 entry with status 0. A hidden tab is shown at position 2 unless a run is active
        // or the app is offline, and 2 is returned. A visible tab with triggerReload is hidden
        // again. Otherwise its tab id is returned.
        if (pages.get(deviceIndex).type.byteValue() == 0) {
            if (pages.get(deviceIndex).status.byteValue() == 0) {
                if (pages.get(deviceIndex).tabId <= -1) {
                    if (runState.enabled == true) {
                        Toast.makeText(context, "\"" + homeUrl + "\"" + context.getString(com.dallafen.alpha.R.string.dev_running_close_remove), Toast.LENGTH_SHORT).show();
                        return -1;
                    }

                    if (com.syvimex.oha_api.API.AppConfig.offlineMode == true) {
                        return -1;
                    }

                    // Showing the Pro tab needs the fragment and its pulse width first, then the
                    // stored index, the visibility flag, a rebuild and a title refresh.
                    attachContext(context);
                    resetWidth();
                    pages.get(deviceIndex).tabId = 2;
                    AppPreferences.setTabOmassProIndex(2);
                    setProTabVisible(true);
                    reload();
                    ((Home) context).rebuildFragments();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if ((defaultTitle.equals("oMass")) || (defaultTitle.equals("&oMass"))) {
                                ((Home) context).refreshHomeTitle(false);
                            }
                        }
                    });
                    return 2;
                }

                if ((triggerReload == true) && (pages.get(deviceIndex).tabId != -1)) {
                    if ((defaultTitle.equals("oMass")) || (defaultTitle.equals("&oMass"))) {
                        RecordPageId = -1;
                    }

                    pages.get(deviceIndex).tabId = -1;
                    AppPreferences.setTabOmassProIndex(-1);
                    setProTabVisible(false);
                    reload();
                    ((Home) context).rebuildFragments();
                    RecordPageId = -1;
                    return count;
                }

                return pages.get(deviceIndex).tabId;
            }
        } else if (pages.get(deviceIndex).type.byteValue() == 2) {
            if (pages.get(deviceIndex).tabId <= -1) {
                if (runState.enabled == true) {
                    String showStr = (defaultMode == 0) ? ("\"" + defaultTitle + "\"") : ("\"" + homeUrl + "\"");
                    Toast.makeText(context, showStr + context.getString(com.dallafen.alpha.R.string.dev_running_close_remove), Toast.LENGTH_SHORT).show();
                    return -1;
                }

                defaultPageId = pages.get(deviceIndex).pageId;
                AppPreferences.setPageIndex2(pages.get(deviceIndex).modelName, pages.get(deviceIndex).softwareUrl, defaultPageId, 0);
                reload();

                count = pages.get(deviceIndex).tabId;
                ((Home) context).rebuildFragments();

                // Without triggerReload, or when Home already has the page ready, the tab id is
                // returned without loading.
                if ((triggerReload == false) || ((Home) context).isPageReadyByIdx(defaultPageId)) {
                    return count;
                }
            } else {
                if ((triggerReload == true) && (pages.get(deviceIndex).tabId != -1)) {
                    int setPageId = pages.get(deviceIndex).pageId;
                    // The recorded page is forgotten only when it is the page being hidden.
                    if (RecordPageId == setPageId) {
                        RecordPageId = -1;
                    }
                    pages.get(deviceIndex).tabId = -1;
                    AppPreferences.setPageIndex2(pages.get(deviceIndex).modelName, pages.get(deviceIndex).softwareUrl, setPageId, -1);
                    reload();
                    ((Home) context).rebuildFragments();

                    return count;
                }

                defaultPageId = pages.get(deviceIndex).pageId;
                count = pages.get(deviceIndex).tabId;

                // A running device, no trigger, or a page already loading skips the load and
                // returns the tab id.
                if ((runState.enabled == true) || (triggerReload == false) || ((Home) context).isPageLoading(defaultPageId)) {
                    return count;
                }
            }

            loadPageByApp();
            return count;
        }

        return count;
    }

    /**
     * Stop request from the UI. While a run is active and the device is locked, it refuses with a
     * toast. An active run ends through startRun(true), which saves its record. A toast tells when
     * a started record is reset, and the fragment's clock is cleared. The result is true on both
     * paths.
     */
    public boolean stopRun() {
        if ((runState.enabled == true) && (isLocked == true)) {
            Toast.makeText(context, context.getString(com.dallafen.alpha.R.string.dev_running_op_invailid), Toast.LENGTH_SHORT).show();
            return true;
        }

        if (runState.enabled == true) {
            startRun(true);
        }

        if (!recordLine.equals("")) {
            Toast.makeText(context, context.getString(com.dallafen.alpha.R.string.TimerResetMsg), Toast.LENGTH_LONG).show();
        }
        recordLine = "";
        if ((defaultType == 0) && (trackFragment != null)) {
            trackFragment.refreshTime();
        }
        return true;
    }

    /**
     * Stops at once without saving a usage record. The run flag, fragment state, wake lock, mode
     * and page lock are reset first. Then a USB device is stopped directly, services are unbound,
     * the URL path gets its stop command, and the record key is cleared.
     */
    public void terminateTens() {
        if (AppConfig.showTips) {
            Log.i("TENS_HomeOhaDeviceCtrl", "Terminate_TENS");
        }

        runState.enabled = false;

        if (trackFragment != null) {
            trackFragment.resetRunState();
        }

        Home.releaseWakeLock();
        defaultMode = 2;
        updateLockState(-1, false, pluginDevId);

        if (isLoading == true) {
            if (AppConfig.showTips) {
                Log.d("TENS_HomeOhaDeviceCtrl", "Terminate_TENS OmassDeviceId :" + OmassDeviceId);
            }

            omassCtrl.stopOutput(OmassDeviceId, false);
        }

        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }

        if (pluginConnection != null) {
            context.stopService(serviceIntent);
            context.unbindService(pluginConnection);
            pluginConnection = null;
        }

        if (useOmassUrl == true) {
            runUrlCommand(-1, -1, String.format("omass://stop"));
        }

        recordLine = "";
    }

    /**
     * For a connected oMass device, it posts a fragment refresh with a status read and copies the
     * certificate version and customer ids into the static caches on the calling thread.
     */
    public void backupDeviceState() {
        if ((isLoading == true) || (isRefreshing == true)){
            if ((defaultTitle.equals("oMass") == true) || (defaultTitle.equals("&oMass") == true)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (trackFragment != null) {
                            trackFragment.refreshAfterRun(false);
                            refreshStatus();
                        }
                    }
                });
                cachedVersion = omassCtrl.getCertVersion();
                cachedDevName = omassCtrl.customerIdShort;
                cachedDevMode = omassCtrl.customerIdFull;
            }
        }
    }

    /**
     * Moves the page matching _modelName, hwSpec and defaultTitle by isSamePage to a new software
     * URL and returns the tab id to show, or -1 when no page matches. A blank new URL becomes the
     * DM page.
     */
    int updatePageBySoftUrl(String _modelName, String strNewUrl, String configUrl, String newSubTitle, int listIndex, String hwSpec, boolean forGmp) {
        boolean bIsFound = false;
        int _datasize = pages.size();
        if (AppConfig.showTips) {
            Log.d("TENS_HomeOhaDeviceCtrl", "HOME : UpdatePageBySoftUrl cp1.1");
        }
        int index = 0;
        for (; index < _datasize; ++index) {
            bIsFound = isSamePage(pages.get(index).softwareUrl, pages.get(index).configUrl, pages.get(index).modelName, _modelName, hwSpec, defaultTitle);
            if (bIsFound == true) {
                break;
            }
        }
        if (AppConfig.showTips) {
            Log.d("TENS_HomeOhaDeviceCtrl", "HOME : UpdatePageBySoftUrl cp1.2");
        }
        if (index >= _datasize) {
            return -1;
        }
        if (AppConfig.showTips) {
            Log.d("TENS_HomeOhaDeviceCtrl", "HOME : UpdatePageBySoftUrl cp1.3;strNewUrl=" + strNewUrl);
        }

        int nNewPageId = pageProvider.getPageIdByList(listIndex);
        int nReturnId = pages.get(index).tabId;
        String strOldUrl = pages.get(index).modelName;
        if (strNewUrl.trim().isEmpty()) {
            if (AppConfig.showTips) {
                Log.d("TENS_HomeOhaDeviceCtrl", "HOME : UpdatePageBySoftUrl cp1.3.1;strNewUrl=" + strNewUrl);
            }
            strNewUrl = "api://bg/DM.html";
        }

        // The new URL data goes to the provider's page for listIndex before findPageId, which
        // looks the page up by the stored model name, the new URL and hwSpec.
        pageProvider.setBurnData(nNewPageId, strNewUrl, configUrl, newSubTitle, forGmp);
        int result = findPageId(strOldUrl, strNewUrl, hwSpec);
        if (result != -1) {
            // Found under a different tab: Home switches to the list entry after a 100 ms pause,
            // the new URL becomes current, and the recorded page follows the device's page. Found
            // under the same tab returns that tab id.
            if (nReturnId != result) {
                ((Home) context).switchToPageDelayed(index);
                try {
                    Thread.sleep(100L);
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
                softwareUrl = strNewUrl;
                versionInfo = strNewUrl;
                int nPageIdex = pageProvider.isDeviceExist(defaultTitle, strNewUrl, hwSpec);
                if (nPageIdex != -1) {
                    RecordPageId = pageProvider.getPageIdByList(nPageIdex);
                }

            } else {
                result = nReturnId;
            }

        } else {
            // Not found: the subtitle is stored, the URL becomes current, and the cached page for
            // the new id is dropped.
            AppPreferences.setPageSubTitle(defaultTitle, nNewPageId, newSubTitle);
            softwareUrl = strNewUrl;
            versionInfo = strNewUrl;

            removeCachedPage(nNewPageId);
            result = nReturnId;
        }

        if (AppConfig.showTips) {
            Log.d("TENS_HomeOhaDeviceCtrl", "HOME : UpdatePageBySoftUrl cp1.4;strNewUrl" + strNewUrl);
        }

        // The rebuild is posted so it runs on the main thread after the provider data above is
        // set.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                reload();
                refreshView();
            }
        });

        // Without rememberLogin, the plug-in page is loaded again with the new software URL; a
        // failure is only logged.
        if (AppConfig.rememberLogin)
            ;
        else {
            try {
                pageProvider.loadPageByPlugIn(defaultTitle, hwSpec, softwareUrl);
            } catch (Exception e) {
                e.printStackTrace();
                if (AppConfig.showTips) {
                    Log.e("TENS_HomeOhaDeviceCtrl", "HOME : UpdatePageBySoftUrl cp1.4;Exception" + e.toString());
                }
            }
        }

        sendCommand("BUB", configUrl, true);

        return result;
    }

    /**
     * Returns the provider's list index for the updated page; updateItem treats a negative value
     * as failure.
     */
    public int UpdatePageRaw(String _modelName, String _pageName, String _configUrl, String _softUrl, String _newVer, String _title, String _subTitle) {
        return pageProvider.UpdatePage(_modelName, _pageName, _configUrl, _softUrl, _newVer, _title, _subTitle);
    }

    /**
     * Sets only the title, without persisting it, and redraws the titles.
     */
    public void setTitleOnly(int nPageIdex, String title) {
        pageProvider.setTitle(nPageIdex, title);
        refreshTitles();
    }

    /**
     * Sets the frequency level while not locked.
     *
     * @param nVoltageVal frequency level.
     */
    public void setFrequencyLive(int nVoltageVal) {
        // Unlike setFrequency, there is no 0 to 16 range check, nothing is stored, and the
        // fragment is not updated.
        if (isLocked == true) {
            return;
        }
        defaultTitleIndex = nVoltageVal;

        if (useOmassUrl == true) {
            runUrlCommand(-1, -1, String.format("omass://freq_%d", defaultTitleIndex));
        } else {
            omassCtrl.setFrequency(OmassDeviceId, defaultTitleIndex, false);
        }
    }

    /**
     * Sets the frequency level.
     *
     * @param nVoltageVal   frequency level, range: 0-16.
     * @param _useNewOmassC true to also store the value and show it in the Pro view.
     */
    public void setFrequency(int nVoltageVal, boolean _useNewOmassC) {
        // Levels outside 0 to 16 are dropped; for example, 17 changes nothing and is only logged
        // when tips are on.
        if ((nVoltageVal > 16) || (nVoltageVal < 0)) {
            if (AppConfig.showTips) {
                Log.i("TENS_HomeOhaDeviceCtrl", String.format("set Freq over value = %d", nVoltageVal));
            }
            return;
        }

        defaultTitleIndex = nVoltageVal;

        if (useOmassUrl == true) {
            runUrlCommand(-1, -1, String.format("omass://freq_%d", defaultTitleIndex));
        } else {
            omassCtrl.setFrequency(OmassDeviceId, defaultTitleIndex, false);
        }

        if (_useNewOmassC == true) {
            SettingStore.setFrequency(defaultTitleIndex);
        }

        if ((trackFragment != null) && (_useNewOmassC == true)) {
            trackFragment.setFreqLevel(defaultTitleIndex);
        }
    }

    /**
     * Sets the control's operating mode to 0; onClickStart calls it before starting a direct run.
     */
    public void resetOpMode() {
        omassCtrl.setOpMode(0);
    }

    /**
     * Sets the strength level while not locked.
     *
     * @param nVoltageVal strength level.
     */
    public void setStrengthLive(int nVoltageVal) {
        // Same as setFrequencyLive for strength: blocked while locked, with no range check and
        // nothing stored.
        if (isLocked == true) {
            return;
        }

        ImpulseWidth = nVoltageVal;

        if (useOmassUrl == true) {
            runUrlCommand(-1, -1, String.format("omass://str_%d", ImpulseWidth));
        } else {
            omassCtrl.setStrength(OmassDeviceId, ImpulseWidth, false);
        }
    }

    /**
     * Sets the strength level.
     *
     * @param nVoltageVal  strength level, range: 0-16.
     * @param _useNewOmass true to also store the value and show it in the Pro view.
     */
    public void setStrength(int nVoltageVal, boolean _useNewOmass) {
        // Only 0 to 16 are accepted; a rejected value leaves ImpulseWidth unchanged and sends
        // nothing.
        if (nVoltageVal <= 16) {
            if (nVoltageVal < 0) {
                return;
            }
            ImpulseWidth = nVoltageVal;
        } else {
            return;
        }

        if (useOmassUrl == true) {
            runUrlCommand(-1, -1, String.format("omass://str_%d", ImpulseWidth));
        } else {
            omassCtrl.setStrength(OmassDeviceId, ImpulseWidth, false);
        }

        if (_useNewOmass == true) {
            SettingStore.setIntensity(ImpulseWidth);
        }

        if ((trackFragment != null) && (_useNewOmass == true)) {
            trackFragment.setStrengthLevel(ImpulseWidth);
        }
    }

    /**
     * Reloads the pulse width from the settings, sends it by URL or directly to the device, and
     * shows it on the fragment; the stored value is not range-checked.
     */
    public void resetWidth() {
        PulseTime = SettingStore.pulseWidth;

        if (useOmassUrl == true) {
            runUrlCommand(-1, -1, String.format("omass://width_%d", PulseTime));
        } else {
            omassCtrl.setPulseWidthAndRun(OmassDeviceId, PulseTime, false);
        }

        if (trackFragment != null) {
            trackFragment.setPulseWidth(PulseTime);
        }
    }

    /**
     * Sets the pulse width.
     *
     * @param timeVal pulse width.
     */
    public void setWidth(int timeVal) {
        // Sends a pulse width without storing it in the settings or showing it on the fragment.
        PulseTime = timeVal;

        if (useOmassUrl == true) {
            runUrlCommand(-1, -1, String.format("omass://width_%d", PulseTime));
        } else {
            omassCtrl.setPulseWidthAndRun(OmassDeviceId, PulseTime, false);
        }
    }

    /**
     * Start button. It refuses a USB device that is not oMass type and a locked running device. A
     * fresh start pushes the current levels without storing them. The direct path enables USB and
     * op mode 0. Mode 0 marks a Pro-panel run. When a run is already active and unlocked, the
     * startRun call ends it instead.
     */
    public void onClickStart() {
        if ((isLoading == true) && (defaultType != 0)) {
            Toast.makeText(context, "Device type was not oMass, cannot start run!", Toast.LENGTH_SHORT).show();
            return;
        }

        if ((runState.enabled == true) && (isLocked == true)) {
            Toast.makeText(context, context.getString(com.dallafen.alpha.R.string.dev_running_op_invailid), Toast.LENGTH_SHORT).show();
            return;
        }

        if (runState.enabled == false) {
            setStrength(ImpulseWidth, false);
            setFrequency(defaultTitleIndex, false);
            resetWidth();
        }

        if (useOmassUrl == false) {
            omassCtrl.setUsbEnabled(true);
            resetOpMode();
        }

        defaultMode = 0;
        startRun(false);
    }

    /**
     * Stops without asking the device to update; force decides whether stopAll runs when no run is
     * active.
     */
    public void stopRunning(boolean force) {
        stopAll(force, false);
    }

    /**
     * Unforced, so it does nothing when no run is active.
     */
    public void stopAndFlush() {
        stopRunning(false);
    }

    /**
     * Writes the run's usage record, keyed by its start time, and takes the elapsed time from the
     * allowance. Elapsed seconds come from the fragment, which must exist; for example, 1 h 2 min
     * 5 s gives 3725. With skipRemain, the record is written with flag 0 and defaultStatus returns
     * to 1.
     */
    public void saveRecord(boolean skipRemain) {
        final int nDeltaTime = (trackFragment.elapsedHour * 3600 + trackFragment.elapsedMin * 60 + trackFragment.elapsedSec);

        if (skipRemain) {
            int reportInfo = tabMap.getItemIndexByStartDate(recordLine);
            if (reportInfo != -1) {
                tabMap.updateUsage(reportInfo, recordLine, 0L, 0L, defaultTitleIndex, ImpulseWidth, PulseTime, nDeltaTime, lastRefreshTime, lastSaveTime, lastUpdateTime, lastSyncTime, lastLoadTime, "", 0L);
                defaultStatus = 1;
            } else if (idCounter != null) {
                tabMap.insertUsage(recordLine, 0L, 0L, defaultTitleIndex, ImpulseWidth, PulseTime, nDeltaTime, lastRefreshTime, lastSaveTime, lastUpdateTime, lastSyncTime, lastLoadTime, "", "", "", "", idCounter.country, idCounter.city, idCounter.latitude, idCounter.longitude, 0L);
            }
        } else {
            // Each time elapsed time reaches the next whole minute, counted by defaultStatus, the
            // record is written with flag 1 and the counter advances. For example, defaultStatus 3
            // needs 180 s, after which 240 s is the next mark. Between marks the record is written
            // with flag 0.
            if (nDeltaTime >= 60 * defaultStatus) {
                int reportInfo = tabMap.getItemIndexByStartDate(recordLine);
                if (reportInfo == -1) {
                    if (idCounter != null) {
                        tabMap.insertUsage(recordLine, 0L, 0L, defaultTitleIndex, ImpulseWidth, PulseTime, nDeltaTime, lastRefreshTime, lastSaveTime, lastUpdateTime, lastSyncTime, lastLoadTime, "", "", "", "", idCounter.country, idCounter.city, idCounter.latitude, idCounter.longitude, 1L);
                    }
                } else {
                    tabMap.updateUsage(reportInfo, recordLine, 0L, 0L, defaultTitleIndex, ImpulseWidth, PulseTime, nDeltaTime, lastRefreshTime, lastSaveTime, lastUpdateTime, lastSyncTime, lastLoadTime, "", 1L);
                }
                defaultStatus += 1;
            } else {
                int reportInfo = tabMap.getItemIndexByStartDate(recordLine);
                if ((reportInfo == -1) && (idCounter != null)) {
                    if (idCounter != null) {
                        tabMap.insertUsage(recordLine, 0L, 0L, defaultTitleIndex, ImpulseWidth, PulseTime, nDeltaTime, lastRefreshTime, lastSaveTime, lastUpdateTime, lastSyncTime, lastLoadTime, "", "", "", "", idCounter.country, idCounter.city, idCounter.latitude, idCounter.longitude, 0L);
                    }
                } else {
                    tabMap.updateUsage(reportInfo, recordLine, 0L, 0L, defaultTitleIndex, ImpulseWidth, PulseTime, nDeltaTime, lastRefreshTime, lastSaveTime, lastUpdateTime, lastSyncTime, lastLoadTime, "", 0L);
                }
            }

        }

        // The remaining allowance is read fresh from the store, reduced by the run time not yet
        // taken from it (all of it when the elapsed time started again) and written back. If the
        // result is negative, it is reset to 4800 when defaultTimerEnabled is set, and to 0
        // otherwise. For example, 100 left minus 150 elapsed gives -50, which becomes 4800 or 0.
        if (useTimeLimit == true) {
            countDown = tabMap.getRemainTimes();
            // For example, with chargedTime 120, elapsed 150 takes 30 from the allowance. If
            // elapsed restarted at 40, all 40 are taken. chargedTime then holds 150 or 40 for the
            // next call.
            countDown -= (nDeltaTime >= chargedTime) ? (nDeltaTime - chargedTime) : nDeltaTime;
            chargedTime = nDeltaTime;

            if (countDown < 0) {
                countDown = (AppConfig.defaultTimerEnabled == true) ? (4800) : 0;
            }

            // Row 1 of the allowance store is overwritten with the new value.
            tabMap.updateRemainTimes(1L, countDown);
        }
    }

    /**
     * Device log entry that is also reported.
     */
    public void sendCommand(String logType, String logString, boolean sendBtInfo) {
        sendCommandTo(logType, logString, sendBtInfo, true);
    }

    /**
     * Tags each entry with the current device id and never forces it.
     */
    public void sendCommandTo(String logType, String logString, boolean sendBtInfo, boolean report) {
        recordDeviceInfo(OmassDeviceId, logType, logString, sendBtInfo, report, false);
    }

    /**
     * Collects log lines while no device is present. The first call, while the report header is
     * empty, backs up the device state, reads the recorded page's version and builds the header
     * and file name on a background thread. Without location data the line is kept but no report
     * is prepared.
     */
    public void appendLog(String cmd, String param) {
        if (pageProvider.bIsHaveDevice() == true) {
            return;
        }

        String logString = String.format("%s=%s\n", cmd, param);
        logLines.add(logString);

        if (idCounter == null) {
            return;
        }

        if (reportBody.length() == 0) {
            backupDeviceState();

            pageVersion = pageProvider.getPageVersion(RecordPageId);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The header lists longitude, latitude, maker, model, OS release and app
                    // version with its code, one "KEY=value" per line.
                    reportBody = String.format("LON=%s\nLAT=%s\nPM=%s\nPPM=%s\nPO=%s\nAV=%s(%d)\n",
                            idCounter.longitude, idCounter.latitude, Build.MANUFACTURER, Build.MODEL,
                            Build.VERSION.RELEASE,
                            AppPreferences.appVersion, AppPreferences.appVersionCode);

                    String cpuInfo = null;
                    Calendar vCalendar = Calendar.getInstance();

                    if (Build.VERSION.SDK_INT >= 9) {
                        cpuInfo = Build.SERIAL;
                    }
                    // The file name joins "android", the serial and the timestamp; below SDK 9 the
                    // serial stays null and appears as "null".
                    reportFileName = "android" + "_" + cpuInfo
                            + "_" + fileNameFor.format(vCalendar.getTime())
                            + ".txt";
                }
            }).start();
        }
    }

    /**
     * Loads the device's page through the provider on the calling thread; pluginReady is cleared
     * first, so it stays false until the plug-in main-thread task sets it.
     */
    protected void loadPageByPlugIn(String _modelName, String hwSpec, String _softUrl) throws InterruptedException {
        Logger.info("HomeManager.loadPageByPlugIn start");
        pluginReady = false;

        if (AppConfig.showTips) {
            sendCommand("A_Debug", "HomeManager.loadPageByPlugIn=" + _modelName + "," + hwSpec + "," + _softUrl, true);
        }

        if (AppConfig.showTips) {
            Log.d("TENS_HomeOhaDeviceCtrl", "HomeManager loadPageByPlugIn() start");
        }

        pageProvider.loadPageByPlugIn(_modelName, hwSpec, _softUrl);

        if (AppConfig.showTips) {
            Log.d("TENS_HomeOhaDeviceCtrl", "HomeManager loadPageByPlugIn() end");
        }

        Logger.info("HomeManager.loadPageByPlugIn end");
    }

    /**
     * Sets the device type from the title: titles not starting with oMass or &oMass become type 2
     * and stop here. oMass devices become type 0; over USB they refresh the cached certificate
     * version and status, and then their connection is applied.
     */
    void checkDeviceType(boolean bt_mode) {
        try {
            if ((defaultTitle.indexOf("oMass") != 0) && (defaultTitle.indexOf("&oMass") != 0)) {
                defaultType = 2;
                return;
            }

            defaultType = 0;

            if (bt_mode == false) {
                cachedVersion = omassCtrl.getCertVersion();
                refreshStatus();
            }

            applyConnection(bt_mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles oMass page commands before they reach the device: a title update, a lock or an
     * unlock. It returns "OK" on every path, including failures, and other titles pass through
     * untouched.
     */
    String handleOmassCmd(int nPageIndex, String cmd) {
        try {
            if ((defaultTitle.indexOf("oMass") == 0) || (defaultTitle.indexOf("&oMass") == 0)) {
                if (cmd.contains("//updateTitle")) {
                    // Backslashes are removed and only the text after the first "_" becomes the
                    // title; for example, "updateTitle_My_Lab" gives "My".
                    String[] parts = cmd.replace("\\", "").split("_");
                    if (parts.length >= 2) {
                        setTitleOnly(nPageIndex, parts[1]);
                        return "OK";
                    }
                } else if (cmd.contains("oha://lock")) {
                    String[] parts = cmd.split("_");
                    if (parts.length >= 2) {
                        updateLockState(nPageIndex, true, Integer.parseInt(parts[1]));
                        return "OK";
                    }
                } else if (cmd.contains("oha://unlock")) {
                    String[] parts = cmd.split("_");
                    if (parts.length >= 2) {
                        updateLockState(nPageIndex, false, Integer.parseInt(parts[1]));
                    }
                }
            }
            return "OK";
        } catch (Exception e) {
            e.printStackTrace();
            return "OK";
        } catch (Throwable t) {
        }
        return "OK";
    }

    public void checkPlugin() {
        if (pluginConnection != null) {
        }
    }

    /**
     * Updates a stored page on a background thread. An "&" model with API UI enabled is updated to
     * the integrated version with no names. Otherwise the first stored row matching the page is
     * applied, its cache entry dropped and listeners told. A progress dialog covers each update.
     */
    public void updateItem(String _modelName, String _softUrl, String _configUrl) {
        new Thread(new BaseTask(_modelName, _softUrl, _configUrl) {
            @Override
            public void run() {
                String itemSoftUrl = label;
                String itemModel = name;
                String itemConfigUrl = path;

                if (AppConfig.showTips) {
                    Log.d("TENS_HomeOhaDeviceCtrl", "OnItemUpdate index: thread run " + itemModel + ":" + itemSoftUrl + ":" + itemConfigUrl);
                }

                int nPageIndex = pageProvider.isDeviceExist(itemModel, itemSoftUrl, itemConfigUrl);
                int nPageId = (nPageIndex != -1) ? pageProvider.getPageId(nPageIndex) : (-1);

                if ((itemModel.indexOf("&") == 0) && (nPageId != -1) && pageProvider.getIsEnableApiUi(nPageId)) {
                    String nNewVer = SettingStore.apiUiIntegratedVersion;
                    DialogHelper.showProgress(context);
                    try {
                        if (AppConfig.showTips) {
                            Log.d("TENS_HomeOhaDeviceCtrl", "OnItemUpdate : start " + itemModel + ":" + itemSoftUrl + ":" + itemConfigUrl);
                        }

                        matchedIndex = UpdatePageRaw(itemModel, null, itemConfigUrl, itemSoftUrl, nNewVer, null, null);
                        // A negative index from the provider means the update failed; the dialog
                        // is closed and nothing is marked.
                        if (matchedIndex < 0) {
                            DialogHelper.dismissProgress();
                            return;
                        }

                        pages.get(matchedIndex).isUpdating = false;

                        if (AppConfig.showTips) {
                            Log.d("TENS_HomeOhaDeviceCtrl", "OnItemUpdate : end " + itemModel + ":" + itemSoftUrl + ":" + itemConfigUrl);
                        }

                        DialogHelper.dismissProgress();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        DialogHelper.dismissProgress();
                        return;
                    }
                }

                Cursor vData = pageStore.queryAll();
                if (vData.moveToFirst()) {
                    if (AppConfig.showTips) {
                        Log.i("TENS_HomeOhaDeviceCtrl", String.format("NotifyUpdate : movetofirst 1"));
                    }

                    do {
                        final String ModelName = vData.getString(vData.getColumnIndex("_modelName"));
                        final String ConfigUrl = vData.getString(vData.getColumnIndex("_configUrl"));
                        final String SoftUrl = vData.getString(vData.getColumnIndex("_softUrl"));
                        final String PageName = vData.getString(vData.getColumnIndex("_pageName"));
                        final String Title = vData.getString(vData.getColumnIndex("_title"));
                        final String SubTitle = vData.getString(vData.getColumnIndex("_subTitle"));
                        final String NewVer = vData.getString(vData.getColumnIndex("_newVer"));
                        final int nDbIndex = vData.getInt(vData.getColumnIndex("item_index"));

                        if (isSamePage(SoftUrl, ConfigUrl, ModelName, itemSoftUrl, itemConfigUrl, itemModel)) {
                            DialogHelper.showProgress(context);
                            try {
                                matchedIndex = UpdatePageRaw(ModelName, PageName, ConfigUrl, SoftUrl, NewVer, Title, SubTitle);
                                if (matchedIndex >= 0) {
                                    pages.get(matchedIndex).isUpdating = false;
                                }
                                listener.onDataChanged();
                                // The row's index from the store selects the cached page to drop
                                // after the update.
                                if (nDbIndex != -1) {
                                    removeCachedPage(nDbIndex);
                                }
                                DialogHelper.dismissProgress();
                            } catch (Exception e) {
                                e.printStackTrace();
                                DialogHelper.dismissProgress();
                            }
                            break;
                        }
                    } while (vData.moveToNext());
                    vData.close();
                }
            }
        }).start();
    }

    /**
     * Same stored-row update as updateItem, but for the pages entry at nIndex, matched by that
     * entry's URLs and model; the provider's result is not checked.
     */
    void updateItemByIndex(int nIndex) {
        new Thread(new BaseTask(nIndex) {
            @Override
            public void run() {
                int itemIndex = type;

                if (AppConfig.showTips) {
                    Log.d("TENS_HomeOhaDeviceCtrl", "OnItemUpdate index: thread run " + pages.get(itemIndex).tabId);
                }

                String pageConfigUrl = pages.get(itemIndex).configUrl;
                String pageSoftUrl = pages.get(itemIndex).softwareUrl;
                String pageModel = pages.get(itemIndex).modelName;

                Cursor vData = pageStore.queryAll();
                if (vData.moveToFirst()) {
                    if (AppConfig.showTips) {
                        Log.i("TENS_HomeOhaDeviceCtrl", String.format("NotifyUpdate : movetofirst 1"));
                    }

                    do {
                        final String ModelName = vData.getString(vData.getColumnIndex("_modelName"));
                        final String ConfigUrl = vData.getString(vData.getColumnIndex("_configUrl"));
                        final String SoftUrl = vData.getString(vData.getColumnIndex("_softUrl"));
                        final String PageName = vData.getString(vData.getColumnIndex("_pageName"));
                        final String Title = vData.getString(vData.getColumnIndex("_title"));
                        final String SubTitle = vData.getString(vData.getColumnIndex("_subTitle"));
                        final String NewVer = vData.getString(vData.getColumnIndex("_newVer"));
                        final int nDbIndex = vData.getInt(vData.getColumnIndex("item_index"));

                        if (isSamePage(pageSoftUrl, pageConfigUrl, pageModel, SoftUrl, ConfigUrl, ModelName)) {
                            DialogHelper.showProgress(context);
                            try {
                                UpdatePageRaw(pageModel, PageName, ConfigUrl, SoftUrl, NewVer, Title, SubTitle);
                                pages.get(itemIndex).isUpdating = false;
                                listener.onDataChanged();
                                if (nDbIndex != -1) {
                                    removeCachedPage(nDbIndex);
                                }
                                DialogHelper.dismissProgress();
                            } catch (Exception e) {
                                e.printStackTrace();
                                DialogHelper.dismissProgress();
                            }
                            break;
                        }
                    } while (vData.moveToNext());
                    vData.close();
                }
            }
        }).start();
    }

    /**
     * With a device present, bus data is sent only for the recorded page, and data for other pages
     * is dropped. With no device it goes to appendLog.
     */
    void recordBus(int nPageIndex, String data) {
        if (pageProvider.bIsHaveDevice()) {
            if (nPageIndex == RecordPageId) {
                sendCommand("BUS", data, true);
                return;
            }
        } else {
            appendLog("BUS", data);
        }
    }

    /**
     * Ends a run and saves it: the unforced stop runs first, then the record is written with
     * skipRemain taken from the flag. A record key still present tells the Pro fragment a run was
     * recorded. runState.enabled is false after stopAndFlush in both cases, so the result is false
     * when no other thread changes it.
     */
    public boolean finishRun(final boolean isRunFlag) {
        stopAndFlush();
        saveRecord(isRunFlag);

        boolean result = (recordLine.equals("") == false);

        if ((defaultType == 0) && (defaultMode == 0)) {
            if (trackFragment != null) {
                trackFragment.stopRun(result);
            }

            defaultMode = 2;
        }

        return runState.enabled;
    }

    /**
     * Toggles a run. It installs the timer hook and reloads the allowance. With no run active and
     * isRunFlag false, it locks the page and starts the services. Otherwise it finishes the run,
     * and isRunFlag becomes saveRecord's skipRemain. For example, stopRun's call with true saves
     * with flag 0.
     */
    public void startRun(boolean isRunFlag) {
        setListener(new OperationCallback() {
            @Override
            public void execute() {
                refreshProTimer();
            }
        });

        if (useTimeLimit) {
            countDown = tabMap.getRemainTimes();
        }

        if ((runState.enabled == false) && (isRunFlag == false)) {
            try {
                // Page index -1 sets only the page lock; isLocked follows later from the device's
                // lock callback.
                updateLockState(-1, true, pluginDevId);
            } catch (Exception localException) {
                localException.printStackTrace();
            }

            startService();
            return;
        }

        finishRun(isRunFlag);
    }

    /**
     * Forgets the current device, page ids and URLs, then notifies the data listener, which must
     * be set.
     */
    public void resetState() {
        selectedPageId = -1;
        RecordPageId = -1;
        pluginDevId = -1;
        focusedPageId = -1;
        defaultTitle = "";
        lastVersion = "";
        softwareUrl = "";
        configUrl = "";
        homeUrl = "";
        replaceUrl = "";
        listener.onDataChanged();
    }

    /**
     * True for the stock oMass page. The plain model accepts a null URL, either default URL with
     * or without "/default.html", "NA" in any case, or a page named Official. The "&" model
     * accepts a null URL, the default URLs or the DM page.
     */
    public boolean isDefaultOmassPage() {
        if (modelName.equals("oMass") && ((softwareUrl == null)
                || sameUrl(softwareUrl, "http://www.vendor.example/OHA/oMass/New/default.html")
                || sameUrl(softwareUrl, "http://www.vendor.example/OHA/oMass/default.html")
                || (softwareUrl.compareToIgnoreCase("NA") == 0)
                || (pageName.compareToIgnoreCase("Official") == 0))) {
            return true;
        }

        return modelName.equals("&oMass") && ((softwareUrl == null)
                || sameUrl(softwareUrl, "http://www.vendor.example/OHA/oMass/New/default.html")
                || sameUrl(softwareUrl, "http://www.vendor.example/OHA/oMass/default.html")
                || sameUrl(softwareUrl, "api://bg/DM.html"));
    }

    /**
     * Checks for a connected device and shows the running toast when there is one.
     */
    public boolean checkRunning() {
        return warnIfRunning(true);
    }

    /**
     * Loads the current default page through the provider; failures are printed and dropped.
     */
    public void loadPageByApp() {
        try {
            pageProvider.LoadPageByApp(defaultPageId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void launchBtDialog() {
        pageProvider.launchBtDialog();
    }

    /**
     * Starts a run. The URL path saves the op mode for stopAll, then sends op mode 0, strength,
     * frequency, width and start, in that order so the settings apply before output begins. The
     * polling source and services depend on useProView and the transport. It then takes the wake
     * lock, stamps the record, informs the fragment and sets the run flag.
     */
    public boolean startService() {
        final Calendar vCalendar = Calendar.getInstance();
        final SimpleDateFormat msf_now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (useOmassUrl == true) {
            savedOpMode = omassCtrl.opMode;
            runUrlCommand(-1, -1, String.format("omass://opmode_0"));
            runUrlCommand(-1, -1, String.format("omass://str_%d", ImpulseWidth));
            runUrlCommand(-1, -1, String.format("omass://freq_%d", defaultTitleIndex));
            runUrlCommand(-1, -1, String.format("omass://width_%d", PulseTime));
            runUrlCommand(-1, -1, String.format("omass://start"));
        }

        // With useProView, a direct USB run polls the device and the ProView service is also
        // bound; its binder gets pollingCallback.
        if (useProView == true) {
            if ((isLoading == true) && (useOmassUrl == false)) {
                omassCtrl.startOutputPolling(OmassDeviceId, false);
            }

            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName service) {
                }

                @Override
                public void onServiceConnected(ComponentName service,
                                               IBinder binder) {
                    triggerBinder = (ProViewPluginService.PluginBinder) binder;
                    triggerBinder.setListener(pollingCallback);
                }
            };

            Intent intent = new Intent();
            intent.setClass(context, ProViewPluginService.class);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Without useProView, a USB device is only polled directly, and only a non-USB
            // connection binds PollingService.
            if (isLoading == true) {
                if (useOmassUrl == false) {
                    omassCtrl.startOutputPolling(OmassDeviceId, false);
                }
            } else {
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceDisconnected(ComponentName service) {
                    }

                    @Override
                    public void onServiceConnected(ComponentName service, IBinder binder) {
                        pollingBinder = (PollingService.LocalBinder) binder;
                        pollingBinder.setListener(pollingCallback);
                    }
                };

                Intent intent = new Intent();
                intent.setClass(context, PollingService.class);
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        ((Home) context).acquireWakeLock();

        // The start time is kept while a record key exists, so the run continues the same usage
        // record until the key is cleared.
        if (recordLine == "") {
            recordLine = msf_now.format(vCalendar.getTime());
        }

        // Calendar parts stored for the record: lastRefreshTime takes the year, lastSaveTime the
        // zero-based month, lastLoadTime the day of month, lastUpdateTime the week of month and
        // lastSyncTime the day of week.
        lastRefreshTime = vCalendar.get(Calendar.YEAR);
        lastSaveTime = vCalendar.get(Calendar.MONTH);
        lastLoadTime = vCalendar.get(Calendar.DAY_OF_MONTH);
        lastUpdateTime = vCalendar.get(Calendar.WEEK_OF_MONTH);
        lastSyncTime = vCalendar.get(Calendar.DAY_OF_WEEK);

        if (trackFragment != null) {
            trackFragment.startRun(pageProvider.bIsHaveDevice());
        }

        runState.enabled = true;
        return runState.enabled;
    }

    public boolean hasDevice() {
        return pageProvider.bIsHaveDevice();
    }

    public boolean hasGlobalCache() {
        return pageProvider.globalCacheExists();
    }

    public void resetDeviceReady() throws Exception {
        // Hands -2 to the provider as the device-ready value.
        pageProvider.setDeviceReady(-2);
    }

    /**
     * Case-sensitive URL match that ignores one "/default.html" suffix; null on either side gives
     * false. For example, "a/b/default.html" matches "a/b", and two URLs that both end in it are
     * compared after both are stripped.
     */
    boolean sameUrl(String url1, String url2) {
        if (url1 == null)
            return false;

        if (url2 == null)
            return false;

        if (url1.compareTo(url2) == 0) {
            return true;
        }

        if (url1.indexOf("default.html") != -1) {
            url1 = url1.replace("/default.html", "");
            if (url1.compareTo(url2) == 0) {
                return true;
            }
        }

        if (url2.indexOf("default.html") != -1) {
            url2 = url2.replace("/default.html", "");
            if (url1.compareTo(url2) == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resume hook. A USB device's page first gets an "onResume" command on a background thread.
     * Then the oMass control and provider resume and the pause flag is cleared.
     */
    void resumeService() {
        if (isLoading == true) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((Home) context).runJavaCmd2(RecordPageId, "onResume", new String[0]);
                    } catch (Exception localException) {
                        localException.printStackTrace();
                    }
                }
            }).start();
        }

        omassCtrl.onResume();
        pageProvider.onResume();
        runState.paused = false;
    }

    /**
     * Sends the URL stop command and clears the run flag only; bound services, the wake lock and
     * locks are left as they are.
     */
    public void stopOmassDevice(boolean clearStatus) {
        if (useOmassUrl == true) {
            runUrlCommand(-1, -1, String.format("omass://stop"));
        }

        runState.enabled = false;
    }

    /**
     * Pause hook, the reverse of resumeService: a USB page gets "onPause", both layers pause, the
     * pause flag is set and pluginReady is cleared.
     */
    void pauseService() {
        if (isLoading == true) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((Home) context).runJavaCmd2(RecordPageId, "onPause", new String[0]);
                    } catch (Exception localException) {
                        localException.printStackTrace();
                    }
                }
            }).start();
        }

        omassCtrl.onPause();

        pageProvider.onPause();

        runState.paused = true;
        pluginReady = false;
    }

    /**
     * Teardown in order: stop USB output, unbind services, destroy the provider and the oMass
     * control, shut down USB, close the usage store, then release the base class.
     */
    void destroyAll() {
        if (isLoading == true) {
            if (AppConfig.showTips) {
                Log.d("TENS_HomeOhaDeviceCtrl", "onDestroy OmassDeviceId :" + OmassDeviceId);
            }

            omassCtrl.stopOutput(OmassDeviceId, false);
        }

        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }

        if (pluginConnection != null) {
            context.stopService(serviceIntent);
            context.unbindService(pluginConnection);
            pluginConnection = null;
        }

        pageProvider.onDestroy();

        omassCtrl.onDestroy();
        if (AppConfig.showTips) {
            Log.i("TENS", "ApponDestroy :1");
        }

        omassCtrl.shutdownUsb();
        if (AppConfig.showTips) {
            Log.i("TENS", "ApponDestroy :2");
        }

        tabMap.close();
        release();
    }

    /**
     * True whenever a transport is connected, whether or not a run is active. With isFinished, a
     * toast names the device title in Pro mode (mode 0) and the home URL otherwise, and tips add
     * debug toasts for each flag.
     */
    public boolean warnIfRunning(boolean isFinished) {
        if ((isRefreshing == true) || (isLoading == true)) {
            if (isFinished == true) {
                Context ctx = context;
                String customSiteUrl = (defaultMode == 0) ? ("\"" + defaultTitle + "\"") : ("\"" + homeUrl + "\"");

                Toast.makeText(ctx, customSiteUrl + context.getString(com.dallafen.alpha.R.string.dev_running_close_remove), Toast.LENGTH_SHORT).show();

                if (AppConfig.showTips) {
                    if (runState.enabled == true) {
                        Toast.makeText(context, "_af._isRunning", Toast.LENGTH_SHORT).show();
                    }

                    if (runState.enabled == true) {
                        Toast.makeText(context, "mbIsLock", Toast.LENGTH_SHORT).show();
                    }

                    if (isLoading == true) {
                        Toast.makeText(context, "_isUSBConnect", Toast.LENGTH_SHORT).show();
                    }

                    if (isRefreshing == true) {
                        Toast.makeText(context, "_isBluetoothConnect", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Receives each web command from onHeadersReceived with the lock state, the device title, the
     * command text and its arguments.
     */
    public interface JavaCmdListener {
        void onJavaCommand(boolean isLocked, String deviceTag, String methodName, String[] result);
    }

    public void setJavaCmdListener(JavaCmdListener jCmdListener) {
        javaCmdListener = jCmdListener;
    }

    /**
     * Runnable base holding a page index, a device id and a lock flag for subclasses; as an inner
     * class, each instance belongs to a HomeManager.
     */
    public abstract class IndexedTask implements Runnable {

        protected int pageIndex;
        protected int devId;
        protected boolean locked;

        public IndexedTask(int nPageIndex, boolean bIsLocked, int devIndex) {
            this.pageIndex = nPageIndex;
            this.devId = devIndex;
            this.locked = bIsLocked;
        }
    }

    /**
     * Set by showOpenAlert and read by its posted dialog task, so a later call before the task
     * runs changes the value shown.
     */
    float alertValue;
    /**
     * Provider index of the page last updated by updateItem's background threads.
     */
    int matchedIndex;

    /**
     * Device-side lock. It is set by onStateChanged and by updateLockState with a real page index,
     * and cleared on plug-out and USB state change. It blocks the live setters and start.
     */
    boolean isLocked = false;
    /**
     * OmassDeviceId is the plugged device, -1 after an unplug; RecordPageId is the page whose logs
     * and commands are followed, -1 when none.
     */
    int OmassDeviceId = -1, RecordPageId = -1, selectedPageId = -1;
    /**
     * Device id from the last plug-in; the start and stop paths use it for the page lock.
     */
    public int pluginDevId = -1;
    /**
     * Output mode chosen in the settings menu: the low byte is the mode, 0x100 a flag.
     */
    public static int outputMode = 0;
    /**
     * Frequency level, strength level and pulse width of the Pro panel's run.
     */
    int defaultTitleIndex, ImpulseWidth, PulseTime;
    /**
     * Start time of the current run ("yyyy-MM-dd HH:mm:ss"), the key of its record.
     */
    String recordLine = "";
    /**
     * Run-time allowance left, in seconds, while useTimeLimit is on.
     */
    int countDown;
    /**
     * Elapsed run time, in seconds, already taken from the allowance by saveRecord.
     */
    int chargedTime;
    /**
     * When on, initManagers seeds and loads the allowance and saveRecord and startRun keep it
     * current.
     */
    boolean useTimeLimit = true;
    /**
     * Customer information read by refreshStatus and shown by the Pro fragment.
     */
    int vitalIndex;
    String replaceUrl = "";
    /**
     * Set by the plug-in main-thread task, cleared by loadPageByPlugIn, plug-out and pause.
     */
    boolean pluginReady = false;

    /**
     * useProView picks the polling service bound by startService, and useOmassUrl sends settings
     * and start or stop as URL commands instead of direct control calls.
     */
    boolean useProView = true;
    boolean useOmassUrl = true;
    /**
     * Op mode saved by startService on the URL path and restored by stopAll.
     */
    int savedOpMode = 0;
    /**
     * Version of the recorded page, read by appendLog when it starts a report.
     */
    String pageVersion = null;
    public String deviceTag = "";
    /**
     * Report file name built by appendLog's background thread.
     */
    String reportFileName = "";

    /**
     * Passed to refreshAfterRun; this private flag is never changed in this class, so that call
     * receives false.
     */
    private boolean oMassFlag = false;

    /**
     * Main-thread handler; every dialog, toast-bound and fragment update from background callbacks
     * is posted through it.
     */
    Handler mainHandler;

    /**
     * Set by startService when it binds a service; every stop path unbinds it and clears it so it
     * is not unbound twice.
     */
    ServiceConnection serviceConnection = null;
    /**
     * When set, the stop paths stop serviceIntent and then unbind this connection.
     */
    ServiceConnection pluginConnection = null;
    Intent serviceIntent = new Intent();
    private JavaCmdListener javaCmdListener;

    /**
     * Logs the battery state from a battery intent. The percentage is level times 100 divided by
     * scale; for example, level 45 of scale 50 gives 90. Details are logged only when a battery is
     * present.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

            boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
            Bundle bundle = intent.getExtras();
            Log.i("Battery Info", bundle.toString());

            if (present) {
                int percentage = (level * 100 / scale);
                String tech = bundle.getString(BatteryManager.EXTRA_TECHNOLOGY);
                Log.i("Battery Info", "Technology: " + tech);
                int voltage = bundle.getInt(BatteryManager.EXTRA_VOLTAGE);
                Log.i("Battery Info", "Voltage: " + voltage + "mV");
                int temp = bundle.getInt(BatteryManager.EXTRA_TEMPERATURE);
                Log.i("Battery Info", "Temperature: " + temp);
                int avg = bundle.getInt("current_avg");
                Log.i("Battery Info", "Current: " + avg);
                Log.i("Battery Info", percentage + "%");
            } else
                Log.i("Battery Info", "Battery not present!!!");
        }
    };

    /**
     * Listener handed to both service binders. Each connect tick runs the hook installed by
     * startRun, which drives refreshProTimer, and the status and close events are ignored.
     */
    private StatusListener pollingCallback = new StatusListener() {
        @Override
        public void onConnect() {
            if (AppConfig.showTips) {
                Log.d("TENS_HomeOhaDeviceCtrl", "HomeManager runTimerUpdate :");
            }
            if (omassListener != null) {
                omassListener.execute();
            }
        }

        @Override
        public void onStatus(int curLen) {

        }

        @Override
        public void onClose() {

        }
    };
}
