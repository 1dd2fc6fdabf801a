package com.syvimex.usermanual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallafen.alpha.R;
import com.dallafen.alpha.oMassageApp;
import com.syvimex.OHA.BaseTask;
import com.syvimex.OHA.OhaCtrl;
import com.syvimex.OHA.WebCtrl.BridgeHandler;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.OhaConfig;
import com.syvimex.OHA.WebCtrl.OhaWebViewCtrl;
import com.syvimex.OHA.logging.Logger;
import com.syvimex.OHA.utility.DialogHelper;
import com.syvimex.OHA.utility.LanguageSettings;
import com.syvimex.acupuncture.AcupunctureImageList;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.HomeManager;
import com.syvimex.home.SettingStore;
import com.syvimex.oha_api.bluetooth.AppPreferences;

import app.shortener.ShortenerTestView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * Also the pull-to-refresh listener: onRefresh is registered on the SwipeRefreshLayout in
 * initViews. newInstance sets context and opens the databases before any lifecycle callback. A
 * fragment built with the plain constructor keeps context null, so onCreateView records an init
 * failure and onResume and onPause return at once.
 */
public class fra_user_manual_main extends android.support.v4.app.Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private Listener callback;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Three ids name cache folders "OhaPage_<id>" under the app's files directory. 10002 is given
     * to the background controller and is deleted before each background network load. 10001 is
     * given to the foreground controller, and 10003 keeps the previous 10001 folder.
     * prepareCacheFile moves 10001 to 10003 and 10002 to 10001, and showWebError moves 10003 back
     * to 10001 after a failed network home page.
     */
    int pageFileIdMain = 10002;
    int pageFileIdNew = 10001;
    int pageFileIdBackup = 10003;

    RelativeLayout bgLayout;

    /**
     * Null until initViews looks it up, and left null when swipeEnabled is false;
     * updateRefreshEnabled, onHomePageRefreshDone and onPageStarted2 test for null before use.
     */
    SwipeRefreshLayout refreshLayout = null;
    /**
     * Our foreground and background views.
     */
    HomeListScrollWebView webView, bgWebView;

    ProgressBar progressBar;

    /**
     * Main layout for popups
     */
    RelativeLayout popupLayout;

    /**
     * Source context.
     */
    Context context;
    private LayoutInflater inflater = null;
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * webViewCtrl drives the visible webView and bgWebViewCtrl the hidden bgWebView; both are
     * built in initViews and stay null when useMainWebView is false.
     */
    OhaWebViewCtrl webViewCtrl = null, bgWebViewCtrl = null;

    private StatusListener statusListener = null;
    private RelativeLayout errorLayout = null;
    /**
     * Last URL that failed in the visible WebView; empty means no outstanding error. It is cleared
     * when the home page starts loading with caching on, and while it is empty each finished page
     * resets errorRetryCount. The reload button and onRefresh load it again only when it starts
     * with "http".
     */
    String errorUrl = "";
    private TextView settingButton = null;
    private TextView reloadButton = null;
    GridView gridView = null;
    int gridIndex = 0;
    int gridColumns = 3;
    int gridRows = 3;
    /**
     * Database source of user manual data.
     */
    public ManualDatabase userManualDb = null;

    /**
     * Database of user saved items.
     */
    public UserItemsDatabase savedItemsDb = null;

    private UserBehaviorStore itemCursorSource = null;

    /**
     * Listener for page events.
     */
    private ImageLoadCallback pageListener = new ImageLoadCallback() {
        @Override
        public void onImageLoaded(String strUri, String strUrl, Bitmap bitmap) {
        }
    };

    /**
     * Holds grid items whose bitmap drawables onDestroy recycles.
     */
    ArrayList<UserManualGridAdapter.GridItem> searchItems = new ArrayList<UserManualGridAdapter.GridItem>();

    ArrayList<String> searchNames = new ArrayList<String>();

    ArrayList<String> searchValues = new ArrayList<String>();

    UserManualPanel mapPopupCtrl = null;

    AcupunctureImageList accMapCtrl = null;

    UserManualPointView detailPopupCtrl = null;

    public PageWebClient webPopup;

    /**
     * When false, initMainWebView and initBgWebView return at once, so webView, bgWebView and both
     * controllers stay null.
     */
    boolean useMainWebView = true;
    /**
     * When false, no SwipeRefreshLayout is looked up, onRefresh does nothing, and
     * updateRefreshEnabled leaves refresh untouched because refreshLayout is null.
     */
    boolean swipeEnabled = true;

    /**
     * Set when the visible WebView starts a page other than the home page while caching is on.
     */
    boolean needsHomeReload = false;

    /**
     * Guards Feedback and Share in openPage against a second launch; onResume clears it when the
     * user returns from the mail or share activity.
     */
    boolean feedbackOpen = false;

    /**
     * Set by hideBlocks, together with pendingHideUrl, when it is called before webViewCtrl
     * exists, and cleared by the next call that finds the controller.
     */
    boolean hasPendingHideBlocks = false;

    String pendingHideUrl = "";

    Thread hideBlocksThread = null;
    /**
     * Home time out counter:
     */
    int errorRetryCount = 0;

    /**
     * Set by handleBack when it leaves an about:blank page. While it is set, a finished or failing
     * load that lands on about:blank goes back one more step, so the blank page that showWebError
     * loads is skipped. The first finish on any other URL clears it.
     */
    boolean goBackToHome = false;

    /**
     * When true, an error on a page other than the home page also replaces the view with
     * about:blank, and onWebFinish hides the error bar at once instead of after 500 ms.
     */
    boolean errorMode = false;

    /**
     * Static, so shared by every instance. True sends searches and the statistics page to the main
     * WebView and lets pull-to-refresh be enabled. False routes them to webPopup, gives the
     * WebView a fixed height and keeps refresh disabled.
     */
    static boolean isPhoneLayout = true;

    /**
     * The server of the usage statistics and device lists pages; runs and tests on this machine
     * point it at a stand-in.
     */
    public static String statisticsServer = "http://203.0.113.10";

    /**
     * When to try and reload our page.
     */
    Runnable timeoutLoadHomeTask = new Runnable() {
        // Reloads the bundled home page, preferring cached content, and arms timeoutLocalHomeTask
        // to try again 5 s later. onWebFinish cancels both tasks once the home page has fully
        // finished, so the 5 s retry runs only if that has not happened.
        @Override
        public void run() {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

            if (AppConfig.showTips) {
                Log.e("user manaul", "HomePageWebView :_timeOutLoadHomePage");
            }
            // Removing before posting keeps at most one pending retry, even when this task runs
            // several times in a row.
            handler.removeCallbacks(timeoutLocalHomeTask);
            handler.postDelayed(timeoutLocalHomeTask, 5000);
            if (AppConfig.showTips) {
                Log.i("user manaul", "HomePageWebView :_timeOutLoadHomePage " + getHomePageUrl());
            }
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webView.loadUrl(getHomePageUrl());
        }
    };
    Runnable timeoutLocalHomeTask = new Runnable() {
        @Override
        public void run() {
            // Returns without reloading when the view already reports exactly this URL string.
            if (webView.getUrl().equals("file:///android_asset/html/home_page/index")) {
                if (AppConfig.showTips) {
                    Log.e("user manaul", "HomePageWebView :_timeOutLoadHomePageLocal return");
                }
                return;
            }
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            // Clearing history keeps the back key from returning to the page that timed out.
            webView.clearHistory();
            if (AppConfig.showTips) {
                Log.e("user manaul", "HomePageWebView :_timeOutLoadHomePageLocal");
            }
            webView.loadUrl(getHomePageUrl());
        }
    };

    /**
     * Chooses the loading path. When true, home loads run on worker threads through the
     * controllers' saved folders; when false, the WebViews load the network URL directly using the
     * WebView's own cache modes.
     */
    boolean useCache = true;

    /**
     * Set by the home-load thread after it has started a load without an exception, and reset if
     * that load threw. homeLoadRetryTask and reloadWebData's failure path start a home load only
     * while it is false.
     */
    boolean homeLoaded = false;

    /**
     * Set at the end of initViews and cleared in onDestroy; onStart builds the views only while it
     * is false.
     */
    public boolean viewsInited = false;
    boolean resumed = false;
    boolean pendingFlag = false;
    int savedOrientation = -1;

    /**
     * Set once onCtrlProgressChanged reports 100; here it only appears in logs and a debug toast.
     */
    boolean homeCtrlPageDone = false;

    /**
     * Set by the background controller's finish callback and cleared by checkBgLoadDone after it
     * has swapped the prefetched page in, so one prefetch is applied once.
     */
    boolean bgLoadDone = false;
    /**
     * Latest progress of the hidden WebView, from its chrome client. reloadWebData treats 0 and
     * 100 as idle, so its wait loop keeps polling only for values 1 to 99.
     */
    int bgProgress = 0;

    /**
     * Failing URL of the background load; non-empty means that load failed. It is reset at every
     * background page start and blocks both checkBgLoadDone and reloadWebData's cache swap.
     */
    String bgErrorUrl = "";
    Thread bgThread = null;

    /**
     * Set on cancel, download failure or received error of the background load, and cleared at its
     * next page start. A finish while it is set deletes the half-written folder.
     */
    boolean bgLoadCancelled = false;
    /**
     * Semaphore for load sync.
     */
    private Semaphore loadSemaphore = null;

    /**
     * Lets a home-load thread blocked in acquire continue. The null check is needed because the
     * semaphore only exists once loadHomeWebUrl's thread has created it.
     */
    Runnable releaseSemaphoreTask = new Runnable() {
        @Override
        public void run() {
            if (loadSemaphore != null) {
                if (AppConfig.showTips) {
                    Log.i(AppConfig.defaultName, "mLoadWebViewSemaphore.release()");
                }
                loadSemaphore.release();
            }
        }
    };

    /**
     * Home loading thread.
     */
    Thread homeLoadThread = null;

    /**
     * Decides when to start the first visible home load; initMainWebView posts it with no delay
     * and it reposts itself every second. With warnIfRunning(false) true, the fragment shown and
     * resumed, and ctrlProgress below 100, it waits one second once. E.g. at 40 % the first run
     * sets homeLoadWaiting and reposts, and the second run loads because the page is shown. With
     * the check true, the page not shown and progress below 100, it polls until progress reaches
     * 100, the check turns false or the page is shown.
     */
    Runnable homeLoadRetryTask = new Runnable() {
        @Override
        public void run() {
            // Recomputed on every run, so a change in the device check between retries changes the
            // branch taken.
            boolean bIsHaveDevConnect = ((Home) context).homeManager.warnIfRunning(false);

            if (AppConfig.showTips) {
                Log.i("user manaul", "HomePageWebView initHomeWebUrl:_LoadHomePage cp1");
            }

            boolean bIsDisplay = false;

            if ((((Home) context).getCurUserManualPage() != null) && (resumed)) {
                bIsDisplay = true;
            }
            if (AppConfig.showTips) {
                if (((Home) context).getCurUserManualPage() == null) {
                    Log.i("user manaul", "HomePageWebView initHomeWebUrl:GetCurDisplayUserManualPage =null");
                }
                if (AppConfig.showTips) {
                    Log.i("user manaul", "HomePageWebView initHomeWebUrl:mbOnResume =" + resumed);
                }
            }

            if (AppConfig.showTips) {
                Log.i("user manaul", "HomePageWebView initHomeWebUrl:_LoadHomePage cp2.0 mControlWevViewProgress=" + ctrlProgress + ";bIsHaveDevConnect=" + bIsHaveDevConnect + ";bIsDisplay=" + bIsDisplay);
            }

            // Once homeLoaded is true a run does nothing and does not repost, which ends the retry
            // chain.
            if (!homeLoaded) {
                if (((ctrlProgress != 100) && (bIsHaveDevConnect) && (bIsDisplay) && (!homeLoadWaiting))) {
                    homeLoadWaiting = true;
                    if (AppConfig.showTips) {
                        Log.i("user manaul", "HomePageWebView initHomeWebUrl:_LoadHomePage cp2.1 mbIsWaitOnce=" + homeLoadWaiting);
                    }

                    handler.postDelayed(homeLoadRetryTask, 1000);
                    if (AppConfig.showTips) {
                        Log.i("user manaul", "HomePageWebView initHomeWebUrl:_LoadHomePage cp4 mControlWevViewProgress=" + ctrlProgress);
                    }
                } else if (((ctrlProgress == 100) && (bIsHaveDevConnect)) || (!bIsHaveDevConnect) || (bIsDisplay)) {
                    if (AppConfig.showTips) {
                        Log.i("user manaul", "HomePageWebView initHomeWebUrl:_LoadHomePage cp2 mControlWevViewProgress=" + ctrlProgress + ";bIsHaveDevConnect=" + bIsHaveDevConnect + ";bIsDisplay=" + bIsDisplay);
                    }

                    loadHomeWebUrl(false, true);
                    if (AppConfig.showTips) {
                        Log.i("user manaul", "HomePageWebView initHomeWebUrl:_LoadHomePage cp3");
                    }
                } else {
                    // Reached only when the device check is true, the page is not shown and
                    // progress is below 100.
                    handler.postDelayed(homeLoadRetryTask, 1000);
                    if (AppConfig.showTips) {
                        Log.i("user manaul", "HomePageWebView initHomeWebUrl:_LoadHomePage cp4 mControlWevViewProgress=" + ctrlProgress);
                    }
                }
            }
        }
    };

    /**
     * Makes the one-second wait for a shown page happen once; nothing in this class clears it, so
     * later runs in that state load at once.
     */
    boolean homeLoadWaiting = false;

    /**
     * Current home page load percent.
     */
    int ctrlProgress = 0;

    String searchQuery = "";

    /**
     * Interface to report loading status.
     */
    public interface StatusListener {
        /**
         * Carries an error flag and a number. onStart sends false and 0 in the tablet layout, and
         * onRefresh sends the row count of itemCursorSource.queryItems().
         */
        public void onStatusChanged(boolean wasError, int progress);
    }

    int pendingCount = 0;

    /**
     * Counts regular files below dir, recursing into subfolders without counting the folders
     * themselves. A null listFiles (missing folder, plain file or I/O error) counts as 0. A folder
     * holding a.html and sub/ with b.js and c.css gives 3; prepareCacheFile needs more than 10
     * before it promotes a prefetched folder.
     */
    public static int countFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        int count = 0;
        for (File file : files) {
            if (file.isDirectory()) {
                count += countFiles(file);
            } else {
                count++;
            }
        }
        return count;
    }

    /**
     * attach runs here, so the returned fragment already has its context and open databases.
     */
    public static fra_user_manual_main newInstance(Context cxt, OhaCtrl o) {
        fra_user_manual_main fragment = new fra_user_manual_main();
        fragment.attach(cxt, o);
        return fragment;
    }

    /**
     * Deletes depth first because File.delete fails on a non-empty directory. Each recursive call
     * has its own try, so an exception inside one child is printed and the loop moves on to the
     * next child; a missing path returns at once.
     */
    private void removeDir2(File dir) {
        try {
            if (!dir.exists()) {
                return;
            }
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                for (File file : files) {
                    removeDir2(file);
                }
            }
            dir.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reopens the manual database; does nothing before attach or after onDestroy has nulled
     * userManualDb.
     */
    public void reloadDb() {
        if (context == null) {
            return;
        }
        if (userManualDb != null) {
            userManualDb.open();
        }
    }

    /**
     * The manual database object is also stored in the application's manual field. Order matters:
     * the field is set before restoreDatabases, which returns at once while it is null. The file
     * is then opened; when needsUpgrade reports true it is closed, overwritten from assets and
     * reopened. The saved-items database is opened last.
     */
    public void initDatabase() {
        if (context == null) {
            return;
        }
        Home home;
        home = (Home) context;

        ((oMassageApp) home.getApplication()).manual = new ManualDatabase(context);
        userManualDb = ((oMassageApp) home.getApplication()).manual;

        restoreDatabases(false);

        prefs = context.getSharedPreferences("SETTING", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        userManualDb.open();
        userManualDb.getVersion();

        // Closing first means the asset copy does not replace the file under an open handle;
        // reopening afterwards reads the new file.
        if (userManualDb.needsUpgrade()) {
            userManualDb.close();
            restoreDatabases(true);
            userManualDb.open();
        }

        context.getResources().getConfiguration();

        // By this point restoreDatabases has already copied UserSavedItems.db from assets if it
        // was missing.
        savedItemsDb = new UserItemsDatabase(context);
        savedItemsDb.open();
    }

    /**
     * Calls relayout on a shown detail popup and hideHelp on a shown map popup; popupLayout's
     * visibility is left as it is.
     */
    public void dismissPopups() {
        if ((detailPopupCtrl != null) && (detailPopupCtrl.mbShow)) {
            detailPopupCtrl.relayout();
        }

        if ((mapPopupCtrl != null) && (mapPopupCtrl.isShown)) {
            mapPopupCtrl.hideHelp();
        }
    }

    /**
     * Needs the inflated view, so it runs from onStart rather than attach. The visible WebView is
     * set up before the hidden one because the prefetch thread started in initBgWebView polls
     * webViewCtrl. All popups share popupLayout; each close listener hides it and refreshes the
     * action bar.
     */
    void initViews() {
        if (context == null) {
            return;
        }

        this.bgLayout = (RelativeLayout) getView().findViewById(R.id.rlBg);
        initMainWebView();
        initBgWebView();

        // When swipeEnabled is false, refreshLayout stays null.
        if (swipeEnabled) {
            this.refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.laySwipe);
            this.refreshLayout.setOnRefreshListener(this);
            this.refreshLayout.setColorSchemeColors(Color.BLUE);
        }

        // With a valid session and no page URL configured, pull-to-refresh starts disabled;
        // updateRefreshEnabled applies the same rule on later scrolls.
        if ((AppConfig.sessionValid) && (AppConfig.testPageUrl.length() == 0)) {
            refreshLayout.setEnabled(false);
        }

        popupLayout = (RelativeLayout) getView().findViewById(R.id.rRelativeLayout_us);
        popupLayout.setVisibility(View.INVISIBLE);

        accMapCtrl = new AcupunctureImageList(context);

        mapPopupCtrl = new UserManualPanel(context);
        detailPopupCtrl = new UserManualPointView(context);

        // Overlay web page used by tablet searches, the statistics page and the usage list. Its
        // API callback passes web clicks to homeManager.runUrlCommand; the other callbacks do
        // nothing.
        webPopup = new PageWebClient(context);
        webPopup.setApiHandler(new FragmentOhaWebCtrl.ApiCallback() {
            @Override
            public String onReadCommand(int nUnit, byte cmdType, byte cookie, int internalBleFlag) {
                return null;
            }

            @Override
            public String onWebClick(int nFunc, int nSub, String strValue) {
                ((Home) context).homeManager.runUrlCommand(nFunc, nSub, strValue);
                return null;
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onPageChanged(int nId) {
            }

            @Override
            public void onProgressChanged(int nId, int nPercent) {
            }

            @Override
            public void onSnapshot(int nId, Bitmap bitmap) {
            }

            @Override
            public void onPageFinished(int nId, String strTitle) {
            }

            @Override
            public void onTitleChanged(int nId, String strTitle, String strUrl) {
            }

            @Override
            public void onWriteCommand(int nUnit, byte[] command) {
            }

            @Override
            public void onPageStarted(String strTitle) {
            }

            @Override
            public void onLog(String strCommand, String strCode, boolean bFromHandler) {
            }

            @Override
            public void onPageLoaded(String strMessage) {
            }
        });

        webPopup.setImageLoadCallback(new ImageLoadCallback() {
            @Override
            public void onImageLoaded(String strUri, String strUrl, Bitmap bitmap) {
            }
        });

        webPopup.setJsCallback(new BridgeHandler() {
            @Override
            public String readCommand(int nUnit, byte cmdType, byte cookie, int internalBleFlag) {
                return null;
            }

            @Override
            public void swift() {
                // Reads the jsCallback field at call time, so a handler set later through
                // setJsCallback still receives the call.
                jsCallback.swift();
            }

            @Override
            public void writeCommand(int nUnit, byte[] command) {
            }

            @Override
            public void onTest(final String test) {
            }

            @Override
            public String command(String strCommand) {
                return null;
            }

            @Override
            public void stopPolling() {
            }
        });

        // Each popup type hides the shared popupLayout on close and lets refreshPopupState restore
        // the action bar for whatever is still shown.
        mapPopupCtrl.setCloseListener(new UserManualPanel.CloseListener() {
            @Override
            public void onClose() {
                popupLayout.setVisibility(View.INVISIBLE);
                refreshPopupState();
            }
        });

        detailPopupCtrl.setListener(new UserManualPointView.PointListener() {
            @Override
            public void onClosed() {
                popupLayout.setVisibility(View.INVISIBLE);
                refreshPopupState();
            }
        });

        webPopup.setCallback(new PageWebClient.WebOverlayCallback() {
            @Override
            public void onClose() {
                popupLayout.setVisibility(View.INVISIBLE);
                refreshPopupState();
            }
        });
        // Set only after every listener is wired; onStart tests it so views are not built twice.
        viewsInited = true;
    }

    String getHomePageUrl() {
        LanguageSettings.getLocaleTag(context);
        String homePageUrl = "file:///android_asset/html/home_page/index";
        homePageUrl += ".html";
        return homePageUrl;
    }

    /**
     * Wires the visible WebView: error bar buttons, the controller with its bridge and page
     * callbacks, WebView settings, the first home load via homeLoadRetryTask, and the scroll,
     * progress and download listeners.
     */
    void initMainWebView() {
        if (useMainWebView == false) {
            return;
        }

        webView = (HomeListScrollWebView) getView().findViewById(R.id.webView_ctrl);

        progressBar = (ProgressBar) getView().findViewById(R.id.progressbar_Horizontal);

        errorLayout = (RelativeLayout) getView().findViewById(R.id.rlErrorLayout);
        settingButton = (TextView) getView().findViewById(R.id.tvweb_setting);
        reloadButton = (TextView) getView().findViewById(R.id.tvweb_reload);

        errorLayout.setVisibility(View.INVISIBLE);
        // Opens the system Wi-Fi settings screen through the hosting activity.
        settingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((Home) context).startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 0);
            }
        });

        reloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only URLs starting with "http" are retried; an empty or file URL leaves the page
                // as it is.
                if ((errorUrl != null) && (errorUrl.startsWith("http"))) {
                    webView.loadUrl(errorUrl);
                }
            }
        });
        // Posted so it runs after layout, when getHeight and getWidth no longer return 0. The
        // error bar gets a tenth of the WebView height, e.g. 1200 px gives 120 px. The reload
        // button is set to the larger of the two button widths, e.g. 180 and 140 give 180.
        webView.post(new Runnable() {
            @Override
            public void run() {
                android.widget.RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) errorLayout.getLayoutParams();
                ll.height = webView.getHeight() / 10;
                errorLayout.setLayoutParams(ll);
                errorLayout.setVisibility(View.INVISIBLE);

                int wr = settingButton.getWidth();
                int wreload = reloadButton.getWidth();
                if (wr > wreload) {
                    reloadButton.setWidth(wr);
                } else {
                    reloadButton.setWidth(wreload);
                }
            }
        });

        // A plain WebViewClient keeps navigation inside this WebView instead of handing links to
        // another app.
        webView.setWebViewClient(new WebViewClient());

        webView.setSaveEnabled(true);
        /*
         * The primary WebViewController.
         */
        webViewCtrl = new OhaWebViewCtrl(context, webView, null, pageFileIdNew);
        webViewCtrl.setJsInterface(new BridgeHandler() {
            @Override
            public String readCommand(int nUnit, byte cmdType, byte cookie, int internalBleFlag) {
                return null;
            }

            @Override
            public void swift() {
                jsCallback.swift();
            }

            @Override
            public void writeCommand(int nUnit, byte[] command) {
            }

            @Override
            public void onTest(final String test) {
            }

            @Override
            public String command(String strCommand) {
                return null;
            }

            @Override
            public void stopPolling() {
            }
        });
        webViewCtrl.setonWebCtrl(new OhaWebViewCtrl.WebControlListener() {
            @Override
            public String onJsRequest(int nUnit, String a, String b, String strUrl) {
                if (AppConfig.showTips) {
                    Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "bg FragmentOhaWebCtrl.onWebClick :" + strUrl);
                }
                try {
                    return onWebClick(false, nUnit, a, b, strUrl);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }

            @Override
            public void onCancel() {
            }

            // Runs at each page start in the visible WebView. Statistics-server pages disable
            // pull-to-refresh, and other pages recompute it. With caching on, the controller may
            // save only the home page, matched by exact network URL or bundled prefix; any other
            // page turns saving off and sets needsHomeReload.
            @Override
            public void onPageStarted2(String url) {
                if (AppConfig.showTips) {
                    Log.d("webview", String.format("HomePageWebView.onWebStart:url=%s", url));
                }
                webView.resetTouchState();

                // indexOf(...) == 0 is a prefix test: any URL beginning with statisticsServer
                // counts as a statistics page.
                if (url.indexOf(statisticsServer) == 0) {
                    Logger.info("onWebStart" + " bIsEnableReload = false :" + url);
                    if (refreshLayout == null) {
                        return;
                    }
                    refreshLayout.setEnabled(false);
                } else {
                    Logger.info("onWebStart" + " bIsEnableReload = true :" + url);
                    updateRefreshEnabled(webView.getScrollY(), 0);
                }

                if (useCache) {
                    if ((url.compareToIgnoreCase(AppConfig.testPageUrl) == 0) || (url.indexOf("file:///android_asset/html/home_page/index") == 0)) {
                        // A fresh home page start drops the previous error, which lets onWebFinish
                        // reset errorRetryCount.
                        errorUrl = "";
                        webViewCtrl.SetIsSaveCache(true);
                    } else {
                        needsHomeReload = true;
                        webViewCtrl.SetIsSaveCache(false);
                    }
                }
            }

            // Passes the failing URL and request kind to homeManager under the "A_EX" command.
            @Override
            public void onError(String errCode, String strUrl, boolean isGetRequest) {
                ((Home) context).homeManager.sendCommand("A_EX", strUrl, isGetRequest);
            }

            @Override
            public void onDownloadFail() {
                if (AppConfig.showTips) {
                    Log.e("webview", "HomePageWebView.onWebDownloadError:");
                }
            }

            // http and https links open in an external app through ACTION_VIEW, and mailto links
            // through ACTION_SENDTO; any other scheme is ignored here.
            @Override
            public void onUrlOverride(String strUrl) {

                Intent intent;
                if ((strUrl.indexOf("http://") == 0) || (strUrl.indexOf("https://") == 0)) {
                    Uri uri2 = Uri.parse(strUrl);
                    intent = new Intent(Intent.ACTION_VIEW, uri2);
                } else if (strUrl.indexOf("mailto:") == 0) {
                    Uri uri = Uri.parse(strUrl);
                    intent = new Intent(Intent.ACTION_SENDTO, uri);
                } else {
                    return;
                }

                startActivity(intent);
            }

            // Runs when a page in the visible WebView finishes. Once the controller reports the
            // home page finished, it cancels both timeout tasks and releases loadSemaphore so the
            // waiting home-load thread can go on to hideBlocks. The network home page with no
            // outstanding error also marks the network load done. Then it handles the back-to-home
            // skip, hides the error bar and resets errorRetryCount when no error remains.
            @Override
            public void onWebFinish(String url) {
                if (url.indexOf(statisticsServer) == 0) {
                    Logger.info("onWebFinish" + " bIsEnableReload = false :" + url);
                } else {
                    Logger.info("onWebFinish" + " bIsEnableReload = true :" + url);
                }
                updateRefreshEnabled(webView.getScrollY(), 0);

                if ((url.compareToIgnoreCase(AppConfig.testPageUrl) == 0) || (url.indexOf("file:///android_asset/html/home_page/index") == 0)) {
                    if (webViewCtrl.isPageFinished()) {
                        if (AppConfig.showTips) {
                            Log.d("webview", String.format("HomePageWebView.onWebFinish:removeCallbacks"));
                        }
                        handler.removeCallbacks(timeoutLoadHomeTask);
                        handler.removeCallbacks(timeoutLocalHomeTask);
                        if (loadSemaphore != null) {
                            loadSemaphore.release();
                        }
                        if (url.compareToIgnoreCase(AppConfig.testPageUrl) == 0) {
                            if (webViewCtrl.isPageFinished()) {
                                // The empty test is needed because indexOf("") returns 0: with
                                // errorUrl "" the first test alone would be false for every URL.
                                if ((url.indexOf(errorUrl) == -1) || (errorUrl.length() == 0)) {
                                    AppPreferences.setHomePageNetLoadDone(true);
                                }
                            }
                        }
                    }
                }

                // Posted so getUrl reflects the finished navigation. While goBackToHome is set,
                // landing on about:blank goes back once more; the first finish on a different URL
                // clears the flag.
                handler.post(new Runnable() {
                                 @Override
                                 public void run() {
                                     String strUrl = webView.getUrl();
                                     if (AppConfig.showTips) {
                                         Log.d("webview", "HomePageWebView.onWebFinish:url=" + strUrl);
                                     }

                                     if (goBackToHome) {
                                         if (strUrl.equals("about:blank")) {
                                             if (webView.canGoBack()) {
                                                 webView.goBack();
                                             }
                                         } else {
                                             goBackToHome = false;
                                         }
                                     }
                                 }
                             }
                );

                // In errorMode the bar is hidden at once unless the blank page itself finished.
                // Otherwise it is hidden 500 ms later, and only when the finished URL does not
                // contain the failing one.
                if (errorMode == true) {
                    if ((errorLayout.getVisibility() == View.VISIBLE) && (url.indexOf("about:blank") != 0))
                        errorLayout.setVisibility(View.INVISIBLE);
                } else {
                    if (AppConfig.showTips) {
                        Log.d("webview", "HomePageWebView.onWebFinish:url=" + url + ";mstrErrUrl=" + errorUrl);
                    }

                    if ((url.indexOf(errorUrl) == -1) || (errorUrl.length() == 0)) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppConfig.showTips) {
                                    Log.d("webview", "HomePageWebView.onWebFinish:mrlErrorLayout set.INVISIBLE mstrErrUrl=" + errorUrl);
                                }
                                errorLayout.setVisibility(View.INVISIBLE);
                            }
                        }, 500);
                    }
                }
                if (errorUrl != null) {
                    if (errorUrl.length() == 0) {
                        errorRetryCount = 0;
                    }
                }
            }
        });

        // During a back-to-home step, an error on about:blank goes back again. Every other error
        // goes to showWebError, whose exceptions are printed and dropped.
        webViewCtrl.setonWebUrlLoading(new OhaWebViewCtrl.UrlLoadingListener() {
            @Override
            public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
                if (AppConfig.showTips) {
                    Log.e("webview", "HomePageWebView.onReceivedError:(" + errorCode + ")description=" + description + ";failingUrl=" + failingUrl);
                }
                if ((goBackToHome) && (view.getUrl().equals("about:blank"))) {
                    if (view.canGoBack()) {
                        view.goBack();
                    }
                } else {
                    try {
                        showWebError(failingUrl, view);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        // The phone layout fills the parent; the tablet layout uses the fixed height stored in
        // AppPreferences.homeWebViewHeight.
        ViewGroup.LayoutParams pss;
        if (isPhoneLayout) {
            pss = webView.getLayoutParams();
            pss.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            pss = webView.getLayoutParams();
            pss.height = AppPreferences.homeWebViewHeight;
        }
        webView.setLayoutParams(pss);
        webView.requestFocus();
        webView.requestFocusFromTouch();

        WebSettings settings = webView.getSettings();
        // 10 * 1024 * 1024 = 10,485,760 bytes for the application cache.
        settings.setAppCacheMaxSize(10 * 1024 * 1024);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setEnableSmoothTransition(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);

        // Both WebViews point their database storage at the same app-private "databases"
        // directory.
        String databasePath = context.getDir("databases", Context.MODE_PRIVATE).getPath();
        settings.setDatabasePath(databasePath);
        settings.setSaveFormData(true);
        settings.setDomStorageEnabled(true);

        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // With showTips and vibrationEnabled both on, the method returns inside this block. No
        // home load is scheduled, and the scroll, progress and download listeners below are not
        // attached.
        boolean bIsHaveDevConnect = ((Home) context).homeManager.warnIfRunning(false);
        if (AppConfig.showTips) {
            Log.i("user manaul", "HomePageWebView initWebView: mbIsHaveCtrlPageDone=" + homeCtrlPageDone + ";bIsHaveDevConnect=" + bIsHaveDevConnect);
            if (AppConfig.vibrationEnabled) {
                return;
            }
        }

        // Posted with no delay so it runs after initViews has finished on the main thread, when
        // refreshLayout and the hidden WebView are set up.
        handler.postDelayed(homeLoadRetryTask, 0);

        webView.setOnScrollChangedCallback(new FragmentOhaWebCtrl.OnScrollChangedListener() {
            int lastScroll = 0;
            boolean flag = true;

            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                if (AppConfig.showTips) {
                    Log.d("onScroll", String.format("onScroll:%d,%d,%d,%d,%d,%d", webView.getContentHeight(), l, t, oldl, oldt, webView.getHeight()));
                }
                // getContentHeight is in CSS pixels, so it is scaled by density before the view
                // height is subtracted, giving the largest scroll offset. E.g. content 2000,
                // density 2.0 and height 1600 give 2400; a scroll top from 2395 to 2405 counts as
                // the bottom.
                float contentHeight = webView.getContentHeight() * context.getResources().getDisplayMetrics().density - webView.getHeight();

                if (AppConfig.showTips) {
                    Log.d("onScroll", String.format("onScroll:%f,%d,%d,%d,%d,%d", contentHeight, l, t, oldl, oldt, webView.getHeight()));
                }
                if (Math.abs(t - contentHeight) <= 5) {
                    // Only the tablet layout sets dragging at the bottom; the phone layout only
                    // ever clears it here.
                    if (isPhoneLayout == false) {
                        webView.dragging = true;
                    }
                } else {
                    webView.dragging = false;
                }
                if (AppConfig.showTips) {
                    Log.d("onScroll", String.format("onScroll:%f,%d", webView.getY(), webView.getBottom()));
                }
                // Pull-to-refresh follows the scroll position: updateRefreshEnabled enables it
                // only near the top.
                updateRefreshEnabled(t, 0);
            }

            @Override
            public void onScrollLockChanged(boolean dragging) {
                if (webView.scrollChangeBlocked == true) {
                    refreshLayout.setEnabled(false);
                }

                if (isPhoneLayout) {
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar appears at the first non-zero progress and disappears at 100; in the
                // phone layout, 100 also stops the refresh spinner.
                if (newProgress > 0 && progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                progressBar.setProgress(newProgress);
                progressBar.postInvalidate();
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    if (isPhoneLayout) {
                        onHomePageRefreshDone();
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        // Any download link is handed to an ACTION_VIEW intent rather than downloaded here.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

    }

    /**
     * Promotes a finished prefetch. If the network load is marked done and folder 10002 exists, it
     * counts that folder's files. With more than 10 files and testPageUrl starting with
     * companyUrl, folder 10003 is emptied, 10001 becomes 10003, 10002 becomes 10001, and the
     * result is true; with 10 or fewer files or another URL it returns false and moves nothing.
     * When the first test fails, folder 10002 is deleted and the result is true. E.g. 25 files
     * rotate; 8 files return false.
     */
    boolean prepareCacheFile() {
        File _pageOldFile = new File(context.getFilesDir(), "OhaPage_" + pageFileIdMain);
        if ((AppPreferences.homePageNetLoadDone == true) && (_pageOldFile.exists())) {
            File _pageNewFile = new File(context.getFilesDir(), "OhaPage_" + pageFileIdNew);
            File _pageBackupFile = new File(context.getFilesDir(), "OhaPage_" + pageFileIdBackup);

            int m;
            try {
                m = countFiles(_pageOldFile);
            } catch (Exception ex) {
                ex.printStackTrace();
                m = 0;
            }

            // Existence is tested again because countFiles also returns 0 for a missing folder.
            if ((_pageOldFile.exists()) && (m > 10) && (AppConfig.testPageUrl.indexOf(AppConfig.companyUrl) == 0)) {
                if (_pageBackupFile.exists()) {
                    removeDir2(_pageBackupFile);
                } else {
                    _pageBackupFile.getParentFile().mkdirs();
                }
                // Order matters: the old 10001 must move away before 10002 can take its name.
                _pageNewFile.renameTo(_pageBackupFile);
                _pageOldFile.renameTo(_pageNewFile);
            } else {
                if (AppConfig.showTips) {
                    Log.d(getTag(), String.format("_WebViewController_bg return new path is null"));
                }
                return false;
            }
        }

        // After a rotation, 10002 no longer exists, so this delete only removes a folder left when
        // the first test failed.
        File _pageDeleteFile = new File(context.getFilesDir(), "OhaPage_" + pageFileIdMain);
        if (_pageDeleteFile.exists()) {
            removeDir2(_pageDeleteFile);
        }
        return true;
    }

    /**
     * Applies a finished prefetch to the visible page. The && chain short-circuits, so
     * prepareCacheFile, which moves folders, runs only after the background load is done, the
     * network load is marked done and no background error was seen. The URL test after it then
     * requires the visible page to be the bundled or network home page. On success the visible
     * page reloads from the rotated cache and the background state is cleared, so the same
     * prefetch is not applied twice.
     */
    public void checkBgLoadDone() {
        if (context == null) return;
        if (webView == null)
            return;

        File _pageOldFile = new File(context.getFilesDir(), "OhaPage_" + pageFileIdMain);
        String strCurUrl = webView.getUrl();
        if ((strCurUrl != null)
                && (bgLoadDone == true)
                && (AppPreferences.homePageNetLoadDone == true)
                && (bgErrorUrl.length() == 0)
                && (prepareCacheFile() == true)
                && ((strCurUrl.indexOf("file:///android_asset/html/home_page/") == 0) || (strCurUrl.indexOf(AppConfig.testPageUrl) == 0))) {
            if (AppConfig.showTips) {
                Log.d(getTag(), String.format("_WebViewController_bg load progress: " + bgProgress));
            }
            initHomeWebUrl2(false);
            bgLoadDone = false;
            bgProgress = 0;
        } else {
            if (AppConfig.showTips) {
                Log.d(getTag(), "_WebViewController_bg load finish ,mstrBgErrorUrl =" + bgErrorUrl);
            }
        }
    }

    /**
     * Forced refresh of the cached home page. Any running background thread is interrupted. A new
     * thread deletes folder 10002, loads testPageUrl from the network into the hidden WebView and,
     * on success, waits for it and rotates folders before the visible controller loads the home
     * URL from the local cache. On failure the partial folder is deleted and, if no home load has
     * succeeded yet, the normal home load starts.
     */
    void reloadWebData() {

        // Only a live thread is interrupted and dropped; a finished one is simply replaced below.
        if (bgThread != null) {
            if (bgThread.isAlive()) {
                bgThread.interrupt();
                bgThread = null;
            }
        }
        // Saving is switched on before the thread starts, so the network load is written into
        // folder 10002.
        bgWebViewCtrl.SetIsSaveCache(true);

        bgThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File _pageOldFile = new File(context.getFilesDir(), "OhaPage_" + pageFileIdMain);
                    if (_pageOldFile.exists()) {
                        removeDir2(_pageOldFile);
                    }
                    Logger.info("ReloadWebData.start " + " : " + AppConfig.testPageUrl);
                    bgWebViewCtrl.runUrlLoadNetwork(AppConfig.testPageUrl);
                    Logger.info("ReloadWebData.1 " + " : " + AppConfig.testPageUrl);
                    // The error and cancel flags come from the hidden WebView's callbacks; either
                    // one means folder 10002 may be incomplete.
                    if ((bgErrorUrl.length() != 0) || (bgLoadCancelled == true)) {
                        Logger.info("ReloadWebData.1.0 " + " : " + AppConfig.testPageUrl);
                        if (_pageOldFile.exists()) {
                            removeDir2(_pageOldFile);
                        }
                        if (AppConfig.showTips) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "ReloadWebData FAIL cp1", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        if (AppConfig.showTips) {
                            Log.i("user manaul", "HomePageWebView ReloadWebData:  ReloadWebData FAIL cp1.0");
                        }
                        // The fallback runs only while no home load has succeeded, so a failed
                        // refresh does not replace a page already shown.
                        if (homeLoaded == false) {
                            if (AppConfig.showTips) {
                                Log.i("user manaul", "HomePageWebView ReloadWebData:  ReloadWebData FAIL cp1.1");
                            }

                            loadHomeWebUrl(false, true);
                        }
                        if (AppConfig.showTips) {
                            Log.i("user manaul", "HomePageWebView ReloadWebData:  ReloadWebData FAIL cp1.3");
                        }
                    } else {
                        try {
                            java.lang.Thread.sleep(100);
                            int nCount = 0;
                            // Polls every 100 ms until the controller reports finished and
                            // bgProgress is 0 or 100; e.g. progress 60 keeps waiting and 100 ends
                            // it. An interrupt during sleep ends the wait through the catch, and
                            // execution continues to the cache swap.
                            while (!bgWebViewCtrl.isPageFinished() || (bgProgress < 100 && bgProgress != 0)) {
                                java.lang.Thread.sleep(100);
                                nCount++;
                                Logger.info("ReloadWebData.wait cp1 nCount " + " : " + nCount);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The visible page is switched only when prepareCacheFile reports true;
                        // with a thin folder it keeps its current page.
                        if (prepareCacheFile() == true) {
                            Logger.info("ReloadWebData.runUrlLoadLoca " + " : " + AppConfig.testPageUrl);
                            webViewCtrl.runUrlLoadLocal(AppConfig.testPageUrl, true);
                        }
                        Logger.info("ReloadWebData.2 " + " : " + AppConfig.testPageUrl);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any exception from the load also discards folder 10002 and falls back to the
                    // normal home load.
                    File _pageOldFile2 = new File(context.getFilesDir(), "OhaPage_" + pageFileIdMain);
                    if (_pageOldFile2.exists()) {
                        removeDir2(_pageOldFile2);
                    }
                    if (AppConfig.showTips) {
                        handler.post(new BaseTask(ex.toString()) {
                            @Override
                            public void run() {
                                Toast.makeText(context, "ReloadWebData FAIL cp2:+mbIsHaveCtrlPageDone" + homeCtrlPageDone, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    if (homeLoaded == false) {
                        loadHomeWebUrl(false, true);
                    }
                }
            }
        });
        bgThread.start();
    }

    /**
     * Sets up the hidden WebView that prefetches the network home page. Its controller saves into
     * folder 10002, and its callbacks record progress, finish, cancel and error in the bg fields
     * that checkBgLoadDone and reloadWebData read. With caching on, a worker thread waits for an
     * idle moment before starting the prefetch; without caching the page is loaded at once.
     */
    void initBgWebView() {
        if (useMainWebView == false) {
            return;
        }

        bgWebView = (HomeListScrollWebView) getView().findViewById(R.id.webView_ctrl_bg);

        bgWebView.setWebViewClient(new WebViewClient());

        bgWebView.setSaveEnabled(true);
        bgWebViewCtrl = new OhaWebViewCtrl(context, bgWebView, null, pageFileIdMain);
        bgWebViewCtrl.setJsInterface(new BridgeHandler() {
            @Override
            public String readCommand(int nUnit, byte cmdType, byte cookie, int internalBleFlag) {
                return null;
            }

            @Override
            public void swift() {
            }

            @Override
            public void writeCommand(int nUnit, byte[] command) {
            }

            @Override
            public void onTest(final String test) {
            }

            @Override
            public String command(String strCommand) {
                return null;
            }

            @Override
            public void stopPolling() {
            }
        });
        bgWebViewCtrl.setonWebCtrl(new OhaWebViewCtrl.WebControlListener() {
            @Override
            public String onJsRequest(int nUnit, String a, String b, String strUrl) {
                return null;
            }

            // A cancelled load marks the background state failed and stops the refresh spinner.
            @Override
            public void onCancel() {
                bgLoadCancelled = true;
                if (AppConfig.showTips) {
                    Log.d("webview", "HomePageWebView _WebViewController_bg.onWebLoadCancel");
                }
                onHomePageRefreshDone();
            }

            @Override
            public void onPageStarted2(String url) {
                if (AppConfig.showTips) {
                    Log.d("webview", "HomePageWebView_WebViewController_bg.onWebStart:url=" + url);
                }
                bgWebView.resetTouchState();

                // Each background page start clears the previous result, so only the latest load's
                // flags count.
                bgWebViewCtrl.ResetPageFinished();
                bgLoadDone = false;
                bgProgress = 0;
                bgErrorUrl = "";
                bgLoadCancelled = false;
            }

            @Override
            public void onError(String errCode, String url, boolean isGetRequest) {

            }

            @Override
            public void onDownloadFail() {
                bgLoadCancelled = true;
                if (AppConfig.showTips) {
                    Log.d("webview", "HomePageWebView _WebViewController_bg.onWebDownloadError");
                }
                onHomePageRefreshDone();
            }

            @Override
            public void onUrlOverride(String strUrl) {
            }

            @Override
            public void onWebFinish(String url) {
                if (AppConfig.showTips) {
                    Log.d(getTag(), String.format("HomePageWebView _WebViewController_bg load finish ,Progress " + bgProgress));
                }
                // Only a page the controller reports as finished sets bgLoadDone and stops the
                // refresh spinner.
                if (bgWebViewCtrl.isPageFinished()) {
                    bgLoadDone = true;
                    onHomePageRefreshDone();
                }
                // An error-free finish of the exact network home URL marks the network load done
                // and keeps folder 10002; any other finish falls through and deletes it.
                if ((url.compareToIgnoreCase(AppConfig.testPageUrl) == 0) && (bgWebViewCtrl.isPageFinished()) && (bgErrorUrl.length() == 0) && (bgLoadCancelled == false)) {
                    if (AppConfig.showTips) {
                        Log.d(getTag(), String.format("HomePageWebView _WebViewController_bg load finish ,setIsHomePageNetLoadDone =true "));
                    }
                    AppPreferences.setHomePageNetLoadDone(true);
                    return;
                }
                // an incomplete background load leaves no cache behind
                File _pageOldFile = new File(context.getFilesDir(), "OhaPage_" + pageFileIdMain);
                if (_pageOldFile.exists()) {
                    removeDir2(_pageOldFile);
                }
            }
        });

        // The failing URL is kept in bgErrorUrl, so checkBgLoadDone and reloadWebData treat this
        // prefetch as failed.
        bgWebViewCtrl.setonWebUrlLoading(new OhaWebViewCtrl.UrlLoadingListener() {
            @Override
            public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
                bgLoadCancelled = true;
                bgErrorUrl = failingUrl;
                if (AppConfig.showTips) {
                    Log.d("webview", "HomePageWebView _WebViewController_bg.onReceivedError");
                }
                onHomePageRefreshDone();
            }
        });

        WebSettings webSettings = bgWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);

        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setEnableSmoothTransition(true);

        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        String databasePath = context.getDir("databases", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(databasePath);

        webSettings.setSaveFormData(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // With a valid session and no page URL, no prefetch starts, and the scroll and chrome
        // listeners below are not attached either.
        if ((AppConfig.sessionValid) && (AppConfig.testPageUrl.length() == 0)) {
            return;
        }
        if (useCache) {
            bgWebViewCtrl.SetIsSaveCache(true);
            // Prefetch thread: it sleeps 10 s, then checks every 5 s. The loop ends only after
            // more than three idle checks, and only while the current check is idle: visible page
            // finished, fragment not shown, device check false and HomeManager.runState.paused
            // true. A busy check does not reset nCheckCount, so idle checks need not be
            // consecutive. With every check idle, the prefetch starts about 30 s after the thread
            // starts.
            bgThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean bIsDisplay = false;
                    boolean bIsHaveDevConnect = false;
                    int nCheckCount = 0;
                    try {
                        if (AppConfig.showTips) {
                            Log.i("user manaul", "HomePageWebView initHomeWebUrl_bg:_LoadHomePage cp1");
                        }
                        java.lang.Thread.sleep(10000);

                        bIsHaveDevConnect = ((Home) context).homeManager.warnIfRunning(false);
                        ((Home) context).homeManager.refreshStatus();
                        if ((((Home) context).getCurUserManualPage() != null) && (resumed)) {
                            bIsDisplay = true;
                        }
                        // wait until the home page is idle for several checks in a row
                        while ((nCheckCount <= 3) || (!webViewCtrl.isPageFinished()) || (bIsDisplay) || (bIsHaveDevConnect) || (HomeManager.runState.paused == false)) {
                            if (AppConfig.showTips) {
                                Log.i("user manaul", "HomePageWebView initHomeWebUrl_bg:_LoadHomePage cp2 bIsDisplay=" + bIsDisplay + ";bIsHaveDevConnect=" + bIsHaveDevConnect + ";nCheckCount=" + nCheckCount);
                            }
                            java.lang.Thread.sleep(5000);

                            bIsHaveDevConnect = ((Home) context).homeManager.warnIfRunning(false);
                            bIsDisplay = false;
                            if ((((Home) context).getCurUserManualPage() != null) && (resumed)) {
                                bIsDisplay = true;
                            }
                            if ((true == webViewCtrl.isPageFinished()) && (!bIsDisplay) && (!bIsHaveDevConnect) && (HomeManager.runState.paused == true)) {
                                nCheckCount++;
                            }
                        }
                        if (AppConfig.showTips) {
                            Log.i("user manaul", "HomePageWebView initHomeWebUrl_bg:_LoadHomePage cp3 start HomeManager._af._isOnPause=" + HomeManager.runState.paused);
                        }
                        // When apiDebug is set, the host of testPageUrl must resolve first. If it
                        // does not, or the check throws, the prefetch is skipped unless darkTheme
                        // is set.
                        if (AppConfig.apiDebug) {
                            try {
                                URL urlct = new URL(AppConfig.testPageUrl);
                                String strName = urlct.getHost();
                                boolean bVerify = OhaConfig.isHostReachable(strName);
                                if (bVerify == false) {
                                    if (AppConfig.showTips) {
                                        handler.post(new BaseTask("") {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, "HomePageWebView background download cannot get dns host" + name, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }

                                    if (AppConfig.showTips) {
                                        Log.e("user manaul", "HomePageWebView initHomeWebUrl_bg:background download cannot get dns host=" + strName);
                                    }
                                    if (!AppConfig.darkTheme) {
                                        return;
                                    }
                                } else {
                                    if (AppConfig.showTips) {
                                        handler.post(new BaseTask("") {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, "Home page background download get dns host ok" + name, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                if (AppConfig.showTips) {
                                    Log.e("user manaul", "HomePageWebView initHomeWebUrl_bg:background download cannot get dns host exection=" + ex.toString());
                                }

                                if (!AppConfig.darkTheme) {
                                    return;
                                }
                            }
                        }
                        if (AppConfig.showTips) {
                            Log.i("user manaul", "HomePageWebView initHomeWebUrl_bg:_LoadHomePage cp4");
                        }
                        // Folder 10002 is cleared before the network load so it holds only files
                        // from this prefetch.
                        File _pageOldFile2 = new File(context.getFilesDir(), "OhaPage_" + pageFileIdMain);
                        if (_pageOldFile2.exists()) {
                            removeDir2(_pageOldFile2);
                        }
                        // An exception from the load or from any sleep, including the interrupt
                        // that stopBackgroundDownload sends, lands in the catch below, which
                        // deletes the partial folder.
                        bgWebViewCtrl.runUrlLoadNetwork(AppConfig.testPageUrl);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        File _pageOldFile = new File(context.getFilesDir(), "OhaPage_" + pageFileIdMain);
                        if (_pageOldFile.exists()) {
                            removeDir2(_pageOldFile);
                        }
                    }
                }
            });
            bgThread.start();
        } else {
            // Without caching, the hidden WebView loads the network URL directly with the default
            // cache mode.
            bgWebViewCtrl.SetIsSaveCache(false);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            bgWebView.loadUrl(AppConfig.testPageUrl);
        }
        bgWebView.setOnScrollChangedCallback(new FragmentOhaWebCtrl.OnScrollChangedListener() {
            int lastScroll = 0;
            boolean flag = true;

            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
            }

            @Override
            public void onScrollLockChanged(boolean dragging) {
            }
        });

        bgWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                if (AppConfig.showTips) {
                    Log.d(getTag(), String.format("Home _WebViewController_bg load progress: " + newProgress));
                }
                // Read by reloadWebData's wait loop on another thread.
                bgProgress = newProgress;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
    }

    /**
     * Starts a load of the visible home page. With caching on, it works on a new thread. Without a
     * completed network load and without force, it loads the bundled page; forced, it runs
     * reloadWebData; otherwise it loads the network home URL from the local cache, rotating
     * folders first unless silent is set. The thread then blocks on a fresh zero-permit semaphore
     * until onWebFinish, releaseSemaphoreTask or onDestroy releases it. It runs hideBlocks when
     * the device check is true and the page has finished. Without caching, it loads directly in
     * the WebView.
     */
    public void loadHomeWebUrl(boolean bforce, boolean bIsHomeWebView) {
        // freezeAll blocks every home load, including retries and forced refreshes that route
        // through here.
        if (AppConfig.freezeAll) {
            return;
        }

        if (webViewCtrl == null) {
            return;
        }
        if (useCache) {
            webViewCtrl.SetIsSaveCache(true);
            homeLoadThread = new Thread(new BaseTask(bforce, bIsHomeWebView) {
                @Override
                public void run() {
                    try {

                        Logger.info("HomePageWebView initHomeWebUrl.runUrlLoadNetwork start: cp0.0 ");

                        // forced and silent come from the BaseTask built with bforce and
                        // bIsHomeWebView.
                        if ((false == AppPreferences.homePageNetLoadDone) && (forced == false)) {
                            if (AppPreferences.homePageNetLoadDone) {
                                Logger.info("HomePageWebView initHomeWebUrl.runUrlLoadLocal_2 : " + AppConfig.testPageUrl);
                                webViewCtrl.runUrlLoadLocal(AppConfig.testPageUrl, true);
                            } else {
                                Logger.info("HomePageWebView initHomeWebUrl.runUrlLoadLocal_2 : " + getHomePageUrl());
                                webViewCtrl.runUrlLoadLocal(getHomePageUrl(), true);
                            }
                        } else {
                            Logger.info("HomePageWebView initHomeWebUrl.runUrlLoadNetwork start: cp0.1 ");
                            // A forced load hands the whole refresh to reloadWebData, which starts
                            // its own thread; this thread still continues to the semaphore wait.
                            if (forced == true) {
                                Logger.info("HomePageWebView initHomeWebUrl.runUrlLoadNetwork start: cp1 ");

                                reloadWebData();
                            } else if (false == AppPreferences.homePageNetLoadDone) {

                                webViewCtrl.runUrlLoadLocal(getHomePageUrl(), true);
                                Logger.info("HomePageWebView initHomeWebUrl.runUrlLoadLocal_1 : " + getHomePageUrl());
                            } else {
                                // silent loads from the current cache folder without rotating
                                // folders first.
                                if (silent) {
                                    Logger.info("HomePageWebView initHomeWebUrl.runUrlLoadLocal_1_2 : " + AppConfig.testPageUrl);
                                    webViewCtrl.runUrlLoadLocal(AppConfig.testPageUrl, true);
                                } else {
                                    // Runs the folder rotation before loading; the load below
                                    // happens whether or not folders moved.
                                    prepareCacheFile();
                                    Logger.info("HomePageWebView initHomeWebUrl.runUrlLoadLocal_1_2 : " + AppConfig.testPageUrl);
                                    webViewCtrl.runUrlLoadLocal(AppConfig.testPageUrl, true);
                                }
                            }
                        }
                        // Reached only when no exception was thrown, which stops homeLoadRetryTask
                        // and reloadWebData's fallback from starting more loads.
                        homeLoaded = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        homeLoaded = false;
                        Logger.error("initHomeWebUrl.runUrlLoadNetwork Exception: " + ex.toString());
                    }
                    // A fresh semaphore with no permits, so acquire blocks until release is called
                    // on this object.
                    loadSemaphore = new Semaphore(0);
                    try {
                        Logger.info("HideBlocks mLoadWebViewSemaphore : wait...start ");
                        loadSemaphore.acquire();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Logger.info("HideBlocks mLoadWebViewSemaphore : wait...end ");

                    // hideBlocks runs only when the device check is true, the page has finished
                    // and homeManager.softwareUrl is non-empty.
                    if ((((Home) context).homeManager.warnIfRunning(false)) && (webViewCtrl.isPageFinished())) {
                        String strPlugInDevUrl = ((Home) context).homeManager.softwareUrl;
                        if (AppConfig.showTips) {
                            Log.d("webview", String.format("HomePageWebView.HideBlocks:isPageFinished:strPlugInDevUrl=" + strPlugInDevUrl));
                        }
                        if ((strPlugInDevUrl != null) && (strPlugInDevUrl.length() > 0)) {
                            if (AppConfig.showTips) {
                                Log.d("webview", String.format("HomePageWebView.HideBlocks strPlugInDevUrl=" + strPlugInDevUrl));
                            }
                            hideBlocks(strPlugInDevUrl);
                        }
                    }
                }
            });
            homeLoadThread.start();
        } else {
            Logger.info("initHomeWebUrl.SetIsSaveCache(false) ");
            webViewCtrl.SetIsSaveCache(false);
            WebSettings webSettings = webView.getSettings();

            // bannerEnabled, or no completed network load, shows the bundled page. Otherwise the
            // network URL loads with LOAD_DEFAULT when forced and LOAD_CACHE_ONLY when not, so an
            // unforced load does not use the network.
            if ((AppConfig.bannerEnabled == true) || (false == AppPreferences.homePageNetLoadDone)) {
                webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                webView.loadUrl(getHomePageUrl());
            } else {
                if (bforce == true) {
                    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                    Logger.info("initHomeWebUrl.LOAD_DEFAULT ");
                } else {
                    webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
                    Logger.info("initHomeWebUrl.LOAD_CACHE_ONLY ");
                }

                webView.loadUrl(AppConfig.testPageUrl);
            }
        }
    }

    /**
     * Same as loadHomeWebUrl with bIsHomeWebView false; any exception is printed and dropped.
     */
    public void initHomeWebUrl2(final boolean bforce) {
        if (AppConfig.showTips) {
            Log.i("user manaul", "HomePageWebView.initHomeWebUrl  cp4");
        }

        try {
            loadHomeWebUrl(bforce, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Handles a chosen search item. query is the item label, compared with the two search-engine
     * labels from resources and with "http"; the text searched is home.searchText. In the phone
     * layout the search page loads in the main WebView, and the method then goes on to the
     * database lookups, which decide the result. In the tablet layout the page opens in webPopup
     * and true is returned at once.
     */
    public boolean handleSearch(String query) {
        if (context == null) {
            return false;
        }
        // Open popups are asked to close first.
        closePopups();

        Home home = (Home) context;
        searchQuery = home.searchText;

        String strSearch = this.context.getString(R.string.google_search);
        String strBaidu = this.context.getString(R.string.baidu_search);

        // Phone layout: the search page replaces the home page in the main WebView with
        // LOAD_DEFAULT and cache saving off, so it is not written into the home cache folder.
        if (isPhoneLayout) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            if (query.equals(strBaidu)) {
                try {
                    String strUrlBaidu = "http://www.baidu.com/s?wd=" + searchQuery;
                    webViewCtrl.SetIsSaveCache(false);
                    webView.loadUrl(strUrlBaidu);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (query.equals(strSearch)) {
                try {
                    String strUrlGoogle = "https://www.google.com/search?oe=UTF-8&ie=UTF-8&q=" + searchQuery;
                    webViewCtrl.SetIsSaveCache(false);
                    webView.loadUrl(strUrlGoogle);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (query.equals("http") && isWebUrl(searchQuery)) {
                webViewCtrl.SetIsSaveCache(false);
                webView.loadUrl(searchQuery);
            }
        } else {
            if (query.equals(strBaidu)) {
                home.hideActionBar();
                webPopup.showWebView(popupLayout, searchQuery, strBaidu);
                popupLayout.setVisibility(View.VISIBLE);
                popupLayout.bringToFront();
                return true;
            } else if (query.equals(strSearch)) {
                home.hideActionBar();
                webPopup.showWebView(popupLayout, searchQuery, strSearch);
                popupLayout.setVisibility(View.VISIBLE);
                popupLayout.bringToFront();
                return true;
            } else if (query.equals("http") && isWebUrl(searchQuery)) {
                home.hideActionBar();
                webPopup.showWebView(popupLayout, searchQuery, "");
                popupLayout.setVisibility(View.VISIBLE);
                popupLayout.bringToFront();
                return true;
            }
        }

        // Lookup order: a position name opens the detail popup in mode 9 with the points help
        // texts and increments its press count. Otherwise a reflect-region unit id opens it in
        // mode 8 with the reflect help texts. Otherwise a sick name opens the map popup in mode 0,
        // and anything else returns false. Each hit first switches the host to page 1.
        if (this.userManualDb.hasPositionName(query)) {
            String[] helps;
            ((Home) context).switchPage(1);

            helps = this.context.getResources().getStringArray(R.array.points_helps);
            this.userManualDb.incrementPositionPressCount(query);
            detailPopupCtrl.show3(popupLayout, 9, query, helps);
        } else {
            String grp = this.userManualDb.getUnitIdByReflectRegion(query);
            if (grp.equals("")) {
                if (this.userManualDb.hasPositionForSick(query)) {
                    ((Home) context).switchPage(1);
                    mapPopupCtrl.show2(popupLayout, 0, query);
                } else {
                    return false;
                }
            } else {
                String[] helps;
                ((Home) context).switchPage(1);

                helps = this.context.getResources().getStringArray(R.array.reflect_helps);
                detailPopupCtrl.show3(popupLayout, 8, query, helps);
            }
        }

        popupLayout.setVisibility(View.VISIBLE);
        popupLayout.bringToFront();

        return true;
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Takes the first row for the sick name, reads its unit_id, and walks that unit's cure links
     * until a position has valid coordinates. No row, or no valid position, gives false. E.g.
     * links P1 (invalid) and P2 (valid) stop at P2 with true.
     */
    public boolean hasSickPosition(String strSickName) {
        boolean isFound = false;

        Cursor cur, subCur;
        String strUnitId = "";
        String strPosId = "";

        cur = this.userManualDb.getPositionsBySickFlagOne(strSickName);

        if ((cur != null) && (cur.getCount() > 0) && (cur.moveToFirst())) {
            int unitNameIndex = cur.getColumnIndex("unit_id");
            strUnitId = cur.getString(unitNameIndex);
            subCur = this.userManualDb.getSickPositionLinksByCure(strUnitId);
            if ((subCur != null) && (subCur.getCount() > 0) && (subCur.moveToFirst())) {
                new ArrayList<String>();
                boolean isValid;
                // The do-while leaves on the first valid position or when moveToNext runs out of
                // rows.
                do {
                    int acuIdIndex = subCur.getColumnIndex("sick_position_id");
                    strPosId = subCur.getString(acuIdIndex);
                    isValid = this.userManualDb.hasValidCoordinates(strPosId);
                    if (true == isValid) {
                        isFound = true;
                    }
                } while ((false == isValid) && (subCur.moveToNext()));

                subCur.close();
            }
            cur.close();
        }
        return isFound;
    }

    /**
     * Inflates the layout even when context is null; in that case the failure is recorded through
     * SettingStore.setInitUiFail(true).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        if (context == null) {
            Log.e("fra_user_manual_main", "fra_user_manual_main.onCreateView:context = null");
            SettingStore.setInitUiFail(true);
        } else {
            if (AppConfig.showTips) {
                Log.e("user manaul", "!=NULL _context null (user manaul)onCreateView");
            }
        }
        View v = inflater.inflate(R.layout.user_manual_main_view, container, false);
        return v;
    }

    @Override
    public void onAttach(Activity h) {
        super.onAttach(h);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (context == null) {
            Log.e("fra_user_manual_main", "fra_user_manual_main.onActivityCreated:context = null");
        } else {
            if (AppConfig.showTips) {
                Log.e("user manaul", "!=NULL _context null (user manaul)onActivityCreated");
            }
        }
    }

    /**
     * Views are built here the first time, and again after onDestroy has cleared viewsInited. The
     * tablet layout then posts a status report with no error and a count of 0.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (context == null) {
            Log.e("fra_user_manual_main", "fra_user_manual_main.onStart:context = null");
        } else {
            if (AppConfig.showTips) {
                Log.e("user manaul", "!=NULL _context null (fra_user_manual_main)onStart");
            }
        }

        if (AppConfig.showTips) {
            Log.i("gridview", "fra_user_maniual_main onStart  cp1");
        }
        if (false == viewsInited) {
            if (AppConfig.showTips) {
                Log.i("gridview", "fra_user_maniual_main onStart  init");
            }
            initViews();
        }

        if (isPhoneLayout == false) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (statusListener != null) {
                        statusListener.onStatusChanged(false, 0);
                    }
                }
            });
        }
    }

    /**
     * resumed is what homeLoadRetryTask and the prefetch thread use to decide whether the page is
     * shown. feedbackOpen is cleared so Feedback and Share work again after returning from their
     * activities.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (context == null) {
            Log.e("user manaul", "HomePageWebView._context null (user manaul)onResume");
            return;
        } else {
            if (AppConfig.showTips) {
                Log.e("user manaul", "HomePageWebView.!=NULL _context null (user manaul)onResume");
            }
        }
        resumed = true;

        if (AppConfig.showTips) {
            Log.i("user manaul", "HomePageWebView.!=NULL _context null (user manaul)onResume mbOnResume=" + resumed);
        }
        feedbackOpen = false;

        refreshPopupState();

        // legacyMode shows a ShortenerTestView in popupLayout on every resume.
        if (AppConfig.legacyMode) {
            this.popupLayout.setVisibility(View.VISIBLE);
            new ShortenerTestView(context).show(this.popupLayout);
            this.popupLayout.setVisibility(View.VISIBLE);
            this.popupLayout.bringToFront();
        }
        if ((webPopup != null) && (webPopup.attached)) {
            webPopup.resumeWeb();
        }

        // Posted to run after the resume completes. When the activity's requested orientation
        // differs from home.orientation it is restored, and the fragment adapter is refreshed
        // after an "A_EVEN" command is sent.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Home home = (Home) context;
                if (home.getRequestedOrientation() != home.orientation) {
                    home.setRequestedOrientation(home.orientation);
                    if (home.fragmentAdapter != null) {

                        Logger.info("fra_user_manual_main.onResume() cp1 .notifyDataSetChanged()");

                        ((Home) context).homeManager.sendCommand("A_EVEN", "fra_user_manual_main.onResume()  .notifyDataSetChanged()", true);

                        home.fragmentAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        if (context == null) {
            Log.e("user manaul", "HomePageWebView._context null (user manaul)onPause");
            return;
        }
        // With resumed false, the prefetch thread can count idle checks and homeLoadRetryTask
        // treats the page as not shown.
        resumed = false;
        if (AppConfig.showTips) {
            Log.i("user manaul", "HomePageWebView.user manaul onPause initHomeWebUrl mbOnResume = " + resumed);
        }

        if ((webPopup != null) && (webPopup.attached)) {
            webPopup.pauseWeb();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Order: the hideBlocks thread is interrupted, the semaphore is released so a home-load thread
     * blocked in acquire can finish, and the home-load thread is interrupted. Loading then stops
     * in both WebViews and all three handler tasks are removed. If any popup is still shown it
     * returns there, leaving popups and databases open; otherwise it releases the popups, closes
     * the databases and recycles the search bitmaps.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (context == null) {
            Log.e("user manaul", "_context null (user manaul)onStopLoading");
            return;
        }

        if ((hideBlocksThread != null) && (hideBlocksThread.isAlive())) {
            hideBlocksThread.interrupt();
        }

        if (loadSemaphore != null) {
            loadSemaphore.release();
        }

        if (homeLoadThread != null) {
            if (homeLoadThread.isAlive()) {
                homeLoadThread.interrupt();
                homeLoadThread = null;
            }
        }

        webViewCtrl.onStopLoading();
        stopBackgroundDownload();
        handler.removeCallbacks(timeoutLoadHomeTask);
        handler.removeCallbacks(timeoutLocalHomeTask);
        handler.removeCallbacks(homeLoadRetryTask);

        // A shown popup stops the cleanup here, so viewsInited stays true and onStart does not
        // rebuild the views.
        if ((detailPopupCtrl != null) && (detailPopupCtrl.mbShow)) {
            return;
        }
        if ((mapPopupCtrl != null) && (mapPopupCtrl.isShown)) {
            return;
        }
        if ((webPopup != null) && (webPopup.attached)) {
            return;
        }

        if (AppConfig.showTips) {
            Log.d("webview", "fra_user_maniual_main onStopLoading ");
        }

        if (AppConfig.showTips) {
            Log.d("webview", "fra_user_maniual_main onPause set null");
        }

        // Clearing viewsInited lets onStart build fresh views if the fragment starts again.
        viewsInited = false;
        accMapCtrl.release();
        detailPopupCtrl.dismiss();
        mapPopupCtrl.close();
        accMapCtrl = null;
        detailPopupCtrl = null;
        mapPopupCtrl = null;
        webPopup = null;

        if (userManualDb != null) {
            userManualDb.close();
            userManualDb = null;
        }

        if (savedItemsDb != null) {
            savedItemsDb.close();
        }

        if (itemCursorSource != null) {
            itemCursorSource.close();
        }
        // Bitmaps are recycled, so searchItems must not be drawn after this point.
        int size = searchItems.size();
        for (int i = 0; i < size; i++) {
            Drawable drawable = searchItems.get(i).drawable;
            if (drawable instanceof BitmapDrawable) {
                ((BitmapDrawable) drawable).getBitmap().recycle();
            }
        }

        System.gc();
    }

    /**
     * Interrupts the prefetch thread, then stops, pauses and destroys the hidden WebView, and
     * deletes folder 10002 when the background page had not finished. bgWebView is null afterwards
     * until initBgWebView sets it again.
     */
    void stopBackgroundDownload() {
        if (AppConfig.showTips) {
            Log.i("user manaul", "HomePageWebView.StopBackGroundDownload cp1:" + ctrlProgress);
        }
        if ((bgThread != null) && (bgThread.isAlive())) {
            bgThread.interrupt();
            bgThread = null;
            File _pageNewFile = new File(context.getFilesDir(), "OhaPage_" + pageFileIdMain);
        }
        bgWebView.stopLoading();
        bgWebView.onPause();
        bgWebViewCtrl.onStopLoading();

        // A half-finished prefetch leaves no folder that prepareCacheFile could later promote.
        if (bgWebViewCtrl.isPageFinished() == false) {
            try {
                File _pageNewFile = new File(context.getFilesDir(), "OhaPage_" + pageFileIdMain);
                if (_pageNewFile.exists()) {
                    if (AppConfig.showTips) {
                        Log.i("user manaul", "removeDir2(_pageNewFile);");
                    }
                    removeDir2(_pageNewFile);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        bgWebView.destroy();
        bgWebView = null;
    }

    public String acuGo(String strSearch) {
        String[] values;
        values = strSearch.split(String.valueOf('\3'));
        if (values.length < 2) {
            return null;
        }
        String target = values[1];

        if (context == null) {
            return null;
        }

        try {
            ((Home) context).searchOrOpen(target);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the store link with the app title through a text/plain ACTION_SEND chooser.
     */
    void shareApp() {
        String link = getString(R.string.AppPlayLink);
        String msg = getString(R.string.IearTitle) + "\n" + link;

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.IearTitle) + getString(R.string.Share));
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.ShareMsg)));
    }

    /**
     * Posted through handler so refreshLayout is touched on the main looper, even when a worker
     * thread or background callback reports completion.
     */
    public void onHomePageRefreshDone() {
        if (AppConfig.showTips) {
            Log.d("webview", "_WebViewController onHomePageRefreshDone cp1");
        }
        if (refreshLayout != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.showTips) {
                        Log.d("webview", "_WebViewController onHomePageRefreshDone cp2");
                    }
                    refreshLayout.setRefreshing(false);
                }
            });
        }
    }

    boolean openPage(String key, String value) {

        boolean acuGoDone = true;

        if (key.equals("OneA2OneS")) {
            if (mapPopupCtrl.isShown == false) {
                popupLayout.removeAllViews();
                popupLayout.setVisibility(View.VISIBLE);
                popupLayout.bringToFront();
                mapPopupCtrl.show2(popupLayout, 2, value);
            }
        } else if (key.equals("Worker")) {
            if (mapPopupCtrl.isShown == false) {
                popupLayout.removeAllViews();
                popupLayout.setVisibility(View.VISIBLE);
                popupLayout.bringToFront();
                mapPopupCtrl.show2(popupLayout, 3, value);
            }
        } else if (key.equals("Student")) {
            if (mapPopupCtrl.isShown == false) {
                popupLayout.removeAllViews();
                popupLayout.setVisibility(View.VISIBLE);
                popupLayout.bringToFront();
                mapPopupCtrl.show2(popupLayout, 4, value);
            }
        } else if (key.equals("Man")) {
            if (mapPopupCtrl.isShown == false) {
                popupLayout.removeAllViews();
                popupLayout.setVisibility(View.VISIBLE);
                popupLayout.bringToFront();
                mapPopupCtrl.show2(popupLayout, 5, value);
            }
        } else if (key.equals("Women")) {
            if (mapPopupCtrl.isShown == false) {
                popupLayout.removeAllViews();
                popupLayout.setVisibility(View.VISIBLE);
                popupLayout.bringToFront();
                mapPopupCtrl.show2(popupLayout, 6, value);
            }
        } else if (key.equals("Beauty")) {
            if (mapPopupCtrl.isShown == false) {
                popupLayout.removeAllViews();
                popupLayout.setVisibility(View.VISIBLE);
                popupLayout.bringToFront();
                mapPopupCtrl.show2(popupLayout, 7, value);
            }
        } else if (key.equals("DetailMap")) {
            if (mapPopupCtrl.isShown == false) {
                popupLayout.removeAllViews();
                popupLayout.setVisibility(View.VISIBLE);
                popupLayout.bringToFront();
                mapPopupCtrl.show2(popupLayout, 1, value);
            }
        } else if (key.equals("ReflectMap")) {
            if (mapPopupCtrl.isShown == false) {
                popupLayout.removeAllViews();
                popupLayout.setVisibility(View.VISIBLE);
                popupLayout.bringToFront();
                mapPopupCtrl.show2(popupLayout, 8, value);
            }
        } else if (key.equals("AccMap")) {
            if (mapPopupCtrl.isShown == false) {
                popupLayout.removeAllViews();
                popupLayout.setVisibility(View.VISIBLE);
                popupLayout.bringToFront();
                mapPopupCtrl.show2(popupLayout, 9, value);
            }
        } else if (key.equals("AllAccMap")) {
            if (accMapCtrl.shown == false) {
                popupLayout.removeAllViews();
                popupLayout.setVisibility(View.VISIBLE);
                popupLayout.bringToFront();
                accMapCtrl.show(popupLayout);
            }
        } else if (key.equals("Collection")) {
            // Unlike the other map keys, Collection does not clear popupLayout before showing.
            if (mapPopupCtrl.isShown == false) {
                popupLayout.setVisibility(View.VISIBLE);
                popupLayout.bringToFront();
                mapPopupCtrl.show2(popupLayout, 10, value);
            }
        } else if (key.equals("Config")) {
            // Clears popupLayout and reports completion to the listener set through setCallback.
            popupLayout.removeAllViews();
            callback.onDone();
        } else if (key.equals("UserLoc")) {
            // The phone layout loads the statistics page into the main WebView from the network on
            // a worker thread, with the default cache mode. The tablet layout opens it in webPopup
            // unless that is already shown.
            if (isPhoneLayout == true) {
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                webViewCtrl.runUrlLoadNetwork(statisticsServer + "/statistic/OHAStatistic.html", true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                if (webPopup.attached == false) {
                    popupLayout.removeAllViews();
                    webPopup.showWebView(popupLayout, statisticsServer + "/statistic/OHAStatistic.html", "");

                }
                popupLayout.setVisibility(View.VISIBLE);
                popupLayout.bringToFront();
            }
        } else if (key.equals("TermOfUsage")) {
            // Shows a message dialog titled with open_alert_title, scaled by the host's
            // screenScale.
            String strTitle = context.getString(R.string.open_alert_title);
            Home home = (Home) getActivity();
            DialogHelper.showMessageDialog(context, strTitle, home.screenScale, true);
        } else if (key.equals("Feedback")) {
            // Builds a support mail with device details and keeps feedbackOpen set until the next
            // onResume. E.g. "Manufacturer: X\nProduct Model: Y\nSDK: 19\nVer: 4.4\n" is followed
            // by the serial when the API level is 9 or higher, the device tag when showTips is on,
            // and the version line.
            if (feedbackOpen) {
                return false;
            }
            feedbackOpen = true;
            String strResponse = null;
            String strVersion = "ver..";
            try {
                strVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String strSerial = null;
            if (android.os.Build.VERSION.SDK_INT >= 9) {
                strSerial = Build.SERIAL;
            }
            // Build.VERSION.SDK is the API level as a string.
            strResponse = "Manufacturer: " + Build.MANUFACTURER
                    + "\nProduct Model: " + Build.MODEL
                    + "\nSDK: " + Build.VERSION.SDK
                    + "\nVer: " + Build.VERSION.RELEASE
                    + "\n";

            if (strSerial != null) {
                strResponse += "Serial: " + strSerial;
            }
            if (AppConfig.showTips) {
                String strTag = ((Home) context).homeManager.deviceTag;
                if (strTag.length() > 0) {
                    strResponse += "DeviceInfo: " + strTag;
                }
            }

            strResponse += "\n" + getString(R.string.Version) + strVersion + "\n";

            Uri uri = Uri.parse("mailto:" + AppConfig.supportEmail);
            Intent i = new Intent(Intent.ACTION_SENDTO, uri);
            i.putExtra(Intent.EXTRA_TEXT, "System: Android\n" + strResponse + "\n");
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getString(R.string.mail_sujject));
            startActivity(i);
            acuGoDone = false;
        } else if (key.equals("UsageStatus")) {

            String strManufacturer = Build.MANUFACTURER;
            String strProductModel = Build.MODEL;
            String strSdk = Build.VERSION.RELEASE;
            // The query string carries the raw manufacturer and model, e.g.
            // "/oMass/AndroidDeviceOKList.php?Manufacturer=Acme&ModelName=X1" after the server
            // prefix.
            String strUrl = statisticsServer + "/oMass/AndroidDeviceOKList.php?Manufacturer=" + strManufacturer + "&ModelName=" + strProductModel;

            webPopup.showWebView(popupLayout, strUrl, "");
            popupLayout.setVisibility(View.VISIBLE);
            popupLayout.bringToFront();
        } else if (key.equals("Share")) {
            if (feedbackOpen) {
                return false;
            }
            feedbackOpen = true;
            shareApp();
        } else if (key.equals("Otg_Troubleshoot") || key.equals("Otg-Troubleshoot")) {
            ((Home) context).showOtgHelp();
        } else if (key.equals("Android_Chk_Update") || key.equals("Android-Chk-Update")) {
            ((Home) getActivity()).initReporter();
        } else {
            // Unknown keys do nothing and report false.
            acuGoDone = false;
        }

        if (AppConfig.showTips) {
            Log.d("scrobar", String.format("ScrollWebView.onScrollChanged :%d ", webView.getScrollY()));
        }
        // Refresh availability is recomputed after each popup change on every path that does not
        // return early.
        updateRefreshEnabled(webView.getScrollY(), 0);
        return acuGoDone;
    }

    /**
     * Pull-to-refresh. On the home page, or with no URL yet, bannerEnabled reloads the bundled
     * page, caching forces a network refresh through initHomeWebUrl2(true) and reloadWebData, and
     * otherwise the network URL reloads with the default cache mode. On other pages an http error
     * URL is retried, or else the current page reloads. The tablet layout also reports the
     * saved-item count.
     */
    @Override
    public void onRefresh() {
        if (swipeEnabled == false) {
            return;
        }

        this.refreshLayout.setRefreshing(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        String url = webView.getUrl();
        // Prefix tests: any bundled home_page file, or any URL starting with testPageUrl, counts
        // as the home page.
        if ((url == null) || (url.indexOf("file:///android_asset/html/home_page/") == 0) || (url.indexOf(AppConfig.testPageUrl) == 0)) {
            if (AppConfig.bannerEnabled == true) {
                webView.loadUrl(getHomePageUrl());
            } else if (useCache) {
                initHomeWebUrl2(true);
            } else {
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                webView.loadUrl(AppConfig.testPageUrl);
            }
        } else if ((errorUrl.length() > 0) && (errorUrl.startsWith("http"))) {
            // Only error URLs starting with "http" are retried; any other error falls to a plain
            // reload of the current page.
            webView.loadUrl(errorUrl);
        } else {
            webView.reload();
        }

        if (statusListener != null) {
            if (isPhoneLayout == false) {
                statusListener.onStatusChanged(false, itemCursorSource.queryItems().getCount());
            }
        }
    }

    /**
     * Handles the back key; returns true when nothing was left to go back to.
     */
    public boolean handleBack() {
        // Closes only the topmost popup, in the order detail, map, web, acupuncture list, and
        // returns false. With no popup: no WebView or no history returns true; about:blank sets
        // goBackToHome and goes back; the home page returns true; any other page goes back and
        // returns false.
        if ((detailPopupCtrl != null) && (detailPopupCtrl.mbShow)) {
            detailPopupCtrl.dismiss();
            popupLayout.setVisibility(View.INVISIBLE);
            refreshPopupState();
        } else if ((mapPopupCtrl != null) && (mapPopupCtrl.isShown)) {
            boolean isClose = mapPopupCtrl.onBackPressed();
            if (isClose) {
                mapPopupCtrl.close();
                popupLayout.setVisibility(View.INVISIBLE);
                refreshPopupState();
            }
        } else if ((webPopup != null) && (webPopup.attached)) {
            boolean needClose = webPopup.goBackOrClose();
            if (needClose) {
                webPopup.closeWebView();
                popupLayout.setVisibility(View.INVISIBLE);
                refreshPopupState();
            }
        } else if ((accMapCtrl != null) && (accMapCtrl.shown)) {
            boolean needClose = accMapCtrl.handleBack();
            if (needClose) {
                accMapCtrl.hide();
                popupLayout.setVisibility(View.INVISIBLE);
                refreshPopupState();
            }
        } else {
            if ((webView == null) || (webView.canGoBack() == false)) {
                return true;
            }
            if (webView.getUrl().indexOf("about:blank") == 0) {
                goBackToHome = true;
                webView.goBack();
            }
            if ((webView.getUrl().compareToIgnoreCase(AppConfig.testPageUrl) == 0) || (webView.getUrl().indexOf("file:///android_asset/html/home_page/index") == 0)) {
                updateRefreshEnabled(webView.getScrollY(), 0);
                return true;
            } else {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        }
        updateRefreshEnabled(webView.getScrollY(), 0);
        return false;
    }

    /**
     * Pull-to-refresh is enabled only in the phone layout, near the top (scroll and count below
     * 10), off statistics pages, with no popup shown and outside the session-without-URL state.
     * E.g. scroll 8 enables it and scroll 12 disables it. When scrolling is blocked in the tablet
     * layout, the current state is left unchanged.
     */
    void updateRefreshEnabled(int scroll, int count) {
        try {
            if ((webView.scrollChangeBlocked == true) && (isPhoneLayout == false)) {
                return;
            }

            if (refreshLayout == null) {
                return;
            }
            boolean bIsEnableReload;
            // A null URL makes indexOf throw; the catch then treats the page as reloadable.
            try {
                String strCurUrl = "";
                if (webView != null) {
                    strCurUrl = webView.getUrl();
                }
                if (strCurUrl.indexOf(statisticsServer) == 0) {
                    Logger.info("bIsEnableReload = false :" + strCurUrl);
                    bIsEnableReload = false;
                } else {
                    Logger.info("bIsEnableReload = true :" + strCurUrl);
                    bIsEnableReload = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                bIsEnableReload = true;
            }

            if ((scroll < 10) && (count < 10) && (bIsEnableReload)) {
                if (swipeEnabled == false) {
                    return;
                }
                if ((((detailPopupCtrl != null) && (detailPopupCtrl.mbShow)) || ((mapPopupCtrl != null) && (mapPopupCtrl.isShown)) || ((webPopup != null) && (webPopup.attached)) || ((accMapCtrl != null) && (accMapCtrl.shown)))) {
                    refreshLayout.setEnabled(false);
                } else if ((AppConfig.sessionValid) && (AppConfig.testPageUrl.length() == 0)) {
                    refreshLayout.setEnabled(false);
                } else if (isPhoneLayout) {
                    refreshLayout.setEnabled(true);
                } else {
                    refreshLayout.setEnabled(false);
                }

            } else {
                refreshLayout.setEnabled(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Home page failures send the view to about:blank. On the first failure with caching, an
     * existing backup folder 10003 replaces 10001 and the home page reloads from that cache;
     * without a backup, the bundled page loads and the network load is marked not done. Later
     * failures go straight to the bundled page. Other pages show the error bar, after blanking the
     * view in errorMode. E.g. a failure with a backup restores it; failing again (count 1) shows
     * the bundled page.
     */
    void showWebError(String url, WebView webView) {
        if (url.compareToIgnoreCase(AppConfig.testPageUrl) == 0) {
            if (!webView.getUrl().equals("about:blank")) {
                webView.loadUrl("about:blank");
            }
            File _pageBackupFile;
            if ((useCache) && (errorRetryCount == 0)) {
                File _pageNewFile = new File(context.getFilesDir(), "OhaPage_" + pageFileIdNew);
                _pageBackupFile = new File(context.getFilesDir(), "OhaPage_" + pageFileIdBackup);
                if (_pageBackupFile.exists()) {
                    if (_pageNewFile.exists()) {
                        removeDir2(_pageNewFile);
                    }
                    // The current 10001 folder is deleted first so the rename has a free name.
                    _pageBackupFile.renameTo(_pageNewFile);
                    initHomeWebUrl2(false);
                    if (AppConfig.showTips) {
                        Log.i("TENS", "SetWebErrorView: initHomeWebUrl(false)");
                    }
                } else {
                    if (AppConfig.showTips) {
                        Log.i("TENS", "SetWebErrorView :" + errorRetryCount);
                    }
                    webView.loadUrl(getHomePageUrl());
                    AppPreferences.setHomePageNetLoadDone(false);
                }
            } else {
                if (AppConfig.showTips) {
                    Log.i("TENS", "SetWebErrorView :" + errorRetryCount);
                }
                webView.loadUrl(getHomePageUrl());
                AppPreferences.setHomePageNetLoadDone(false);
            }

            // Counted after the choice above, so the backup is tried only on the first failure
            // since errorUrl was last empty.
            errorRetryCount++;
            errorUrl = url;
        } else {
            // errorMode replaces the failed page with about:blank before the error bar shows;
            // without it, the failed page stays visible under the bar.
            if (errorMode == true) {
                if (!webView.getUrl().equals("about:blank")) {
                    webView.loadUrl("about:blank");
                }
            }
            errorUrl = url;
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the controller page's progress; homeLoadRetryTask reads ctrlProgress to decide
     * whether to wait.
     */
    public void onCtrlProgressChanged(int nId, int nPer) {
        ctrlProgress = nPer;
        if (nPer == 100) {
            if (AppConfig.showTips) {
                Log.i("user manaul", "HomePageWebView.initHomeWebUrl CtrlWebViewProgressChanged cp1");
            }
            homeCtrlPageDone = true;
        }
    }

    /**
     * Replaces the target that swift() reaches from the popup bridge and the visible WebView's
     * bridge; the hidden WebView's bridge ignores swift().
     */
    public void setJsCallback(BridgeHandler jsCallback) {
        this.jsCallback = jsCallback;
    }

    /**
     * Default target whose methods do nothing, so swift() calls made before setJsCallback have no
     * effect.
     */
    private BridgeHandler jsCallback = new BridgeHandler() {
        @Override
        public String readCommand(int nUnit, byte cmdType, byte cookie, int internalBleFlag) {
            return null;
        }

        @Override
        public void swift() {
        }

        @Override
        public void writeCommand(int nUnit, byte[] command) {
        }

        @Override
        public void onTest(final String test) {
        }

        @Override
        public String command(String strCommand) {
            return null;
        }

        @Override
        public void stopPolling() {
        }
    };

    /**
     * Receives status reports from onStart in the tablet layout and from onRefresh.
     */
    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Notified by openPage for the "Config" key.
     */
    public interface Listener {
        public void onDone();
    }

    public void setCallback(Listener l) {
        this.callback = l;
    }

    public void setPageListener(ImageLoadCallback pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * Stores the context and opens the databases; an exception there is printed and dropped, so
     * the fragment may run with a null or unopened database.
     */
    public void attach(Context cxt, OhaCtrl o) {
        this.context = cxt;
        if (context == null) {
            Log.e("fra_user_manual_main", "fra_user_manual_main:context = null");
        }

        try {
            initDatabase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the named script command with its arguments through webViewCtrl.runJavaCmd on whatever
     * thread executes it; exceptions are printed.
     */
    private class MainPageCommandTask extends HideBlocksTask {

        public MainPageCommandTask(String name, String[] args) {
            super(name, args);
        }

        @Override
        public void run() {
            try {
                webViewCtrl.runJavaCmd(this.taskName, this.taskArgs);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Holds the command name and argument array for a script command run on its own thread.
     */
    abstract class HideBlocksTask implements Runnable {
        protected String taskName = null;
        protected String[] taskArgs = null;

        public HideBlocksTask(String name, String[] arr) {
            this.taskName = name;
            this.taskArgs = arr;
        }
    }

    /**
     * Asks the visible page to run "HideBlocks" with one argument, "S" plus the URL, e.g. "abc"
     * becomes "Sabc". Null or empty URLs do nothing, and before webViewCtrl exists the URL is only
     * recorded as pending. A still-running previous command thread is interrupted before the new
     * one starts.
     */
    public void hideBlocks(String strUrl) {
        if (strUrl == null) {
            return;
        }

        if (strUrl.length() == 0) {
            return;
        }

        if (AppConfig.showTips) {
            Log.d("webview", "HideBlocks.url:" + strUrl);
            if (AppConfig.vibrationEnabled) {
                return;
            }
        }

        try {

            String[] functionArgs = new String[1];
            functionArgs[0] = "S" + strUrl;
            if (webViewCtrl == null) {
                pendingHideUrl = strUrl;
                hasPendingHideBlocks = true;
                return;
            }
            hasPendingHideBlocks = false;
            if (hideBlocksThread != null) {
                if (hideBlocksThread.isAlive()) {
                    hideBlocksThread.interrupt();
                }
            }
            hideBlocksThread = new Thread(new com.syvimex.usermanual.MainPageCommandTask(this, "HideBlocks", functionArgs));
            hideBlocksThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String onWebClick(boolean bIsForHomeCtrl, int nUnit, String a, String b, String strUrl) {
        String intList = "";
        if (AppConfig.showTips) {
            if (bIsForHomeCtrl) {
                Log.i(com.syvimex.oha_api.API.AppConfig.logTag, nUnit + "home page.onWebClick bg:" + strUrl);
            } else {

                Log.i(com.syvimex.oha_api.API.AppConfig.logTag, nUnit + "home page.onWebClick normal:" + strUrl);
            }
        }

        if (strUrl.startsWith("oha://apiTag")) {
            return null;
        }
        if (strUrl.startsWith("oha://showToast_")) {
            return null;
        }
        if (strUrl.startsWith("oha://updateUi")) {
            return null;
        }
        if (strUrl.startsWith("oha://updateBgUrl")) {
            return null;
        }
        if (strUrl.startsWith("oha://bodySize_")) {
            return null;
        }
        if (strUrl.compareTo("oha://updateUrl") == 0) {
            return null;
        }
        if (strUrl.indexOf("oha://cookie") == 0) {
            String[] values;
            String value, strVal2;
            boolean bWriteOk;
            values = strUrl.replace("_", "_@").split("_");

            for (int i = 0, size = values.length; i < size; i++) {
                values[i] = values[i].substring(1, values[i].length());
                if (AppConfig.showTips) {
                    Log.d(getTag(), "cookie sub string " + i + ":" + values[i]);
                }
            }
            if (AppConfig.showTips) {
                Log.d(getTag(), strUrl + " : begin");
            }
            if (values.length == 4) {
                if (values[1].indexOf("write") == 0) {
                    bWriteOk = SettingStore.addCookie(bIsForHomeCtrl, 1000, values[2], values[3]);
                    if (bWriteOk == true) {
                        if (AppConfig.showTips) {
                            Log.d(getTag(), strUrl + " : ok");
                        }
                    } else {
                        if (AppConfig.showTips) {
                            Log.d(getTag(), strUrl + " : fail");
                        }
                    }
                } else if (values[1].indexOf("read") == 0) {
                    value = SettingStore.getCookie(bIsForHomeCtrl, 1000, values[2]);
                    if (AppConfig.showTips) {
                        Log.d(getTag(), strUrl + " : " + value);
                    }
                    if (value.indexOf("null") >= 0) {
                        strVal2 = values[3];
                    } else {
                        strVal2 = value;
                    }
                    return strVal2;
                }
            }

            // Three pieces with "remove" delete one key; two pieces with "removeAll" clear every
            // key for this store id.
            if (values.length == 3) {
                if (values[1].indexOf("remove") == 0) {
                    SettingStore.removeCookie(bIsForHomeCtrl, 1000, values[2]);
                }
            }
            if (values.length == 2) {
                if (values[1].indexOf("removeAll") == 0) {
                    SettingStore.clearCookieKeys(bIsForHomeCtrl, 1000);
                }
            }
            return null;
        } else if (strUrl.indexOf("oha://home") == 0) {
            String[] values;
            values = strUrl.split("_");
            if (AppConfig.showTips) {
                Log.d(getTag(), strUrl + " : begin");
            }

            if (values.length >= 3) {
                handler.post(new BaseTask(values[1], values[2], null) {
                    @Override
                    public void run() {
                        try {
                            openPage(name, label);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Log.e(fra_user_manual_main.this.getTag(), "AppSetFunClick Exception:" + ex.toString());
                        }
                    }
                });

                return "OK";
            } else {
                return null;
            }
        } else if ((strUrl.indexOf("oha://ohaUI") == 0) && (bIsForHomeCtrl)) {
            if (AppConfig.showTips) {
                Log.d("", "RunDevReadyBg by oha://ohaUI");
                return null;
            }
        } else {
            // Polling, and "alpha_" from the visible page, are acknowledged with null.
            if (strUrl.indexOf("oha://polling_") == 0) {
                return null;
            }
            if ((strUrl.indexOf("oha://alpha_") == 0) && (!bIsForHomeCtrl)) {
                return null;
            }
            if (strUrl.indexOf("ohaN://acuSearch") == 0) {
                String[] values;
                char c = '\003';
                // The query follows the '\3' separator and is also stored as the host's search
                // text. The joined list ends with a newline, e.g. suggestions "A" and "B" give
                // "A\nB\n".
                values = strUrl.split(String.valueOf(c));
                if (values.length < 2) {
                    return null;
                }

                String query;
                query = values[1];
                searchQuery = query;

                ((Home) context).searchText = searchQuery;
                Object[] items = ((Home) context).suggestionProvider.buildSuggestions(query, true, true);
                String[] strNames = Arrays.copyOf(items, items.length, String[].class);
                if (strNames != null) {
                    for (String item : strNames) {
                        intList += item + '\n';
                    }
                }
                if (AppConfig.showTips) {
                    Log.d(getTag(), String.format("_WebViewController acuSearch : " + intList));
                }
                return intList;
            }
            // Posted to the main thread; the method still returns null at once.
            if (strUrl.indexOf("ohaN://acuGo") == 0) {
                handler.post(new BaseTask(strUrl) {
                    @Override
                    public void run() {
                        try {
                            acuGo(name);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Log.e("", "acuGo Error:" + ex.toString());
                        }
                    }
                });
            }
        }
        return null;
    }

    /**
     * Copies bundled databases from assets into the app's database folder. The manual database
     * name follows the locale tag: "zh" with "CN" gives chs, other "zh" tags cht, "ko" kr, "ja"
     * ja, and anything else en; e.g. "zh-TW" gives "UserManual_cht.db". It is copied when missing
     * or when overwrite is set, while UserSavedItems.db is copied only when missing, so an
     * existing one is not replaced here.
     */
    void restoreDatabases(boolean overwrite) {
        if (this.userManualDb == null) {
            return;
        }

        if (context == null) {
            return;
        }

        Home h = (Home) context;
        h.getResources().getConfiguration();
        String locale = LanguageSettings.getLocaleTag(context);
        String abbr = "en";
        // The tests are substring checks taken in order, so a tag containing "zh" is decided by
        // the first branch even if it also contains "en".
        if (locale.indexOf("zh") != -1) {
            if (locale.indexOf("CN") != -1) {
                abbr = "chs";
            } else {
                abbr = "cht";
            }
        } else if (locale.indexOf("en") != -1) {
            abbr = "en";
        } else if (locale.indexOf("ko") != -1) {
            abbr = "kr";
            // For Korean only, one stored app version together with the host's isUpgraded flag
            // forces the copy.
            if ((AppPreferences.appVersion.equals("Beta_1.0.68")) && (h.isUpgraded)) {
                overwrite = true;
            }
        } else if (locale.indexOf("ja") != -1) {
            abbr = "ja";
        }
        // Static, so the name chosen here applies to every ManualDatabase that reads it
        // afterwards.
        ManualDatabase.databaseName = "UserManual_" + abbr + ".db";

        try {
            // the folder the helpers open, created here when no database exists yet
            String dbPath = h.getDatabasePath(ManualDatabase.databaseName).getPath();
            File _pageBackupFile = new File(dbPath);
            // An existing file is kept unless overwrite is set, as on initDatabase's upgrade path.
            if (_pageBackupFile.exists() == false || overwrite) {
                Log.v("TENS", "restore_db:File Not Exist :" + dbPath);
                _pageBackupFile.getParentFile().mkdirs();
                AssetManager am = h.getAssets();
                InputStream is = am.open("db/" + ManualDatabase.databaseName);
                OutputStream os = new FileOutputStream(dbPath);
                byte[] b = new byte[1024];
                int length;
                // read returns -1 at the end of the stream, which ends the 1 KB copy loop.
                while ((length = is.read(b)) > 0) {
                    os.write(b, 0, length);
                }
                is.close();
                os.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ioexception) {
            Log.v("TENS", "restore_db:ioexeption");
            ioexception.printStackTrace();
        }

        try {
            String dbPath = h.getDatabasePath("UserSavedItems.db").getPath();
            File _pageBackupFile = new File(dbPath);
            // No mkdirs here: this file lives in the same folder the manual database block has
            // already made sure exists.
            if (_pageBackupFile.exists() == false) {
                Log.v("TENS", "restore_db:File Not Exist :" + dbPath);
                AssetManager am = h.getAssets();
                InputStream is = am.open("db/UserSavedItems.db");
                OutputStream os = new FileOutputStream(dbPath);
                byte[] b = new byte[1024];
                int length;
                while ((length = is.read(b)) > 0) {
                    os.write(b, 0, length);
                }
                is.close();
                os.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ioexception) {
            Log.v("TENS", "restore_db:ioexeption");
            ioexception.printStackTrace();
        }
    }

    /**
     * Restores the action bar to match what is shown, and only on tab 1, the same page
     * handleSearch switches to. A shown popup sets up its own bar; with a valid session the bar is
     * left alone; otherwise the host sets up its default bar.
     */
    public void refreshPopupState() {
        if (context == null) {
            return;
        }
        Home home = (Home) context;
        // While text is typed, a showing bar keeps its search box; a closed popup's hidden bar comes back.
        if (!home.searchText.equals("") && home.getActionBar().isShowing()) {
            return;
        }

        final int homeTab = 1;

        if (home.currentTab != homeTab) {
            return;
        }

        if ((detailPopupCtrl != null) && (detailPopupCtrl.mbShow)) {
            detailPopupCtrl.setupActionBar();
            return;
        } else if ((mapPopupCtrl != null) && (mapPopupCtrl.isShown)) {
            mapPopupCtrl.setupActionBar();
            return;
        } else if ((webPopup != null) && (webPopup.attached)) {
            webPopup.initToolbar();
            return;
        }

        if (AppConfig.sessionValid) {
            return;
        }

        home.setupActionBar(false);
    }

    /**
     * Unlike handleBack, tries every popup type rather than only the topmost. The map and web
     * popups close only when their own back handling says so.
     */
    public void closePopups() {
        if ((detailPopupCtrl != null) && (detailPopupCtrl.mbShow)) {
            detailPopupCtrl.dismiss();
            popupLayout.setVisibility(View.INVISIBLE);
        }
        if ((mapPopupCtrl != null) && (mapPopupCtrl.isShown)) {
            boolean isClose = mapPopupCtrl.onBackPressed();
            if (isClose) {
                mapPopupCtrl.close();
                popupLayout.setVisibility(View.INVISIBLE);
            }
        }
        if ((webPopup != null) && (webPopup.attached)) {
            boolean isClose = webPopup.goBackOrClose();
            if (isClose) {
                webPopup.closeWebView();
                popupLayout.setVisibility(View.INVISIBLE);
            }
        }

        if ((accMapCtrl != null) && (accMapCtrl.shown)) {
            boolean needClose = accMapCtrl.handleBack();
            if (needClose) {
                accMapCtrl.hide();
                popupLayout.setVisibility(View.INVISIBLE);
                refreshPopupState();
            }
        }
    }

}
