package com.syvimex.home;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.dallafen.alpha.R;
import com.dallafen.alpha.oMassageApp;
import com.syvimex.OHA.ItemInfo;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.NetworkManager;
import com.syvimex.OHA.utility.AlertHelper;
import com.syvimex.OHA.utility.DialogHelper;
import com.syvimex.OHA.utility.SoundPlayer;
import com.syvimex.OHA.utility.UsbDeviceMonitor;
import com.syvimex.devmanager.DevManagerFragment;
import com.syvimex.dialog.InfoFragment;
import com.syvimex.dialog.OtgHelpPanel;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.usermanual.fra_user_manual_main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The launcher: hosts the pager of tabs (device manager, user manual, the oMass Pro panel when it
 * is shown, one page per device), the action bar with its search box and the settings menu, and
 * starts the managers that drive the devices.
 */
public class Home extends FragmentActivity {
    public static PowerManager.WakeLock wakeLock = null;

    public HomeManager homeManager;
    public List<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * One adapter serves as the pager adapter and as the tab model.
     */
    public PageAdapter fragmentAdapter;
    public PageAdapter tabAdapter;
    public CustomViewPager viewPager;
    /**
     * The page shown now; it is paused while the content is hidden.
     */
    public Fragment contentView;
    public View pageContainer;
    View coverView;
    ViewGroup infoContainer;
    ViewGroup helpContainer;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public int orientation;
    public int currentPageIndex = 0;
    public int currentTab = 0;
    /**
     * Tab id given to a plugin page added by PageAddTask.
     */
    public int pageType = 0;
    public float screenScale = 1.0f;
    public String searchText = "";
    public boolean isUpgraded = false;
    public boolean isDestroyed = false;
    public fra_user_manual_main userManualFragment;
    public SearchSuggester suggestionProvider;
    public final WebCtrlState webCtrlState = new WebCtrlState();
    public BrightnessController brightnessController;
    public SoundPlayer deviceHelper;

    DevManagerFragment devManagerFragment;
    InfoFragment infoFragment;
    boolean infoShown = false;
    OtgChecker otgChecker;
    UsbDeviceMonitor usbMonitor;
    OtgHelpPanel otgHelpPanel;
    NetworkManager webCtrlManager;
    BatteryChangedReceiver batteryReceiver;
    int batteryLevel = 100;
    float batteryTemperature = 0;
    boolean activityResumed = false;
    SearchView searchView;

    /**
     * The service page a web page reports, and the page that owns it.
     */
    public static class WebCtrlState {
        public final SvcPage svcPage = new SvcPage();

        public static class SvcPage {
            public int ownerId = -1;
            public boolean isSvcPage = false;
        }
    }

    /**
     * A page task run on the main thread: it carries a tab or page index, or a show flag.
     */
    abstract class TimedPageTask implements Runnable {
        int index;
        boolean show;

        TimedPageTask(int index) {
            this.index = index;
        }

        TimedPageTask(boolean show) {
            this.show = show;
        }
    }

    /**
     * Carries a plugin page's data to the main thread, where it becomes a tab.
     */
    abstract class PageAddTask implements Runnable {
        int pageId;
        String modelName, pageName, title, subtitle, softwareUrl;
        Drawable icon, selectedIcon, disabledIcon;
        boolean enabled;

        PageAddTask(int pageId, String modelName, String pageName, String title, String subtitle, Drawable icon,
                Drawable selectedIcon, Drawable disabledIcon, boolean enabled, String softwareUrl) {
            this.pageId = pageId;
            this.modelName = modelName;
            this.pageName = pageName;
            this.title = title;
            this.subtitle = subtitle;
            this.icon = icon;
            this.selectedIcon = selectedIcon;
            this.disabledIcon = disabledIcon;
            this.enabled = enabled;
            this.softwareUrl = softwareUrl;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPreferences.loadPreferences(this);
        SettingStore.loadSettings(this);
        AppConfig.applyToApi();

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            oMassageApp.version = info.versionName;
            oMassageApp.versionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        oMassageApp.logo = BitmapFactory.decodeResource(getResources(), R.drawable.omass);
        // A version other than the stored one means the app was upgraded since the last start.
        isUpgraded = oMassageApp.version != null && !oMassageApp.version.equals(AppPreferences.appVersion);
        if (isUpgraded) {
            AppPreferences.setAppVersion(oMassageApp.version);
            AppPreferences.setAppVersionCode(oMassageApp.versionCode);
        }

        screenScale = getResources().getDisplayMetrics().widthPixels / (480.0f * getResources().getDisplayMetrics().density);
        orientation = getRequestedOrientation();

        setContentView(R.layout.home);
        pageContainer = findViewById(R.id.pageContainer);
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        coverView = findViewById(R.id.coverView);
        infoContainer = (ViewGroup) findViewById(R.id.infoContainer);
        helpContainer = (ViewGroup) findViewById(R.id.helpContainer);

        brightnessController = new BrightnessController(this, mainHandler);
        deviceHelper = new SoundPlayer(this);
        suggestionProvider = new SearchSuggester(this);
        webCtrlManager = new NetworkManager(this);
        otgChecker = new OtgChecker(this);
        usbMonitor = new UsbDeviceMonitor(this);
        // A USB device that Linux sees but the USB manager does not hand over: the host is checked again.
        usbMonitor.setCallback(() -> checkUsbHostSupport(false, false));

        batteryReceiver = new BatteryChangedReceiver();
        batteryReceiver.listener = (level, temperature) -> {
            batteryLevel = level;
            batteryTemperature = temperature;
        };
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        homeManager = new HomeManager(this);
        homeManager.setListener(new DataMainList.PageListener() {
            @Override
            public void onPageAdded() {
                mainHandler.post(() -> updateTabs());
            }

            @Override
            public void onDataChanged() {
                mainHandler.post(() -> updateTabs());
            }
        });
        homeManager.setJavaCmdListener((isLocked, deviceTag, methodName, args) -> {
            FragmentOhaWebCtrl webCtrl = findWebCtrl(homeManager.RecordPageId);
            if (webCtrl != null) {
                try {
                    webCtrl.runJavaCmd(methodName, args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        homeManager.initOhaCtrl();
        homeManager.initPlugListener();
        homeManager.attachContext(this);
        homeManager.reload();

        devManagerFragment = DevManagerFragment.newInstance(this, homeManager);
        devManagerFragment.setCallback(new DevManagerActions());
        userManualFragment = fra_user_manual_main.newInstance(this, homeManager.pageProvider);
        // the manual page's Config link (openPage "Config") opens the settings menu
        userManualFragment.setCallback(() -> setInfoFlags(false, false));
        infoFragment = new InfoFragment();
        infoFragment.setListener(new InfoFragment.InfoListener() {
            @Override
            public void onModeChanged(int mode) {
                HomeManager.outputMode = mode;
            }

            @Override
            public void onSoundChanged() {
                deviceHelper.updatePlayback(false);
            }
        });

        fragmentAdapter = new PageAdapter(getSupportFragmentManager(), viewPager, fragments);
        tabAdapter = fragmentAdapter;
        fragmentAdapter.setBehaviorDao(new PageAdapter.PageSelectListener() {
            @Override
            public void onPageSelected(int position) {
                homeManager.sendCommand("A_EX", "Home page " + position + " could not be added", true);
            }
        });
        fragmentAdapter.setScrollListener(new PageAdapter.PageScrollListener() {
            @Override
            public void onPageScrolledStart(int index) {
                currentTab = index;
                contentView = fragments.get(index);
                viewPager.setCurrentPageWebView(fragmentAdapter.getWebCtrl());
                refreshHomeTitle(false);
            }
        });
        rebuildFragments();
        setupActionBar(true);

        if (AppPreferences.initialTermsAgreed) {
            checkUsbHostSupport(false, true);
        } else {
            // A new user first agrees to the terms; OK then runs the USB host check.
            DialogHelper.showTermsView(viewPager, this, "", screenScale, true);
        }
        // The daily update notice, once at start.
        try {
            new com.syvimex.update.AppUpdater(this).delayedCheckNotice(AppPreferences.inChina, mainHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        homeManager.resumeService();
        usbMonitor.startMonitoring();
        showContent(true);
    }

    @Override
    protected void onPause() {
        activityResumed = false;
        showContent(false);
        usbMonitor.stopMonitoring();
        homeManager.pauseService();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        isDestroyed = true;
        unregisterReceiver(batteryReceiver);
        releaseWakeLock();
        homeManager.destroyAll();
        deviceHelper.release();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        searchView = new SearchView(getActionBar().getThemedContext());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchOrOpen(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchText = newText;
                return false;
            }
        });
        menu.add(0, R.id.menuSearch, 0, R.string.search_hint).setActionView(searchView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, R.id.menuInfo, 1, R.string.settings_title);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuInfo) {
            setInfoFlags(false, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back goes to what is open: the OTG help, else the current tab's own back handling; the app
     * finishes only when that has nothing left to go back to.
     */
    @Override
    public void onBackPressed() {
        boolean nothingLeft;
        if (otgHelpPanel != null && otgHelpPanel.shown) {
            otgHelpPanel.handleBack();
            return;
        } else if (contentView == userManualFragment) {
            nothingLeft = userManualFragment.handleBack();
        } else if (contentView instanceof FragmentOhaWebCtrl) {
            nothingLeft = !((FragmentOhaWebCtrl) contentView).handleBack();
        } else {
            nothingLeft = contentView != devManagerFragment || !devManagerFragment.canGoBack();
        }
        if (nothingLeft) {
            super.onBackPressed();
        }
    }

    // ---- wake lock ----

    public static void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }

    /**
     * Keeps the device awake while a run is active; sleepMode chooses a CPU-only lock.
     */
    public void acquireWakeLock() {
        if (wakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(AppPreferences.sleepMode ? PowerManager.PARTIAL_WAKE_LOCK
                : PowerManager.SCREEN_DIM_WAKE_LOCK, "MyWakeLock");
        wakeLock.acquire();
    }

    // ---- tabs and pages ----

    /**
     * Builds the tab list from the page list: device manager, user manual, the Pro panel when its
     * tab is shown, then one web page per shown device page in tab order.
     */
    public void rebuildFragments() {
        List<Fragment> old = new ArrayList<Fragment>(fragments);
        fragments.clear();
        fragments.add(devManagerFragment);
        fragments.add(userManualFragment);
        boolean proShown = false;
        List<DataMainList.PageItem> shown = new ArrayList<DataMainList.PageItem>();
        for (DataMainList.PageItem page : homeManager.pages) {
            if (page.tabId < 0) {
                continue;
            }
            if (page.type == 0) {
                proShown = homeManager.trackFragment != null;
            } else {
                shown.add(page);
            }
        }
        if (proShown) {
            fragments.add(homeManager.trackFragment);
        }
        homeManager.setProTabVisible(proShown);
        Collections.sort(shown, (a, b) -> a.tabId - b.tabId);
        for (DataMainList.PageItem page : shown) {
            FragmentOhaWebCtrl webCtrl = null;
            for (Fragment f : old) {
                if (f instanceof FragmentOhaWebCtrl && ((FragmentOhaWebCtrl) f).ohaId == page.pageId) {
                    webCtrl = (FragmentOhaWebCtrl) f;
                }
            }
            fragments.add(webCtrl != null ? webCtrl : WebPageCallback.attach(this, FragmentOhaWebCtrl.newInstance(this, page, false)));
        }
        contentView = fragments.get(Math.min(currentTab, fragments.size() - 1));
        updateTabs();
    }

    /**
     * Adds a web page tab for the item and returns its tab index.
     */
    public int addPageItem(DataMainList.PageItem item) {
        fragments.add(WebPageCallback.attach(this, FragmentOhaWebCtrl.newInstance(this, item, false)));
        fragmentAdapter.notifyDataSetChanged();
        return fragments.size() - 1;
    }

    public void addNewWebPage(int pageId, String model, String pageName, String title, String subTitle, Drawable icon,
            Drawable activeIcon, Drawable inactiveIcon, boolean init) {
        mainHandler.post(new AddPluginPageTask(this, pageId, model, pageName, title, subTitle, icon, activeIcon, inactiveIcon,
                init, homeManager.softwareUrl));
    }

    /**
     * Marks a page updated on the main thread; force also reloads it.
     */
    public void updateOldPage(int pageId, boolean force) {
        mainHandler.post(new PageUpdatedTask(this, pageId));
        if (force) {
            loadPage(pageId, true);
        }
    }

    /**
     * The newly added page becomes the recorded one and is shown.
     */
    public void initPage(int pageId) {
        homeManager.RecordPageId = pageId;
        int index = tabOfPage(pageId);
        if (index != -1) {
            switchToPage(index, true);
        }
    }

    public void updateTabs() {
        fragmentAdapter.notifyDataSetChanged();
        devManagerFragment.reloadPage();
        refreshHomeTitle(false);
    }

    /**
     * Switches to a tab, or records it as current when it is current already.
     */
    public void switchPage(int index) {
        mainHandler.post(new SwitchPageTask(this, index));
    }

    public void switchToPage(int index, boolean delayed) {
        if (delayed) {
            mainHandler.postDelayed(new SelectTabTask(this, index), 300);
        } else {
            mainHandler.post(new SelectTabTask(this, index));
        }
    }

    public void switchToPageDelayed(int index) {
        switchToPage(index, true);
    }

    public void showPage(int index, boolean reload) {
        switchToPage(index, false);
        if (reload) {
            mainHandler.post(new ReloadPageTask(this, index));
        }
    }

    /**
     * Called when a page has been loaded: force reloads its tab, otherwise the tab is opened.
     */
    public void loadPage(int pageId, boolean force) {
        for (int i = 0; i < homeManager.pages.size(); i++) {
            if (homeManager.pages.get(i).pageId == pageId) {
                mainHandler.post(force ? new ReloadPageTask(this, i) : new OpenPageTask(this, i));
                return;
            }
        }
    }

    public void reloadPage(int index) {
        if (index < 0 || index >= homeManager.pages.size()) {
            return;
        }
        FragmentOhaWebCtrl webCtrl = findWebCtrl(homeManager.pages.get(index).pageId);
        if (webCtrl != null) {
            webCtrl.onRefresh();
        }
    }

    public void openPage(int index, int pageId) {
        if (tabOfPage(pageId) == -1) {
            rebuildFragments();
        }
        int tab = tabOfPage(pageId);
        if (tab != -1) {
            switchToPage(tab, false);
        }
        // A page whose view is made loads its UI; one made later asks again (initLoadPage).
        FragmentOhaWebCtrl webCtrl = findWebCtrl(pageId);
        if (webCtrl != null && webCtrl.getView() != null) {
            if (pageId == homeManager.RecordPageId) {
                webCtrl.devId = homeManager.focusedPageId;
            }
            webCtrl.pageLoaded = true;
            webCtrl.runSessionStart(false);
        }
    }

    public boolean isPageReadyByIdx(int pageId) {
        FragmentOhaWebCtrl webCtrl = findWebCtrl(pageId);
        return webCtrl != null && webCtrl.pageLoaded;
    }

    public boolean isPageLoading(int pageId) {
        FragmentOhaWebCtrl webCtrl = findWebCtrl(pageId);
        return webCtrl != null && webCtrl.isAdded() && !webCtrl.pageLoaded;
    }

    /**
     * Shows the page of a plugged device; returns false when it has no page yet.
     */
    public boolean autoSwitchPluginPage(boolean show, String model, String configUrl, String softUrl) {
        int tabId = homeManager.findPageId(model, softUrl, configUrl);
        if (tabId == -1) {
            return false;
        }
        int pageId = homeManager.findPageIdByDevice(model, softUrl, configUrl);
        if (pageId != -1) {
            homeManager.RecordPageId = pageId;
        }
        if (show) {
            switchToPage(tabId, true);
        }
        return true;
    }

    public void updateWebCtrlPages(String model, String softUrl, boolean updating, String cachedVersion, String configUrl) {
        for (Fragment f : fragments) {
            if (f instanceof FragmentOhaWebCtrl) {
                FragmentOhaWebCtrl webCtrl = (FragmentOhaWebCtrl) f;
                if (DataMainList.isSamePage(webCtrl.softUrl, webCtrl.configUrl, webCtrl.modelName, softUrl, configUrl, model)) {
                    webCtrl.pageUpdating = updating;
                }
            }
        }
    }

    public void onDevConnected(boolean btMode, String softUrl) {
        homeManager.sendCommand("A_EVEN", "Home.onDevConnected(" + btMode + "," + softUrl + ")", true);
        // The device list's icons: polling shows Bluetooth, loadOnStart the plugged USB device.
        if (btMode) {
            devManagerFragment.setPolling(true);
        } else {
            devManagerFragment.setLoadOnStart(true);
        }
        updateTabs();
    }

    /**
     * A device was unplugged: isBt tells a Bluetooth one (hasBtDev: one is still connected),
     * otherwise the USB device.
     */
    public void showDevManager(boolean isBt, boolean hasBtDev) {
        if (!isBt || !hasBtDev) {
            switchToPage(0, false);
        }
        if (isBt) {
            devManagerFragment.setPolling(hasBtDev);
        } else {
            devManagerFragment.setLoadOnStart(false);
        }
        devManagerFragment.reloadPage();
    }

    public void updateDevFragmentAsync(boolean otgOk) {
        mainHandler.post(() -> {
            devManagerFragment.setVisible(otgOk);
            devManagerFragment.reloadPage();
        });
    }

    public void onDeviceListUpdate(boolean success, ArrayList<ItemInfo> items) {
        mainHandler.post(() -> devManagerFragment.reloadPage());
    }

    public void onLoadError(String msg, boolean severe, Exception e) {
        homeManager.sendCommand("A_EX", "Home.onLoadError " + msg + (e != null ? ":" + e : ""), true);
        // OhaCtrl reports a finished load as (url, true, null) and a failed one with its exception.
        if (e != null) {
            AlertHelper.showErrorAlert(mainHandler, this, "", getString(R.string.configLoadErrMsg), getString(R.string.OK));
        }
    }

    /**
     * Tells a page that its device was plugged in or out.
     */
    public void sendToPage(int pageId, boolean plugged, String softUrl, String model, int devId) {
        FragmentOhaWebCtrl webCtrl = findWebCtrl(pageId);
        if (webCtrl == null) {
            return;
        }
        webCtrl.devId = devId;
        if (plugged) {
            webCtrl.setSoftUrl(webCtrl.configUrl, softUrl);
        }
    }

    public void onSubDevicePlugIn(String bridgeModel, String devName, String devAddr, String subModel, String subName,
            String subAddr, int ohaId) throws Exception {
        FragmentOhaWebCtrl webCtrl = findWebCtrl(ohaId);
        // The page is listed before its tab is made and laid out (its first layout sets bIsInitLoadPageFail):
        // wait up to 5 s for that, as HomeManager waits for the page.
        for (int i = 0; i < 50 && (webCtrl == null || !webCtrl.bIsInitLoadPageFail); i++) {
            Thread.sleep(100L);
            webCtrl = findWebCtrl(ohaId);
        }
        if (webCtrl == null) {
            throw new Exception("no page for " + bridgeModel);
        }
        webCtrl.subDevPlugIn(subModel, subName, subAddr);
    }

    public void onSubDevicePlugOut(String bridgeModel, String devName, String devAddr, int ohaId) throws Exception {
        FragmentOhaWebCtrl webCtrl = findWebCtrl(ohaId);
        if (webCtrl == null) {
            throw new Exception("no page for " + bridgeModel);
        }
        webCtrl.subDevPlugOut(webCtrl.subDevModelName, webCtrl.subDevSoftUrl, null);
    }

    /**
     * Runs a command from the device layer on a page's script.
     */
    public void runJavaCmd2(int pageId, String cmd, String[] args) throws Exception {
        FragmentOhaWebCtrl webCtrl = findWebCtrl(pageId);
        if (webCtrl != null) {
            webCtrl.runJavaCmd(cmd, args);
        }
    }

    /**
     * A locked page marks a run active; notify refreshes the title.
     */
    public void setPageLock(int page, boolean lock, int devId, boolean notify) {
        mainHandler.post(() -> {
            setActive(lock);
            if (notify) {
                refreshHomeTitle(false);
            }
        });
    }

    public void onDeviceLockChanged(int devIndex, boolean lock, int pageIndex, boolean notify) {
        setPageLock(pageIndex, lock, devIndex, notify);
    }

    public void setActive(boolean active) {
        HomeManager.runState.active = active;
    }

    // ---- content cover ----

    /**
     * Shows the pages, or covers and pauses them while the activity is paused.
     */
    public void showContent(boolean show) {
        // A page whose view the pager has not made yet has nothing to resume or pause.
        if (contentView != null && contentView.getView() != null) {
            mainHandler.post(new ContentVisibilityTask(this, show));
        } else {
            setCoverVisible(!show);
        }
    }

    public void setCoverVisible(boolean visible) {
        coverView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Once the content shows again, the active flag follows the run.
     */
    public void onContentShown() {
        setActive(HomeManager.runState.enabled);
        refreshHomeTitle(false);
    }

    public int getContentTop() {
        int[] location = new int[2];
        pageContainer.getLocationInWindow(location);
        return location[1];
    }

    // ---- device state ----

    public boolean isScreenOn2() {
        return ((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /**
     * On while the battery is at or below its alarm level or at or above its alarm temperature.
     */
    public boolean checkBatteryAlarm() {
        return batteryLevel <= AppPreferences.batteryAlarm || batteryTemperature >= AppPreferences.batteryTemperatureAlarm;
    }

    public void showLowPowerDialog() {
        if (checkBatteryAlarm()) {
            AlertHelper.showErrorAlert(mainHandler, this, "", getString(R.string.LowPowerMsg), getString(R.string.OK));
        }
    }

    public void terminateHome() {
        mainHandler.post(() -> {
            homeManager.terminateTens();
            showDevManager(false, false);
        });
    }

    /**
     * A USB device that connects shows that the USB host works.
     */
    public void resumeUsbState() {
        AppPreferences.setUsbOtgHostOk(true);
        updateDevFragmentAsync(true);
        homeManager.refreshStatus();
    }

    /**
     * The USB host reports whether a device is attached; one that is shows that OTG works.
     */
    public void setActivityResumed(boolean ready) {
        activityResumed = ready;
        if (ready) {
            resumeUsbState();
        }
    }

    public void showUsbError() {
        AlertHelper.showErrorAlert(mainHandler, this, "", getString(R.string.UsbCertErrorMsg), getString(R.string.OK));
    }

    public void checkUsbHostSupport(boolean showResult, boolean onlyWhenInitAppEnabled) {
        new Thread(() -> {
            homeManager.omassCtrl.setUsbEnabled(true);
            mainHandler.post(() -> {
                if (AppPreferences.usbOtgStatus == 1) {
                    if (showResult) {
                        otgChecker.showOkDialog();
                    }
                } else if (AppPreferences.usbOtgStatus == 0) {
                    otgChecker.showOtgStatus(onlyWhenInitAppEnabled);
                } else {
                    otgChecker.showErrorDialog(false, onlyWhenInitAppEnabled);
                }
            });
        }).start();
    }

    public void showOtgHelp() {
        if (otgHelpPanel == null) {
            otgHelpPanel = new OtgHelpPanel(this);
            otgHelpPanel.setListener(new OtgHelpPanel.OnHelpActionListener() {
                @Override
                public void onClose() {
                    otgHelpPanel.hide();
                }

                @Override
                public void onCheckUsb() {
                    otgChecker.showUsbCheckDialog();
                }
            });
        }
        otgHelpPanel.show(helpContainer, getString(R.string.USB_OTG_SUPPORT_STATUS));
    }

    public void onTimerFinished() {
        if (AppPreferences.enableEndSound) {
            deviceHelper.play();
        }
        if (AppPreferences.enableEndVibrate) {
            ((android.os.Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
        }
        if (AppPreferences.showEndMessage) {
            AlertHelper.showErrorAlert(mainHandler, this, "", getString(R.string.TimerEndMsg), getString(R.string.OK));
        }
    }

    /**
     * The panel's run ended (timer, limit or stop): the device output stops. A run that the panel's
     * clock ended is still on here: its record is closed, so the next run starts a new one, as the
     * stop button's path (HomeManager.stopRun) does after its notice.
     */
    public void onRunStopped() {
        if (HomeManager.runState.enabled) {
            homeManager.recordLine = "";
        }
        homeManager.stopRunning(true);
        setActive(false);
    }

    public void onPowerClick(View v) {
        if (HomeManager.runState.enabled) {
            homeManager.stopRun();
        } else {
            homeManager.onClickStart();
        }
    }

    // ---- action bar, search and menus ----

    /**
     * Gives back Home's own bar (title and search box, no popup's custom view); every popup calls
     * it with false when it closes.
     */
    public void setupActionBar(boolean search) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
            // the theme's background, in place of a popup's white one
            TypedArray style = obtainStyledAttributes(null, new int[] {android.R.attr.background}, android.R.attr.actionBarStyle, 0);
            actionBar.setBackgroundDrawable(style.getDrawable(0));
            style.recycle();
            actionBar.show();
        }
        invalidateOptionsMenu();
        refreshHomeTitle(false);
    }

    public void hideActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public int getActionBarHeight() {
        ActionBar actionBar = getActionBar();
        return (actionBar != null && actionBar.isShowing()) ? actionBar.getHeight() : 0;
    }

    /**
     * The title of the current tab: a device page shows its title and subtitle.
     */
    public void refreshHomeTitle(boolean force) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        Fragment f = (currentTab < fragments.size()) ? fragments.get(currentTab) : null;
        if (f instanceof FragmentOhaWebCtrl) {
            actionBar.setTitle(((FragmentOhaWebCtrl) f).title);
            actionBar.setSubtitle(((FragmentOhaWebCtrl) f).subtitle);
        } else {
            actionBar.setTitle(R.string.app_name);
            actionBar.setSubtitle(null);
        }
    }

    /**
     * Shows the settings menu, or hides it when it is showing. mass picks the oMass menu (a device
     * page's settings) and sub its longer form with usage history and output mode (the Pro panel's
     * settings button); the action bar's item shows the plain menu.
     */
    public void setInfoFlags(boolean mass, boolean sub) {
        infoFragment.massMode = mass;
        infoFragment.massSubMode = sub;
        if (!infoShown) {
            getFragmentManager().beginTransaction().add(R.id.infoContainer, infoFragment).commit();
        } else {
            getFragmentManager().beginTransaction().remove(infoFragment).commit();
        }
        infoShown = !infoShown;
    }

    public void clearSearchFocus() {
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    /**
     * Opens the user manual and searches it for the text.
     */
    public void searchOrOpen(String target) {
        searchText = target;
        switchPage(1);
        userManualFragment.handleSearch(target);
        // The search is done: its text goes, also from the box, which closes to its icon so that
        // a panel's title has the bar.
        searchText = "";
        if (searchView != null) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
        }
    }

    public fra_user_manual_main getCurUserManualPage() {
        return (currentTab == 1) ? userManualFragment : null;
    }

    public void showTestMode(String url) {
        setTitle(R.string.test_mode_title);
        refreshHomeTitle(true);
    }

    /**
     * Checks for a newer app version and shows the notice.
     */
    public void initReporter() {
        try {
            new com.syvimex.update.AppUpdater(this).checkUpdate(AppPreferences.inChina, mainHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public NetworkManager getWebCtrlManager() {
        return webCtrlManager;
    }

    // ---- helpers ----

    FragmentOhaWebCtrl findWebCtrl(int pageId) {
        for (Fragment f : fragments) {
            if (f instanceof FragmentOhaWebCtrl && ((FragmentOhaWebCtrl) f).ohaId == pageId) {
                return (FragmentOhaWebCtrl) f;
            }
        }
        return null;
    }

    int tabOfPage(int pageId) {
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f instanceof FragmentOhaWebCtrl && ((FragmentOhaWebCtrl) f).ohaId == pageId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The device manager's list events.
     */
    class DevManagerActions implements DevManagerFragment.DevManagerCallback {
        @Override
        public void onPageReady() {
            searchOrOpen(searchText);
        }

        @Override
        public void onLoadStart() {
            homeManager.launchBtDialog();
        }

        @Override
        public void onPageFinish() {
            checkUsbHostSupport(true, false);
        }

        @Override
        public boolean onBackPressed() {
            showOtgHelp();
            return true;
        }

        @Override
        public void onRefresh() {
            devManagerFragment.reloadPage();
        }

        @Override
        public void onDismiss(int position) {
            homeManager.defaultPageId = homeManager.pages.get(position).pageId;
            homeManager.loadPageByApp();
        }

        @Override
        public void onSelect(int position) {
            homeManager.updateItemByIndex(position);
        }

        @Override
        public void onProgress(int position) {
            showPageOf(position, false);
        }

        @Override
        public void onOrientation(int position) {
            reloadPage(position);
        }

        @Override
        public void onVisibility(int position) {
            homeManager.stopAll(true, true);
        }

        @Override
        public void onSwipe(int position) {
            if (!homeManager.warnIfRunning(true)) {
                homeManager.removePageAt(position);
                rebuildFragments();
            }
        }

        @Override
        public void onUrlRequest(int pageId, String name, String value) {
            // The list hands over the renamed page's id, not its position.
            homeManager.setTitleAndSubtitle(pageId, name, value);
            // The page's tab and the bar (refreshHomeTitle) show the new names.
            FragmentOhaWebCtrl webCtrl = findWebCtrl(pageId);
            if (webCtrl != null) {
                webCtrl.title = name;
                webCtrl.subtitle = value;
            }
            homeManager.refreshTitles();
            updateTabs();
        }

        @Override
        public void onPageError(int position) {
            showPageOf(position, true);
        }

        @Override
        public void onScroll(int position) {
            homeManager.updateDuplicateStatus(position);
            updateTabs();
        }

        /**
         * Shows the tab of a listed page; triggerReload also (re)loads or hides it.
         */
        void showPageOf(int position, boolean triggerReload) {
            int tab = homeManager.resolveDeviceState(position, triggerReload, fragments.size());
            if (tab >= 0 && tab < fragments.size()) {
                switchToPage(tab, true);
            }
        }
    }
}
