package com.syvimex.OHA.WebCtrl;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallafen.alpha.R;
import com.syvimex.OHA.logging.Logger;
import com.syvimex.OHA.utility.DialogHelper;
import com.syvimex.OHA.utility.MultiSwipeRefreshLayout;
import com.syvimex.OHA.utility.UrlResolver;
import com.syvimex.home.AppConfig;
import com.syvimex.home.DataMainList;
import com.syvimex.home.Home;
import com.syvimex.home.SettingStore;
import com.syvimex.oha_api.API.ApiConfig;
import com.syvimex.OHA.PageInfo;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.usermanual.HomeListScrollWebView;
import com.syvimex.usermanual.ImageLoadCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.Semaphore;

/**
 * Implements OnRefreshListener so the swipe layout found in initView calls onRefresh on a pull
 * gesture; the fragment itself owns every web view, timer and worker thread of one page and talks
 * to the host activity only through the listener interfaces declared at the bottom.
 */
public class FragmentOhaWebCtrl extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set only by initFromPage, not by the framework attach; the lifecycle methods test it for
     * null and return early, so a fragment recreated without newInstance inflates its layout but
     * never wires any view.
     */
    Context context;
    ProgressBar progressBar;
    RelativeLayout root_layout_web;
    TextView tvLoadDone;
    /**
     * Called without a null check from resizeWebView and initLoadPage, so setPageListener must run
     * before the fragment is resumed.
     */
    PageListener pageListener;
    OhaConfig ohaConfig;
    private WindowManager windowManager;
    private SharedPreferences prefs;
    /**
     * Every logEvent and most web callbacks go through this host callback without a null check; it
     * must be set through setApiCallback before any page loads.
     */
    ApiCallback apiCallback;
    /**
     * Prefix of bundled pages; a background URL that starts with it is reloaded in place by
     * onRefresh and makes titleFetch stop without reading a title.
     */
    String assetRoot = "file:///android_asset";
    /**
     * When false, initView never looks up the swipe layout, so swipeRefresh stays null and
     * setSwipeEnabled returns at once.
     */
    boolean swipeEnabled = true;
    MultiSwipeRefreshLayout swipeRefresh = null;
    /**
     * Main-looper handler used to post every view change from worker threads; initFromPage creates
     * it and initView creates one only if it is still null.
     */
    Handler mainHandler = null;
    /**
     * True between onResume and onPause; handleBack ignores back presses while it is false and the
     * load wait loops stop waiting once it is true.
     */
    private boolean resumed = false;
    /**
     * True once a body-size command has shrunk the control view to a band at the bottom; the
     * scroll listeners only hide or show the control view while this is set or the control view is
     * hidden.
     */
    boolean isResizeMode = false;
    /**
     * Cleared by restoreLayout and set by resetView and the non-forced setMainWebVisible path;
     * goBackBg only walks background history on its own while this is true.
     */
    boolean fullSizeLayout = true;
    /**
     * Set when the control page reports its body size (and by runBgApiUrl); while false, a forced
     * setMainWebVisible keeps the background view invisible for models whose name does not start
     * with "&".
     */
    private boolean mbIsBodySizeReceived = false;
    public String modelName = null;
    public String modelKey = null;
    public String pageName = null;
    public String title = null;
    public String subtitle = null;
    public String softUrl = null;
    public String currentUrl = null;
    public String configUrl = null;
    public String subDevSoftUrl = null;
    public String subDevModelName = null;
    public String configName = null;
    public boolean apiEnabled = true;
    public boolean tabSwitchEnabled = true;
    public int devId = -1;
    /**
     * Copied from the page item; sendUiNew does nothing unless it is true.
     */
    public boolean pageUpdating = false;
    /**
     * Sent with OHA_UiNew as the "S" argument.
     */
    public String sessionKey = "";
    public int pageIndex = -1;
    /**
     * Page id used for file paths (OhaPage_<id>), preferences and every callback to the host.
     */
    public int ohaId = -1;
    public boolean pageLoaded = false;
    public boolean resetFlag = false;
    Object waitObj = new Object();
    private boolean waitForUIDone = false;
    boolean backPending = false;
    boolean uiReady = false;
    /**
     * Monitor that the control view's load finish and the plug timeout notify, waking a thread
     * waiting for a sub-device page.
     */
    Object subDevPlugLock = new Object();
    Object idleLock = new Object();
    /**
     * Monitor that runSubDevUrlLoadLocal waits on while the stop-loading tasks run; initFromPage
     * replaces it with a fresh object, so that call must come before any thread waits on it.
     */
    Object subUiLock = new Object();
    Object waitLock = new Object();
    /**
     * Thread that delays OHA_DevReady until the control page reaches 100% progress; interrupted
     * before a new one starts, on OHA_DevOff and in onDestroy.
     */
    Thread devReadyThread = null;
    /**
     * Posted 10 s after onRefresh as a fallback so the pull-to-refresh spinner stops even if no
     * progress or finish callback arrives.
     */
    Runnable runnDoneRefresh = new Runnable() {
        @Override
        public void run() {
            onPageRefreshDone();
        }
    };
    /**
     * No-op default so setPollingEnable and setPollingIfAllowed can run before setProgressListener
     * has been called.
     */
    private ProgressListener progressListener = new ProgressListener() {
        @Override
        public void onProgress(boolean bIsSet, int nPageId) {
        }
    };
    /**
     * Last progress value of the control view (0..100); the dev-ready thread in runJavaCmd polls
     * it to decide when the page is loaded.
     */
    int progress = 0;
    /**
     * Last progress value of the background view; onWebFinish stops the refresh spinner only when
     * it is exactly 100.
     */
    int mnBgProgress = 0;
    public WebView mainWebView = null;
    HomeListScrollWebView bgWebView = null;
    ScrollWebView tempWebView = null;
    ImageView bgMaskImage = null;
    ImageView ivBurnUrl = null;
    String bgUrl = "";
    private LinearLayout llErrorLayout = null;
    RelativeLayout rlErrorLayout = null;
    /**
     * URL that failed in the background or temporary view; the reload button retries it only when
     * it starts with "http".
     */
    String strErrorUrl = "";
    private TextView tvSpare = null;
    private TextView tvweb_setting = null;
    private TextView tvweb_reload = null;
    /**
     * Wrapper of the control view; many methods dereference it without a check, so they assume
     * initMainWebView has run.
     */
    OhaWebViewCtrl mwebView_ctrl = null;
    OhaWebViewCtrl bgWebView_ctrl = null;
    OhaWebViewCtrl tempWebView_ctrl = null;
    /**
     * Set from the page item; forces the URL and title to be fetched again after the background
     * page finishes, and titleFetch clears it once a title arrives.
     */
    boolean bForceRefresh = false;
    boolean pageFinishedRetry = false;
    /**
     * Bounds of the control view in pixels, first recorded by resizeWebView and updated by
     * resetView after a rotation.
     */
    int webLeft = 0;
    int webTop = 0;
    int webRight = 0;
    int webBottom = 0;
    int bodyWidth = 0;
    int bodyHeight = 0;
    /**
     * Margins of the control view's first layout; restoreLayout puts them back, and resetView
     * keeps one copy per orientation.
     */
    ViewGroup.MarginLayoutParams mMarginsParams = null;
    ViewGroup.MarginLayoutParams mLandScapeMarginsParams = null;
    ViewGroup.MarginLayoutParams mPortraitMarginsParams = null;
    String bodySize = "";
    /**
     * Percent of the web area height that the control view gets in resize mode; with the default
     * 20 and webBottom 1920, the top margin is 1920 * 80 / 100 = 1536 px.
     */
    int mnResizeCmd = 20;
    /**
     * Polls until the control view has been laid out, then records its geometry once and sizes the
     * error banner from it; onResume schedules it only while mMarginsParams is null.
     */
    Runnable resizeWebView = new Runnable() {

        @Override
        public void run() {
            int nRight = mainWebView.getRight();
            int nBottom = mainWebView.getBottom();
            // getRight and getBottom stay 0 until the first layout pass, so a zero value means the
            // view has no size yet.
            if (nRight != 0 && nBottom != 0) {
                if (AppConfig.showTips) {
                    Log.d("tag", "fragmentOhaWebCtrl onResumePost cp2; nRight=" + nRight + ";nBottom=" + nBottom);
                }
                pageListener.onPageShow(ohaId);
                // initLoadPage sets this flag to true when the control view exists, so the load
                // request is sent at most once after a successful call.
                if (!bIsInitLoadPageFail) {
                    if (AppConfig.showTips) {
                        Log.d("tag", "bIsInitLoadPageFail = true");
                    }
                    initLoadPage();
                }
                webLeft = mainWebView.getLeft();
                webTop = mainWebView.getTop();
                webRight = nRight;
                webBottom = nBottom;
                // The body size starts as the full view bounds; the swipe layout gets the same
                // width and height so it can tell which child a touch hits.
                bodyWidth = webRight;
                bodyHeight = webBottom;
                swipeRefresh.setWebViewSize(webRight, bodyHeight);
                if (AppConfig.showTips) {
                    Log.d("webview", "set bodySize mWebViewtop:" + webTop + ";mWebViewright:" + webRight + "mWebViewbottom:" + webBottom);
                }
                // Snapshot of the unshrunk layout; restoreLayout copies these margins back when a
                // sub-device page replaces the current one.
                mMarginsParams = new ViewGroup.MarginLayoutParams(mainWebView.getLayoutParams());
                RelativeLayout.LayoutParams relaparamsError = (RelativeLayout.LayoutParams) rlErrorLayout.getLayoutParams();
                // The error banner is one tenth of the control view's height, so 1600 px gives a
                // 160 px banner.
                relaparamsError.height = mainWebView.getHeight() / 10;
                rlErrorLayout.setLayoutParams(relaparamsError);
                int tvTabSWidth = tvweb_setting.getWidth();
                int tvTabRWidth = tvweb_reload.getWidth();
                // The reload button is widened to match the settings button when that one is
                // wider; otherwise it keeps its own width.
                if (tvTabSWidth > tvTabRWidth) {
                    tvweb_reload.setWidth(tvTabSWidth);
                } else {
                    tvweb_reload.setWidth(tvTabRWidth);
                }
                if (strBodySizeCommand.length() > 0) {
                    if (AppConfig.showTips) {
                        Log.d("webview", "set bodySize mStrBodySizeCommand:" + strBodySizeCommand);
                    }
                    try {
                        onWebClick(false, 0, "", "", strBodySizeCommand);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            // Not laid out yet: the check repeats every 200 ms, and each miss is logged, until
            // both edges are non-zero.
            mainHandler.postDelayed(resizeWebView, 200L);
            logEvent("WebV_EX", "_SetWebViewSize nRight=" + nRight + ";nBottom=" + nBottom, true);
        }
    };
    boolean mbIsPollingOn = true;
    public boolean bIsInitLoadPageFail = false;
    String strBodySizeCommand = "";
    double mdViewRate = -1.0;
    public boolean forceLandscape = false;
    boolean fullFlag = false;
    /**
     * Passes a 200 px high thumbnail of the background page to the host; a blank capture yields
     * null and nothing is sent.
     */
    Runnable saveSnapshot = new Runnable() {

        @Override
        public void run() {
            Bitmap bmpBody = captureWebView(200);
            if (bmpBody != null) {
                apiCallback.onSnapshot(ohaId, bmpBody);
            }
        }
    };
    /**
     * Reads the background URL and title up to three times in a row with no pause between tries;
     * it stops at once on a bundled page, and after the first try that gets a non-null title.
     */
    Runnable titleFetch = new Runnable() {

        @Override
        public void run() {
            String strTitle = null;
            for (int n = 0; n < 3; n++) {
                String strCurUrl = bgWebView.getUrl();
                if (strCurUrl != null) {
                    currentUrl = strCurUrl;
                    if (currentUrl.indexOf(assetRoot) == 0) {
                        return;
                    }
                    strTitle = bgWebView.getTitle();
                    if (strTitle != null && !strTitle.isEmpty()) {
                        subtitle = strTitle;
                        apiCallback.onTitleChanged(ohaId, title, subtitle);
                        bForceRefresh = false;
                    }
                    // The stored preference is the literal string "null" until a URL is saved, so
                    // only the first non-bundled URL of a page is kept as its last URL.
                    if (AppPreferences.getDevLastUrl(ohaId).equals("null")) {
                        AppPreferences.setDevLastUrl(ohaId, currentUrl);
                    }
                }
                if (strTitle != null) {
                    return;
                }
            }
        }
    };
    // Hides the temporary web view once the background page renders something visible
    Runnable _timeOutWebViewLocal = new Runnable() {

        @Override
        public void run() {
            // A null capture means the background view is still blank, so the check is scheduled
            // again 3 s later and the temporary view stays on top.
            if (captureWebView(200) == null) {
                if (AppConfig.showTips) {
                    Log.i(AppConfig.defaultName, "_timeOutWebViewLocal bitmap = null");
                }
                mainHandler.postDelayed(_timeOutWebViewLocal, 3000L);
                return;
            }
            if (AppConfig.showTips) {
                Log.i(AppConfig.defaultName, "_timeOutWebViewLocal bitmap = ok");
            }
            tempWebView.setVisibility(View.GONE);
            if (bgMaskEnabled) {
                bgMaskImage.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Single check run 10 s after scheduleBgCaptureTimeout; if the background page has content it
     * is saved at full size as the mask for the next start and the mask is hidden, otherwise
     * nothing is retried.
     */
    Runnable _timeOutBgWebViewCapture = new Runnable() {
        @Override
        public void run() {
            if (captureWebView(200) == null) {
                if (AppConfig.showTips) {
                    Log.i(AppConfig.defaultName, "_timeOutBgWebViewCapture bitmap = null");
                }
            } else {
                if (AppConfig.showTips) {
                    Log.i(AppConfig.defaultName, "_timeOutBgWebViewCapture bitmap = ok");
                }
                if (bgMaskEnabled) {
                    saveScreenShot(context, ohaId, captureWebViewFull());
                    bgMaskImage.setVisibility(View.GONE);
                }
            }
        }
    };
    /**
     * When true, a saved screenshot of the background page covers the view while it reloads.
     */
    boolean bgMaskEnabled = true;
    Thread mhandler = null;
    boolean mbIsDestroy = false;
    /**
     * Released, when present, by the background load finish, its timeout runnable and
     * runSubDevUrlLoadLocal, so a thread blocked on it is freed whichever happens first.
     */
    Semaphore mohaLoadSemaphore = null;
    Runnable _timeOutR_bg = new Runnable() {

        @Override
        public void run() {
            if (mohaLoadSemaphore != null) {
                if (AppConfig.showTips) {
                    Log.i(AppConfig.defaultName, "ragmentOhaWebCtrl._WebViewController_bg _timeOutR mohaLoadSemaphore.release()");
                }
                mohaLoadSemaphore.release();
            }
        }
    };
    /**
     * Released, when present, by the control view's load finish, its timeout runnable and
     * runSubDevUrlLoadLocal.
     */
    Semaphore mohaLoadCtrlWebViewSemaphore = null;
    Runnable _timeOutR_ctrl2 = new Runnable() {

        @Override
        public void run() {
            if (mohaLoadCtrlWebViewSemaphore != null) {
                if (AppConfig.showTips) {
                    Log.i(AppConfig.defaultName, "FragmentOhaWebCtrl.runSubDevUrlLoadLocal _timeOutCtrlWebViewLoad mohaLoadCtrlWebViewSemaphore.release()");
                }
                mohaLoadCtrlWebViewSemaphore.release();
            }
        }
    };
    /**
     * Wakes a thread waiting on subUiLock in runSubDevUrlLoadLocal when the posted stop-loading
     * task has not notified within 500 ms.
     */
    Runnable _timeOutSubDev = new Runnable() {
        @Override
        public void run() {
            synchronized (subUiLock) {
                Logger.info("FragmentOhaWebCtrl _SubDevTimeOutR subUiDoneSync.notify cp3 ");
                subUiLock.notify();
            }
        }
    };
    /**
     * Same fallback for threads waiting on subDevPlugLock, used when the control page never
     * reports a finished load.
     */
    Runnable _timeOutSubDevPlug = new Runnable() {
        @Override
        public void run() {
            synchronized (subDevPlugLock) {
                Logger.info("FragmentOhaWebCtrl _SubDevPlugTimeOutR subDevPlugLoadPage.notify cp3 ");
                subDevPlugLock.notify();
            }
        }
    };
    boolean ohaUiActive = false;
    String fallbackUrl = "";
    Thread bgUrlThread = null;
    boolean mbIsSaveCache = false;
    /**
     * Last URL handed to runJavaCmd with a "!" prefix; handleBack lets the activity take the back
     * press when the background view is back at this URL.
     */
    String strBgUrl = "";
    /**
     * Toggled by the OHA_Lock and OHA_Unlock commands; while set, onWebClick answers every request
     * with null.
     */
    boolean mbcmdLocked = false;
    /**
     * Whether the control page has been told the device is ready; reset before each control page
     * load so the next OHA_DevReady goes through the waiting thread in runJavaCmd.
     */
    boolean devReadySent = false;
    /**
     * Set by sendDevReady and cleared when a new background page starts or runBgApiUrl loads a new
     * URL.
     */
    boolean bgDevReady = false;
    /**
     * Thread that loads the sub-device page; a running one is interrupted before
     * runSubDevUrlLoadLocal starts the next.
     */
    Thread mhandlerx = null;
    int spareCount = 0;
    private Exception ex = null;
    private long spareTime = 0L;
    private int spareInt = 0;
    boolean webStarted = false;
    String strBgStartUrl = "";
    UrlResolver urlResolver = null;
    boolean needsOhaApi = false;
    boolean currentIsErrorPage = false;
    Object loadToken = null;
    String lastSubDevUrl = null;
    AlertDialog alertLoading = null;
    /**
     * No-op bridge replaced through setBridge; the three JavaScript interfaces forward their swift
     * call to whatever bridge is current.
     */
    private BridgeHandler bridge = new BridgeHandler() {
        @Override
        public String readCommand(int pageId, byte opCode, byte subCode, int timeout) {
            return null;
        }

        @Override
        public void swift() {
        }

        @Override
        public void writeCommand(int pageId, byte[] command) {
        }

        @Override
        public void onTest(String msg) {
        }

        @Override
        public String command(String cmd) {
            return null;
        }

        @Override
        public void stopPolling() {
        }
    };
    /**
     * Opacity of the control view, limited to 0..1 by setAlpha.
     */
    private float alphaValue = 0.0F;
    ImageLoadCallback imageLoadCallback = new ImageLoadCallback() {
        @Override
        public void onImageLoaded(String url, String name, Bitmap bitmap) {
        }
    };
    /**
     * Downloads a page update for loadMiniApp; created in initPageLoader, so refreshes before
     * initView would find it null.
     */
    private BackgroundPageLoader pageLoader = null;

    /**
     * Only fills fields; views are looked up later in onActivityCreated, so nothing here touches
     * the layout.
     */
    public static FragmentOhaWebCtrl newInstance(Context context, DataMainList.PageItem pageInfo, boolean forceRefresh) {
        FragmentOhaWebCtrl f = new FragmentOhaWebCtrl();
        f.initFromPage(context, pageInfo, forceRefresh);
        return f;
    }

    /**
     * Writes the bitmap as <filesDir>/OhaPage_<id>/bg.png; the parent folder is not created here,
     * so if it is absent the open fails with FileNotFoundException, which is only logged. PNG is
     * lossless, so the quality value 100 has no effect.
     */
    private void saveScreenShot(Context context, int pageId, Bitmap bitmap) {
        Logger.info("savePageScreenShot with pageId=" + pageId + " start");
        if (bitmap == null) {
            Logger.error("savePageScreenShot bmp = null return");
            return;
        }
        File filesDir = context.getFilesDir();
        File file = new File(filesDir, "OhaPage_" + pageId + File.separator + "bg.png");
        try {
            FileOutputStream stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            stream.close();
        } catch (FileNotFoundException e) {
            Logger.error("savePageScreenShot exception(" + e.getMessage() + ")");
            e.printStackTrace();
        } catch (IOException e) {
            Logger.error("savePageScreenShot exception(" + e.getMessage() + ")");
            e.printStackTrace();
        }
        Logger.info("savePageScreenShot with pageId=" + pageId + " end");
    }

    /**
     * Deletes children before their directory because File.delete cannot remove a non-empty
     * directory; any exception is printed and the rest of the tree is left in place.
     */
    void deleteRecursive(File file) {
        try {
            if (!file.exists()) {
                return;
            }
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File child : files) {
                    deleteRecursive(child);
                }
            }
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only tests that the file exists; loadBgScreenShot still returns null if it cannot be
     * decoded.
     */
    boolean hasBgScreenShot(Context context, int pageId) {
        File filesDir = context.getFilesDir();
        return new File(filesDir, "OhaPage_" + pageId + File.separator + "bg.png").exists();
    }

    // A bitmap counts as blank when more than 98% of its pixels are pure white
    public static boolean isWhiteBitmap(Bitmap bitmap) {
        // Alpha is ignored: only pixels with red, green and blue all at 255 count. For 100 x 100
        // pixels, 9,850 white gives 0.985 and returns true, while 9,800 gives exactly 0.98 and
        // returns false. With no pixels the rate is 0/0 = NaN, which compares false.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int count = 0;
        float whiteCount = 0.0F;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                pixels[count] = pixel;
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                if (red >= 255 && green >= 255 && blue >= 255) {
                    whiteCount += 1.0F;
                }
                count++;
            }
        }
        float rate = whiteCount / count;
        if (AppConfig.showTips) {
            Logger.info(String.format("bIsWhiteBmp = %f", Float.valueOf(rate)));
        }
        return rate > 0.98;
    }

    /**
     * Needs getView to be non-null, so it runs from initView after onCreateView; swipeRefresh must
     * be assigned first because the view is attached to it.
     */
    private void initBgWebView() {
        bgWebView = (HomeListScrollWebView) getView().findViewById(R.id.uiWebViewX);
        bgMaskImage = (ImageView) getView().findViewById(R.id.bgMaskImg);
        bgWebView.setViewGroup(swipeRefresh);
        bgWebView_ctrl = new OhaWebViewCtrl(context, bgWebView, getView(), ohaId);
        bgWebView_ctrl.SetIsSaveCache(false);
        // Reads are sent for the bound devId rather than the page id passed in, while writes keep
        // the page id from the script.
        bgWebView_ctrl.setJsInterface(new BridgeHandler() {
            @Override
            public String readCommand(int pageId, byte opCode, byte subCode, int timeout) throws Exception {
                return apiCallback.onReadCommand(devId, opCode, subCode, timeout);
            }

            @Override
            public void swift() {
                FragmentOhaWebCtrl.this.bridge.swift();
            }

            @Override
            public void writeCommand(int pageId, byte[] command) throws Exception {
                apiCallback.onWriteCommand(pageId, command);
            }

            @Override
            public void onTest(String msg) {
            }

            @Override
            public String command(String cmd) {
                return null;
            }

            @Override
            public void stopPolling() {
                Log.i(AppConfig.defaultName, "ohaPollingIntf.runPolling(false);");
            }
        });
        bgWebView_ctrl.setonWebCtrl(new OhaWebViewCtrl.WebControlListener() {
            // Cleared when a page starts and set when it finishes; no other code here reads it.
            protected boolean isPageStarted = false;

            @Override
            public String onJsRequest(int pageId, String strId, String strClass, String strCmd) {
                if (AppConfig.showTips) {
                    Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "bg FragmentOhaWebCtrl.onWebClick :" + strCmd);
                }
                return onWebClick(true, pageId, strId, strClass, strCmd);
            }

            @Override
            public void onCancel() {
                logEvent("BUS", "onWebLoadCancel(" + mnBgProgress + ") ", true);
            }

            @Override
            public void onPageStarted2(String url) {
                isPageStarted = false;
                bgDevReady = false;
                strBgStartUrl = url;
                if (AppConfig.showTips) {
                    Log.d("webview", "_WebViewController_bg web onWebStart:" + url);
                }
                // onReceivedError2 itself loads about:blank, so that load must not hide the banner
                // it has just shown.
                if (rlErrorLayout.getVisibility() == View.VISIBLE && !url.equals("about:blank")) {
                    rlErrorLayout.setVisibility(View.INVISIBLE);
                }
                logEvent("BUS", "onWebStart(" + mnBgProgress + ") URL=" + url, true);
            }

            @Override
            public void onError(String tag, String message, boolean bForceShow) {
                logEvent("A_EX", message, bForceShow);
            }

            @Override
            public void onDownloadFail() {
                logEvent("BUS", "onWebDownloadError(" + mnBgProgress + ") ", true);
            }

            @Override
            public void onUrlOverride(String url) {
                Intent intent;
                // Only http and https links open in the browser and mailto links open a mail app;
                // any other scheme is ignored.
                if (url.indexOf("http://") != 0 && url.indexOf("https://") != 0) {
                    if (url.indexOf("mailto:") != 0) {
                        return;
                    }
                    Uri uri = Uri.parse(url);
                    intent = new Intent(Intent.ACTION_SENDTO, uri);
                } else {
                    Uri uri = Uri.parse(url);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                }
                startActivity(intent);
            }

            @Override
            public void onWebFinish(String url) {
                Logger.info("FragmentOhaWebCtrl._WebViewController_bg onWebControl.onWebFinish(" + url + ") start");
                if (AppConfig.showTips) {
                    Log.i("TENS", "FragmentOhaWebCtrl._WebViewController_bg.OnWebFinish(" + url + ") is finish=" + bgWebView_ctrl.isPageFinished());
                }
                // Bundled background pages turn pull-to-refresh off unless strict mode is on;
                // other pages decide from the current scroll position.
                if (url.indexOf("file:///android_asset/ohaApi/bg") == 0) {
                    if (!AppConfig.strictMode) {
                        swipeRefresh.setEnabled(false);
                    }
                } else {
                    try {
                        setSwipeEnabled(bgWebView.getScrollY(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                isPageStarted = true;
                apiCallback.onPageFinished(ohaId, url);
                // The bundled error page does not count as a loaded page, so it sends no ready
                // signal, snapshot or title fetch.
                if (url.indexOf("file:///android_asset/html/error_page/default") == -1
                        && (bgWebView_ctrl.isPageFinished() || pageFinishedRetry)) {
                    if (AppConfig.showTips) {
                        Log.d("", "RunDevReadyBg by load finish");
                    }
                    sendDevReady();
                    // Removing before posting leaves one pending snapshot, taken 3 s after the
                    // last finished load.
                    mainHandler.removeCallbacks(saveSnapshot);
                    mainHandler.postDelayed(saveSnapshot, 3000L);
                    if (bForceRefresh || currentUrl == null || currentUrl.equals("null")) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String curUrl = bgWebView.getUrl();
                                if (curUrl != null) {
                                    currentUrl = curUrl;
                                }
                            }
                        });
                    }
                    // The title is fetched only when it is still unknown or a refresh is forced,
                    // again debounced to one pending fetch.
                    if (bForceRefresh || subtitle == null || subtitle.equals("")) {
                        mainHandler.removeCallbacks(titleFetch);
                        mainHandler.postDelayed(titleFetch, 3000L);
                    }
                    pageFinishedRetry = false;
                    if (AppConfig.showTips) {
                        Log.d("", "RunDevReadyBg by load finish");
                    }
                    sendDevReady();
                }
                if (waitForUIDone) {
                    synchronized (waitObj) {
                        if (AppConfig.showTips) {
                            Log.i(AppConfig.defaultName, "FragmenetOhaCtrl.onPageFinished before _waitObj.notify()");
                        }
                        waitObj.notify();
                        if (AppConfig.showTips) {
                            Log.i(AppConfig.defaultName, "FragmenetOhaCtrl.onPageFinished after _waitObj.notify()");
                        }
                    }
                }
                // Error pages and an active page-status mode do not count as resolved pages.
                if (urlResolver != null
                        && url.indexOf("file:///android_asset/html/error_page/default") != 0
                        && !((Home) context).homeManager.pageStatus.enabled) {
                    urlResolver.onPageLoaded(url);
                }
                if (AppConfig.showTips) {
                    Log.i(AppConfig.defaultName, "ragmentOhaWebCtrl._WebViewController_bg webvinish");
                }
                if (bgWebView_ctrl.isPageFinished()) {
                    if (AppConfig.showTips) {
                        Log.i(AppConfig.defaultName, "ragmentOhaWebCtrl._WebViewController_bg webvinish mohaLoadSemaphore.release()");
                    }
                    if (mohaLoadSemaphore != null) {
                        mohaLoadSemaphore.release();
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If the temporary view is still on top, or a saved mask exists, the
                            // check that hides them is restarted to run 3 s later.
                            if (AppConfig.sessionValid && tempWebView != null
                                    && (tempWebView.getVisibility() == View.VISIBLE
                                    || bgMaskEnabled && hasBgScreenShot(context, ohaId))) {
                                mainHandler.removeCallbacks(_timeOutWebViewLocal);
                                mainHandler.postDelayed(_timeOutWebViewLocal, 3000L);
                            }
                        }
                    });
                }
                // A finish with progress already at 100 also stops the pull-to-refresh spinner.
                if (mnBgProgress == 100) {
                    onPageRefreshDone();
                }
                Logger.info("FragmentOhaWebCtrl._WebViewController_bg onWebControl.onWebFinish(" + url + ") end");
                logEvent("BUS", "onWebFinish(" + mnBgProgress + ") Url = " + url, true);
            }
        });
        // The failing page is replaced by about:blank and the banner is shown with its URL for the
        // reload button, unless the temporary view is covering the page.
        bgWebView_ctrl.setonWebUrlLoading(new OhaWebViewCtrl.UrlLoadingListener() {
            @Override
            public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
                Logger.info("FragmentOhaWebCtrl._WebViewController_bg onWebUrlLoading.onReceivedError start:" + failingUrl);
                logEvent("BUS", "onReceivedError(" + mnBgProgress + ") ", true);
                view.loadUrl("about:blank");
                if (AppConfig.sessionValid && tempWebView.getVisibility() == View.VISIBLE) {
                    return;
                }
                strErrorUrl = failingUrl;
                rlErrorLayout.setVisibility(View.VISIBLE);
            }
        });
        // Cache-first mode loads stored copies even when they are stale, so onRefresh goes through
        // a fresh load rather than reload for remote pages.
        WebSettings setting = bgWebView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        setting.setAllowFileAccess(true);
        setting.setPluginState(WebSettings.PluginState.ON);
        setting.setSupportZoom(true);
        setting.setDisplayZoomControls(false);
        setting.setBuiltInZoomControls(true);
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        setting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        setting.setEnableSmoothTransition(true);
        setting.setDatabaseEnabled(true);
        setting.setDomStorageEnabled(true);
        setting.setDatabasePath(context.getDir("databases", 0).getPath());
        setting.setSaveFormData(true);
        setting.setDomStorageEnabled(true);
        setting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Hides the control view while the background page scrolls down fast and shows it again on
        // a fast upward scroll or near the top.
        bgWebView.setOnScrollChangedCallback(new OnScrollChangedListener() {
            int lastTop = 0;
            boolean tabsShown = true;

            @Override
            public void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
                if (AppConfig.showTips) {
                    Log.d(getTag(), String.format("We Scrolled etc...%d;%d,ol:%d,ot:%d", left, top, oldLeft, oldTop));
                }
                // While the control view is visible and not shrunk, scrolling the background page
                // changes nothing.
                if (!isResizeMode && mainWebView.getVisibility() == View.VISIBLE) {
                    return;
                }
                if (bgWebView.getUrl().indexOf("file:///android_asset/ohaApi/bg") == 0) {
                    if (!AppConfig.strictMode) {
                        swipeRefresh.setEnabled(false);
                    }
                    return;
                }
                if (AppConfig.showTips) {
                    Log.d("onScroll", String.format("onScroll:%d,%d,%d,%d,%d,%d",
                            bgWebView.getContentHeight(), left, top, oldLeft, oldTop, bgWebView.getHeight()));
                }
                // getContentHeight is in CSS pixels, so it is scaled by density to screen pixels;
                // subtracting the view height gives the largest scroll offset. Example: 2000 * 2.0
                // - 1600 = 2400, and a top of 2396 is within 5 px, so the view is marked as at the
                // bottom.
                float contentHeight = bgWebView.getContentHeight() * context.getResources().getDisplayMetrics().density
                        - bgWebView.getHeight();
                if (AppConfig.showTips) {
                    Log.d("onScroll", String.format("onScroll:%f,%d,%d,%d,%d,%d",
                            contentHeight, left, top, oldLeft, oldTop, bgWebView.getHeight()));
                }
                if (Math.abs(top - contentHeight) <= 5.0F) {
                    bgWebView.dragging = true;
                } else {
                    bgWebView.dragging = false;
                }
                if (AppConfig.showTips) {
                    Log.d("onScroll", String.format("onScroll:%f,%d", bgWebView.getY(), bgWebView.getBottom()));
                }
                setSwipeEnabled(top, 0);
                // Example: from 300 to 400 the upward step is -100, at most 50, and top is at
                // least 200, so the downward step of 100 (over 50) hides the control view. From
                // 400 to 320 the upward step is 80, so it is shown again.
                if (oldTop - top <= 50 && top >= 200) {
                    if (!tabsShown) {
                        return;
                    }
                    if (top - oldTop > 50) {
                        if (AppConfig.showTips) {
                            Log.d(getTag(), String.format("We Scrolled SetTabViewInVisible"));
                        }
                        if (tabSwitchEnabled && !ohaUiActive) {
                            DialogHelper.animateView(mainWebView, DialogHelper.AnimationType.TranslateBT);
                            setApiWebVisibility(View.GONE);
                        }
                        if (AppConfig.showTips) {
                            Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "FragmentOhaWebCtrl.bgWebView.onScroll mwebView_ctrl.setVisibility(View.GONE); ");
                        }
                        tabsShown = false;
                    }
                } else {
                    if (tabsShown) {
                        return;
                    }
                    if (AppConfig.showTips) {
                        Log.d(getTag(), String.format("We Scrolled SetTabViewStatus"));
                    }
                    if (tabSwitchEnabled && !ohaUiActive) {
                        DialogHelper.animateView(mainWebView, DialogHelper.AnimationType.Alpha);
                        setApiWebVisibility(View.VISIBLE);
                    }
                    lastTop = top;
                    tabsShown = true;
                }
            }

            @Override
            public void onScrollLockChanged(boolean isLocked) {
            }
        });
        // A value of 100 hides the bar and stops the refresh spinner; every value is also reported
        // to the host and kept in mnBgProgress.
        bgWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress > 0 && progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
                progressBar.postInvalidate();
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    onPageRefreshDone();
                }
                if (AppConfig.showTips) {
                    Log.d("webview", "bgWebView onProgressChanged:" + newProgress);
                }
                apiCallback.onProgressChanged(ohaId, newProgress);
                mnBgProgress = newProgress;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        // Downloads are not handled here; the URL is handed to whatever app claims ACTION_VIEW for
        // it.
        bgWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String agent, String disposition, String mimeType, long length) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
    }

    /**
     * Built only when the session flag is on, and gets the same bridge and settings as the
     * background view; its page covers the background while that one is still blank.
     */
    private void initTempWebView() {
        tempWebView = (ScrollWebView) getView().findViewById(R.id.uiWebViewX_gen);
        tempWebView_ctrl = new OhaWebViewCtrl(context, tempWebView, getView(), ohaId);
        tempWebView_ctrl.SetIsSaveCache(false);
        tempWebView_ctrl.setJsInterface(new BridgeHandler() {
            @Override
            public String readCommand(int pageId, byte opCode, byte subCode, int timeout) throws Exception {
                return apiCallback.onReadCommand(devId, opCode, subCode, timeout);
            }

            @Override
            public void swift() {
                FragmentOhaWebCtrl.this.bridge.swift();
            }

            @Override
            public void writeCommand(int pageId, byte[] command) throws Exception {
                apiCallback.onWriteCommand(pageId, command);
            }

            @Override
            public void onTest(String msg) {
            }

            @Override
            public String command(String cmd) {
                return null;
            }

            @Override
            public void stopPolling() {
                Log.i(AppConfig.defaultName, "ohaPollingIntf.runPolling(false);");
            }
        });
        tempWebView_ctrl.setonWebCtrl(new OhaWebViewCtrl.WebControlListener() {
            @Override
            public String onJsRequest(int pageId, String strId, String strClass, String strCmd) {
                if (AppConfig.showTips) {
                    Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "bg gen FragmentOhaWebCtrl.onWebClick :" + strCmd);
                }
                return onWebClick(true, pageId, strId, strClass, strCmd);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onPageStarted2(String url) {
                if (AppConfig.showTips) {
                    Log.d("webview", "_WebViewController_bg_gen web onWebStart:" + url);
                }
            }

            @Override
            public void onError(String tag, String message, boolean bForceShow) {
                logEvent("A_EX", message, bForceShow);
            }

            @Override
            public void onDownloadFail() {
            }

            @Override
            public void onUrlOverride(String url) {
            }

            @Override
            public void onWebFinish(String url) {
                Logger.info("FragmentOhaWebCtrl._WebViewController_bg_gen onWebControl.onWebFinish(" + url + ") start");
                mainHandler.post(new Runnable() {
                    // The check is on mainWebView, but the background view is the one made visible
                    // once the temporary page has loaded.
                    @Override
                    public void run() {
                        if (mainWebView != null) {
                            bgWebView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
        tempWebView_ctrl.setonWebUrlLoading(new OhaWebViewCtrl.UrlLoadingListener() {
            @Override
            public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
                Logger.info("FragmentOhaWebCtrl._WebViewController_bg_gen onWebUrlLoading.onReceivedError start:" + failingUrl);
                // Unlike the background view, this one always shows the error banner.
                view.loadUrl("about:blank");
                strErrorUrl = failingUrl;
                rlErrorLayout.setVisibility(View.VISIBLE);
            }
        });
        WebSettings setting = tempWebView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        setting.setAllowFileAccess(true);
        setting.setPluginState(WebSettings.PluginState.ON);
        setting.setSupportZoom(true);
        setting.setDisplayZoomControls(false);
        setting.setBuiltInZoomControls(true);
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        setting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        setting.setEnableSmoothTransition(true);
        setting.setDatabaseEnabled(true);
        setting.setDomStorageEnabled(true);
        setting.setDatabasePath(context.getDir("databases", 0).getPath());
        setting.setSaveFormData(true);
        setting.setDomStorageEnabled(true);
        setting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        tempWebView.setOnScrollChangedCallback(new OnScrollChangedListener() {
            int lastTop = 0;
            boolean tabsShown = true;

            @Override
            public void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
                if (AppConfig.showTips) {
                    Log.d(getTag(), String.format("We Scrolled etc...%d;%d,ol:%d,ot:%d", left, top, oldLeft, oldTop));
                }
                // Only in resize mode does scrolling this view hide or show the control band; the
                // thresholds are the same as for the background view.
                if (!isResizeMode) {
                    return;
                }
                if (oldTop - top <= 50 && top >= 200) {
                    if (!tabsShown) {
                        return;
                    }
                    if (top - oldTop > 50) {
                        if (AppConfig.showTips) {
                            Log.d(getTag(), String.format("We Scrolled SetTabViewInVisible"));
                        }
                        if (AppConfig.showTips) {
                            Log.d(getTag(), String.format("We Scrolled SetTabViewInVisible fragmentOhaWebCtrl. mwebView_ctrl.setVisibility =false 2"));
                        }
                        DialogHelper.animateView(mainWebView, DialogHelper.AnimationType.TranslateBT);
                        setApiWebVisibility(View.GONE);
                        tabsShown = false;
                    }
                } else {
                    if (tabsShown) {
                        return;
                    }
                    if (AppConfig.showTips) {
                        Log.d(getTag(), String.format("We Scrolled SetTabViewStatus"));
                    }
                    DialogHelper.animateView(mainWebView, DialogHelper.AnimationType.Alpha);
                    if (AppConfig.showTips) {
                        Log.d(getTag(), String.format("We Scrolled SetTabViewInVisible fragmentOhaWebCtrl. mwebView_ctrl.setVisibility 6"));
                    }
                    setApiWebVisibility(View.VISIBLE);
                    lastTop = top;
                    tabsShown = true;
                }
            }

            @Override
            public void onScrollLockChanged(boolean isLocked) {
            }
        });
        tempWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress > 0 && progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
                progressBar.postInvalidate();
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
    }

    private Bitmap captureWebViewFull() {
        return captureWebView(0);
    }

    /**
     * The decode runs inside the posted runnable on the main thread; with no saved file the image
     * view gets null and shows nothing.
     */
    final void showBgScreenShot() {
        Logger.info("showBgScreenShot start");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Logger.info("showBgScreenShot post start");
                bgMaskImage.setImageBitmap(loadBgScreenShot(context, ohaId));
                bgMaskImage.setVisibility(View.VISIBLE);
                Logger.info("showBgScreenShot post end");
            }
        });
        Logger.info("showBgScreenShot end");
    }

    private Bitmap loadBgScreenShot(Context context, int pageId) {
        File filesDir = context.getFilesDir();
        File file = new File(filesDir, "OhaPage_" + pageId + File.separator + "bg.png");
        BitmapFactory.Options options = new BitmapFactory.Options();
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Matches the test scheme anywhere in the string, not only as a prefix.
     */
    public static boolean isTestUrl(String url) {
        return url.indexOf("oha_test://") >= 0 || url.indexOf("ohas_test://") >= 0;
    }

    /**
     * Moves the current cache folder to the previous-version name; an older backup is deleted
     * first so the rename has a free target.
     */
    private void backUpCache(int pageId) {
        try {
            File cacheDir = new File(context.getFilesDir(), "OhaPage_" + pageId + com.syvimex.oha_api.API.AppConfig.curCacheDir);
            if (!cacheDir.exists()) {
                return;
            }
            File backupDir = new File(context.getFilesDir(), "OhaPage_" + pageId + com.syvimex.oha_api.API.AppConfig.prevCacheDir);
            if (backupDir.exists()) {
                deleteRecursive(backupDir);
                backupDir = new File(context.getFilesDir(), "OhaPage_" + pageId + com.syvimex.oha_api.API.AppConfig.prevCacheDir);
            }
            cacheDir.renameTo(backupDir);
            Logger.info("FragmentOhaWebCtrl.BackUpCache:" + backupDir.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Promotes a downloaded cache to current. onPageReady calls backUpCache first, so current
     * becomes previous and new becomes current.
     */
    private void updatePageCache(int pageId) {
        try {
            File updateDir = new File(context.getFilesDir(), "OhaPage_" + pageId + com.syvimex.oha_api.API.AppConfig.newCacheDir);
            if (!updateDir.exists()) {
                return;
            }
            File cacheDir = new File(context.getFilesDir(), "OhaPage_" + pageId + com.syvimex.oha_api.API.AppConfig.curCacheDir);
            if (cacheDir.exists()) {
                deleteRecursive(cacheDir);
                cacheDir = new File(context.getFilesDir(), "OhaPage_" + pageId + com.syvimex.oha_api.API.AppConfig.curCacheDir);
            }
            updateDir.renameTo(cacheDir);
            Logger.info("FragmentOhaWebCtrl.UpdatePageCache:" + updateDir.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Renders the background web view; a target height above 0 scales the result down, blank pages give null
    private Bitmap captureWebView(int targetHeight) {
        Logger.info("FragmentOhaWebCtrl.captureWebView start");
        if (bgWebView == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            // A view with zero width or height makes createBitmap throw; the catch then returns
            // null, since bitmap was never set.
            bitmap = Bitmap.createBitmap(bgWebView.getWidth(), bgWebView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Drawable background = bgWebView.getBackground();
            if (background != null) {
                background.draw(canvas);
            } else {
                canvas.drawColor(Color.WHITE);
            }
            bgWebView.draw(canvas);
            Logger.info("captureWebView: bgWebView.getHeight()=" + bgWebView.getHeight());
            if (targetHeight > 0) {
                // The scale is an integer divisor: height 1600 and target 200 give 8, so a 1080 x
                // 1600 view becomes 135 x 200. A view shorter than the target gives 0 and the
                // division throws, and the catch returns the unscaled capture without the white
                // test.
                int scale = bgWebView.getHeight() / targetHeight;
                bitmap = Bitmap.createScaledBitmap(bitmap, bgWebView.getWidth() / scale, bgWebView.getHeight() / scale, true);
            } else {
                bitmap = Bitmap.createScaledBitmap(bitmap, bgWebView.getWidth(), bgWebView.getHeight(), true);
            }
            if (isWhiteBitmap(bitmap)) {
                Logger.warn("captureWebView Warning, bIsWhiteBmp=true");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.info("FragmentOhaWebCtrl.captureWebView end");
        return bitmap;
    }

    /**
     * Posted by runJavaCmd: with isForce after OHA_DevReady, it shows the control view; without it
     * after OHA_DevOff, it unbinds the device and stops polling.
     */
    void setMainWebVisible(boolean isForce) {
        if (mainWebView != null) {
            if (isForce) {
                if (mainWebView.getVisibility() != View.VISIBLE) {
                    if (AppConfig.showTips) {
                        Log.i(getTag(), "setUiWebview=" + ohaUiActive);
                    }
                    if (!ohaUiActive) {
                        setApiWebVisibility(View.VISIBLE);
                    }
                    // Models whose name does not start with "&" hide the background page while the
                    // control view shows.
                    if (modelName.indexOf("&") != 0) {
                        bgWebView.setVisibility(View.INVISIBLE);
                    }
                }
                if (modelName.indexOf("&") != 0 && !mbIsBodySizeReceived) {
                    bgWebView.setVisibility(View.INVISIBLE);
                }
                if (ApiConfig.autoPoll) {
                    setPollingEnable(true);
                }
                DialogHelper.dismissProgress();
                return;
            }
            // Unbinding sets devId to -1, so later status queries answer "false:-1" and
            // setDevReady does nothing.
            fullSizeLayout = true;
            devId = -1;
            if (urlResolver != null && urlResolver.isActive()) {
                urlResolver.reset();
                return;
            }
            setPollingEnable(false);
        }
    }

    /**
     * Only with the session flag and a saved-mask setup; the pending check is restarted rather
     * than stacked.
     */
    public void scheduleBgCaptureTimeout() {
        if (AppConfig.sessionValid && bgWebView_ctrl != null) {
            if (bgWebView == null) {
                return;
            }
            if (bgMaskEnabled) {
                mainHandler.removeCallbacks(_timeOutBgWebViewCapture);
                mainHandler.postDelayed(_timeOutBgWebViewCapture, 10000L);
            }
        }
    }

    /**
     * Coming back to the app drops the pending capture and removes the mask, so a stale screenshot
     * is never left over the live page.
     */
    public void onAppResume() {
        if (context == null) {
            if (AppConfig.showTips) {
                Log.e("_context null", "_context null (fragmentohawebctrl)onAppResume");
            }
            return;
        }
        if (AppConfig.showTips) {
            Log.i("_context null", "!=null _context null (fragmentohawebctrl)onAppResume");
        }
        if (bgWebView == null) {
            return;
        }
        if (AppConfig.sessionValid && bgWebView_ctrl != null && bgMaskEnabled) {
            mainHandler.removeCallbacks(_timeOutBgWebViewCapture);
            bgMaskImage.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the main thread via post. Without forceLandscape it locks portrait and remembers the
     * old request in home.orientation; with it, it restores that saved request. The adapter
     * refresh makes the pager rebuild after the change.
     */
    void checkOrientation() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Home home = (Home) context;
                int nRequest = home.getRequestedOrientation();
                if (!forceLandscape) {
                    if (nRequest != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        home.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        if (home.fragmentAdapter != null) {
                            Logger.info("FragWebCtrl.CheckOrientation() cp1 .notifyDataSetChanged()");
                            logEvent("A_EVEN", "FragWebCtrl.CheckOrientation() cp1 .notifyDataSetChanged()", true);
                            home.fragmentAdapter.notifyDataSetChanged();
                        }
                        home.orientation = nRequest;
                    }
                    return;
                }
                if (nRequest != home.orientation) {
                    home.setRequestedOrientation(home.orientation);
                    if (home.fragmentAdapter != null) {
                        Logger.info("FragWebCtrl.CheckOrientation() cp2 .notifyDataSetChanged()");
                        logEvent("A_EVEN", "FragWebCtrl.CheckOrientation() cp2 .notifyDataSetChanged()", true);
                        home.fragmentAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Returns false and clears the flag when the control view is missing, so resizeWebView will
     * call it again; otherwise it asks the listener to load the page now, or posts the request
     * when the display still reports a zero size.
     */
    public boolean initLoadPage() {
        if (mainWebView == null) {
            if (AppConfig.showTips) {
                Log.d("webview", "initLoadpage webview null return; ");
            }
            bIsInitLoadPageFail = false;
            return false;
        }
        bIsInitLoadPageFail = true;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int nWidth = dm.widthPixels;
        int nHeight = dm.heightPixels;
        if (AppConfig.showTips) {
            Log.d("webview", "init oha web initLoadpage title name" + title + " ; mstrConfigUrl=" + configUrl + " ; " + softUrl + ",width=" + nWidth + ",height=" + nHeight);
        }
        if (nWidth != 0 && nHeight != 0) {
            if (!pageLoaded) {
                if (AppConfig.showTips) {
                    Log.d("webview", "oha web initLoadpage title name" + title + "_2");
                }
                pageListener.onPageLoad(ohaId);
                if (AppConfig.showTips) {
                    Log.d("webview", "oha web ,onResume onWebViewPost");
                }
            }
        } else {
            if (AppConfig.showTips) {
                Log.e("webview", "init oha web initLoadpage title name" + title + " : " + softUrl + ",width=" + nWidth + ",height=" + nHeight);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.showTips) {
                        Log.d("webview", "oha web initLoadpage title name" + title + "_1");
                    }
                    if (!pageLoaded) {
                        pageListener.onPageLoad(ohaId);
                        if (AppConfig.showTips) {
                            Log.d("webview", "oha web ,onResume onWebViewPost");
                        }
                    }
                }
            });
        }
        return true;
    }

    /**
     * Order matters: the handler and swipe layout come first because initBgWebView attaches the
     * background view to swipeRefresh, and the page loader is created last.
     */
    protected void initView() {
        if (context == null) {
            return;
        }
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        prefs = context.getSharedPreferences("SETTING", Context.MODE_PRIVATE);
        if (swipeEnabled) {
            swipeRefresh = (MultiSwipeRefreshLayout) getView().findViewById(R.id.laySwipe);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeColors(Color.BLUE);
            // Pull-to-refresh starts disabled unless strict mode is on; setSwipeEnabled turns it
            // on later from scroll positions.
            if (!AppConfig.strictMode) {
                swipeRefresh.setEnabled(false);
            } else {
                swipeRefresh.setEnabled(true);
            }
            swipeRefresh.setSwipeableChildren(R.id.uiWebViewX);
        }
        initMainWebView();
        initBgWebView();
        if (AppConfig.sessionValid) {
            initTempWebView();
        }
        tvLoadDone = (TextView) getView().findViewById(R.id.tvLoadDone);
        tvLoadDone.setVisibility(View.GONE);
        initPageLoader();
    }

    /**
     * Same result as checkMainFinished: false until the control wrapper exists, then its finished
     * state.
     */
    public boolean isMainFinished() {
        if (mwebView_ctrl == null) {
            return false;
        }
        return mwebView_ctrl.isPageFinished();
    }

    public boolean checkMainFinished() {
        if (mwebView_ctrl != null) {
            return mwebView_ctrl.isPageFinished();
        }
        return false;
    }

    /**
     * Runs only after a body-size command has captured mdViewRate and landscape is forced. After a
     * 1 s delay it waits, up to 10 more tries 100 ms apart, for the root layout width to change
     * from the stored one, then re-measures.
     */
    public void resetView() {
        if (mdViewRate != -1.0 && forceLandscape) {
            if (AppConfig.showTips) {
                Log.d("webview", "ResetView: start ..");
            }
            root_layout_web.postDelayed(new Runnable() {
                int nWaitCount = 0;

                @Override
                public void run() {
                    if (webRight == root_layout_web.getRight() && nWaitCount < 10) {
                        nWaitCount++;
                        if (AppConfig.showTips) {
                            Log.d("webview", "ResetView: wait .." + nWaitCount);
                        }
                        root_layout_web.postDelayed(this, 100L);
                        return;
                    }
                    webLeft = root_layout_web.getLeft();
                    webTop = root_layout_web.getTop();
                    webRight = root_layout_web.getRight();
                    webBottom = root_layout_web.getBottom();
                    mMarginsParams = new ViewGroup.MarginLayoutParams(root_layout_web.getLayoutParams());
                    if (AppConfig.showTips) {
                        Log.d("webview", "ResetView:" + webLeft + ":" + webTop + ":" + webRight + ":" + webBottom);
                    }
                    if (((Home) context).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        mPortraitMarginsParams = mMarginsParams;
                    } else {
                        mLandScapeMarginsParams = mMarginsParams;
                    }
                    if (isResizeMode) {
                        // Recomputes the band percent so the control band keeps the same
                        // height-to-width ratio. Portrait 1080 x 1920 with 20% gives a rate of
                        // 35.56; landscape 1920 x 1080 then gives (int)(1920 * 35.56) / 1080 = 63,
                        // so the band is 1080 * 37 / 100 = 399 px from the top.
                        int _nResize = (int) (webRight * mdViewRate) / webBottom;
                        if (AppConfig.showTips) {
                            Log.d("webview", "ResetView:_nResize" + _nResize + ":mnResizeCmd" + mnResizeCmd + "; mdViewRate = " + mdViewRate);
                        }
                        if (AppConfig.showTips) {
                            Log.d("webview", "ResetView:mMarginsParams.leftMargin" + mMarginsParams.leftMargin + ": mMarginsParams.rightMargin" + mMarginsParams.rightMargin + "; mMarginsParams.bottomMargin = " + mMarginsParams.bottomMargin);
                        }
                        mnResizeCmd = _nResize;
                        int topMargin = webBottom * (100 - mnResizeCmd) / 100;
                        int left = mMarginsParams.leftMargin;
                        int right = mMarginsParams.rightMargin;
                        int bottom = mMarginsParams.bottomMargin;
                        fullSizeLayout = true;
                        isResizeMode = true;
                        ViewGroup.MarginLayoutParams webViewMarginsParams = new ViewGroup.MarginLayoutParams(mainWebView.getLayoutParams());
                        webViewMarginsParams.setMargins(left, topMargin, right, bottom);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(webViewMarginsParams);
                        mainWebView.setLayoutParams(params);
                        mainWebView.requestLayout();
                    }
                    RelativeLayout.LayoutParams relaparamsError = (RelativeLayout.LayoutParams) rlErrorLayout.getLayoutParams();
                    relaparamsError.height = mainWebView.getHeight() / 10;
                    rlErrorLayout.setLayoutParams(relaparamsError);
                    rlErrorLayout.setVisibility(View.INVISIBLE);
                    int tvTabSWidth = tvweb_setting.getWidth();
                    int tvTabRWidth = tvweb_reload.getWidth();
                    if (tvTabSWidth > tvTabRWidth) {
                        tvweb_reload.setWidth(tvTabSWidth);
                        return;
                    }
                    tvweb_reload.setWidth(tvTabRWidth);
                }
            }, 1000L);
            return;
        }
        if (AppConfig.showTips) {
            Log.d("webview", "ResetView: retrun .." + mdViewRate);
        }
    }

    /**
     * Looks up the control view and error banner and wires their listeners; called first in
     * initView because later code assumes mainWebView exists.
     */
    void initMainWebView() {
        root_layout_web = (RelativeLayout) getView().findViewById(R.id.root_view_web);
        mainWebView = (WebView) getView().findViewById(R.id.webView_ctrl);
        rlErrorLayout = (RelativeLayout) getView().findViewById(R.id.rlErrorLayout);
        tvweb_setting = (TextView) getView().findViewById(R.id.tvweb_setting);
        tvweb_reload = (TextView) getView().findViewById(R.id.tvweb_reload);
        tvweb_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Home) context).startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
            }
        });
        tvweb_reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only web URLs are retried; about:blank or a bundled page never loads from the
                // banner.
                if (strErrorUrl != null && strErrorUrl.startsWith("http")) {
                    rlErrorLayout.setVisibility(View.INVISIBLE);
                    bgWebView.loadUrl(strErrorUrl);
                }
            }
        });
        ivBurnUrl = (ImageView) getView().findViewById(R.id.ivBurnUrl);
        ivBurnUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runSessionStart(true);
            }
        });
        // Transparent so the background page shows through the parts of the control page that are
        // empty.
        mainWebView.setBackgroundColor(Color.TRANSPARENT);
        setApiWebVisibility(View.VISIBLE);
        mainWebView.bringToFront();
        progressBar = (ProgressBar) getView().findViewById(R.id.progressbar_Horizontal);
        mwebView_ctrl = new OhaWebViewCtrl(context, mainWebView, getView(), ohaId);
        mwebView_ctrl.setJsInterface(new BridgeHandler() {
            @Override
            public String readCommand(int pageId, byte opCode, byte subCode, int timeout) throws Exception {
                // Commands from a control view hidden with INVISIBLE are dropped and return null;
                // GONE does not block them.
                if (mainWebView.getVisibility() == View.INVISIBLE) {
                    if (AppConfig.showTips) {
                        Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "FragmentOhaWebCtrl.OHA_CMDR normal return View.INVISIBLE:");
                    }
                    return null;
                }
                return apiCallback.onReadCommand(pageId, opCode, subCode, timeout);
            }

            @Override
            public void swift() {
                if (AppConfig.showTips) {
                    Log.i(AppConfig.defaultName, "FragmentOhaWebCtrl.onSwift()");
                }
                bridge.swift();
            }

            @Override
            public void writeCommand(int pageId, byte[] command) throws Exception {
                if (mainWebView.getVisibility() == View.INVISIBLE) {
                    if (AppConfig.showTips) {
                        Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "FragmentOhaWebCtrl.OHA_CMDW normal return View.INVISIBLE:");
                    }
                    return;
                }
                apiCallback.onWriteCommand(pageId, command);
            }

            @Override
            public void onTest(String msg) {
            }

            @Override
            public String command(String cmd) {
                return null;
            }

            @Override
            public void stopPolling() {
                setPollingIfAllowed(false);
            }
        });
        mwebView_ctrl.setonWebCtrl(new OhaWebViewCtrl.WebControlListener() {
            @Override
            public String onJsRequest(int pageId, String strId, String strClass, String strCmd) {
                if (strCmd.compareTo("oha://_Stus") == 0) {
                    if (subDevModelName != null && subDevSoftUrl != null) {
                        String softUrl = getUrlFolder(subDevSoftUrl);
                        String modelName = subDevModelName.replace(":", ",");
                        if (FragmentOhaWebCtrl.this.devId != -1) {
                            return "true:" + FragmentOhaWebCtrl.this.devId + ":" + modelName + ":" + softUrl;
                        }
                        return "false:" + FragmentOhaWebCtrl.this.devId;
                    }
                    String softUrl = getUrlFolder(FragmentOhaWebCtrl.this.softUrl);
                    String modelName = modelKey.replace(":", ",");
                    if (FragmentOhaWebCtrl.this.devId != -1) {
                        return "true:" + FragmentOhaWebCtrl.this.devId + ":" + modelName + ":" + softUrl;
                    }
                    return "false:" + FragmentOhaWebCtrl.this.devId;
                }
                return FragmentOhaWebCtrl.this.onWebClick(false, pageId, strId, strClass, strCmd);
            }

            @Override
            public void onCancel() {
                apiCallback.onCancel();
                logEvent("Web_EVEN", "onWebLoadCancel(" + progress + ") ", true);
            }

            @Override
            public void onPageStarted2(String url) {
                if (AppConfig.showTips) {
                    Log.d("webview", "fragmentOhaWebCtrl web onWebStart.ApiWebView:" + url);
                }
                bgUrl = url;
                apiCallback.onPageStarted(url);
                webStarted = false;
                logEvent("Web_EVEN", "onWebStart(" + progress + ") URL= " + url, true);
            }

            @Override
            public void onError(String tag, String message, boolean bForceShow) {
                logEvent("A_EX", message, bForceShow);
            }

            @Override
            public void onDownloadFail() {
                if (AppConfig.showTips) {
                    Log.e(AppConfig.defaultName, "ragmentOhaWebCtrl._FragmentOhaWebCtrl. onWebDownloadError");
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        logEvent("WebV_EX", "onWebDownloadError :ModelName =" + modelName + ";ConfigUrl=" + configUrl, true);
                        String url = mainWebView.getUrl();
                        if (url != null) {
                            logEvent("WebV_EX", "onWebDownloadError :webView url  =" + url, false);
                        }
                    }
                });
            }

            @Override
            public void onUrlOverride(String url) {
                Intent intent;
                if (url.indexOf("http://") != 0 && url.indexOf("https://") != 0) {
                    if (url.indexOf("mailto:") != 0) {
                        return;
                    }
                    Uri uri = Uri.parse(url);
                    intent = new Intent(Intent.ACTION_SENDTO, uri);
                } else {
                    Uri uri = Uri.parse(url);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                }
                startActivity(intent);
            }

            @Override
            @JavascriptInterface
            public void onWebFinish(String url) {
                if (com.syvimex.oha_api.API.AppConfig.verbose) {
                    Log.i("TENS", "FragmentOhaWebCtrl.OnWebFinish.ApiWebView(" + url + ")");
                }
                // Reported to the host for every finish, including partial ones that the wrapper
                // does not count as done.
                apiCallback.onPageLoaded(url);
                Logger.info("FragmentOhaWebCtrl _WebViewController.isPageFinished() cp0=" + mwebView_ctrl.isPageFinished() + ";mnProgress=" + progress);
                if (mwebView_ctrl.isPageFinished()) {
                    Logger.info("FragmentOhaWebCtrl _WebViewController.isPageFinished() cp1");
                    if (!uiReady) {
                        uiReady = true;
                    }
                    if (AppConfig.showTips) {
                        Log.i(AppConfig.defaultName, "FragmentOhaWebCtrl._WebViewController webvinish mohaLoadSemaphore.release()");
                    }
                    // Frees a thread blocked on the control-view semaphore, then wakes any thread
                    // waiting for a sub-device page.
                    if (mohaLoadCtrlWebViewSemaphore != null) {
                        mohaLoadCtrlWebViewSemaphore.release();
                    }
                    synchronized (subDevPlugLock) {
                        Logger.info("FragmentOhaWebCtrl _WebViewController runSubDevUrl webvinishsub subDevPlugLoadPage.notify cp4");
                        subDevPlugLock.notify();
                        Logger.info("FragmentOhaWebCtrl _WebViewController runSubDevUrl subDevPlugLoadPage.notify cp5");
                    }
                    // Only in debug mode or with a sub-device plugged in does a finished control
                    // page re-send the ready state.
                    if (AppConfig.debugMode || subDevModelName != null) {
                        refreshDevReady();
                    }
                    checkOrientation();
                }
                logEvent("Web_EVEN", "onWebFinish(" + progress + ") URL=" + url, true);
            }
        });
        mwebView_ctrl.setonWebUrlLoading(new OhaWebViewCtrl.UrlLoadingListener() {
            @Override
            public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
                if (AppConfig.showTips) {
                    Log.e(AppConfig.defaultName, "ragmentOhaWebCtrl._FragmentOhaWebCtrl. onReceivedError:errorCode(" + errorCode + ")(description(" + description + ")failingUrl(" + failingUrl + ")");
                }
                logEvent("WebV_EX", "LoadPage onReceivedError :url =" + failingUrl + ";errorCode=" + errorCode, true);
            }
        });
        WebSettings setting = mainWebView.getSettings();
        setting.setSavePassword(false);
        setting.setJavaScriptEnabled(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        setting.setAllowFileAccess(true);
        setting.setPluginState(WebSettings.PluginState.ON);
        // The control page has zoom disabled, unlike the other two views.
        setting.setSupportZoom(false);
        setting.setDisplayZoomControls(false);
        setting.setBuiltInZoomControls(false);
        setting.setLoadWithOverviewMode(true);
        setting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        setting.setEnableSmoothTransition(true);
        setting.setDatabaseEnabled(true);
        setting.setDomStorageEnabled(true);
        setting.setDatabasePath(context.getDir("databases", 0).getPath());
        setting.setSaveFormData(true);
        setting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mainWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress > 0 && progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progress = newProgress;
                progressBar.setProgress(newProgress);
                progressBar.postInvalidate();
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
                if (AppConfig.showTips) {
                    Log.d("webview", "mwebView_ctrl mnProgress onProgressChanged:" + newProgress + ";isPageFinished=" + mwebView_ctrl.isPageFinished());
                }
                apiCallback.onProgressChanged(ohaId, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        mainWebView.requestFocus();
        mainWebView.requestFocusFromTouch();
    }

    public boolean isForceLandscape() {
        return forceLandscape;
    }

    /**
     * Reports the focused page id and model as "D"/"S" arguments; returns without sending when no
     * page has focus. The command runs on a new thread because runJavaCmd rejects the main thread.
     */
    void sendDevReady() {
        if (((Home) context).homeManager.focusedPageId == -1) {
            return;
        }
        bgDevReady = true;
        String[] args = {"D" + ((Home) context).homeManager.focusedPageId, "S" + modelName};
        new Thread(new CommandTask("OHA_DevReady", args) {
            @Override
            public void run() {
                try {
                    runJavaCmd(command, this.args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Resolves softUrl, because resolveUrl replaces a null argument with it.
     */
    String resolveBgUrl() {
        return resolveUrl((String) null);
    }

    /**
     * Needs mMarginsParams from resizeWebView or resetView. It puts the saved margins back, leaves
     * resize mode and gives the error banner a bottom margin equal to its own height.
     */
    void restoreLayout() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.MarginLayoutParams webViewMarginsParams = new ViewGroup.MarginLayoutParams(mainWebView.getLayoutParams());
                int leftMargin = mMarginsParams.leftMargin;
                int topMargin = mMarginsParams.topMargin;
                int rightMargin = mMarginsParams.rightMargin;
                int bottomMargin = mMarginsParams.bottomMargin;
                fullSizeLayout = false;
                isResizeMode = false;
                RelativeLayout.LayoutParams relaparamsError = (RelativeLayout.LayoutParams) rlErrorLayout.getLayoutParams();
                relaparamsError.setMargins(relaparamsError.leftMargin, 0, relaparamsError.rightMargin, relaparamsError.height);
                rlErrorLayout.setLayoutParams(relaparamsError);
                webViewMarginsParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(webViewMarginsParams);
                mainWebView.setLayoutParams(params);
            }
        });
    }

    /**
     * Returns true only when a history step was taken. Error-page and about:blank entries are
     * stepped over first so back does not stop on them; the test reads (fullSizeLayout and
     * canGoBack) or the control view is INVISIBLE.
     */
    public boolean goBackBg() {
        if (bgWebView == null) {
            return false;
        }
        if (fullSizeLayout && bgWebView.canGoBack() || mainWebView.getVisibility() == View.INVISIBLE) {
            if (bgWebView.getUrl().indexOf("file:///android_asset/html/error_page/default") == 0) {
                bgWebView.goBack();
            }
            if (bgWebView.getUrl().indexOf("about:blank") == 0) {
                bgWebView.goBack();
            }
            if (bgWebView.canGoBack()) {
                bgWebView.goBack();
                return true;
            }
        }
        return false;
    }

    /**
     * Steps over error and blank entries like goBackBg, hides the banner, and always takes one
     * more step back.
     */
    public boolean goBackGen() {
        if (tempWebView != null && tempWebView.canGoBack()) {
            if (tempWebView.getUrl().indexOf("file:///android_asset/html/error_page/default") == 0) {
                tempWebView.goBack();
            }
            if (tempWebView.getUrl().indexOf("about:blank") == 0) {
                tempWebView.goBack();
            }
            if (rlErrorLayout.getVisibility() == View.VISIBLE) {
                rlErrorLayout.setVisibility(View.INVISIBLE);
            }
            tempWebView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Returns true when the back press was consumed. The spinner is stopped first whatever
     * happens, and nothing is done while the fragment is not resumed.
     */
    public boolean handleBack() {
        onPageRefreshDone();
        if (urlResolver != null && urlResolver.isActive()) {
            urlResolver.clearSession();
        }
        if (resumed) {
            // API disabled with tab switching on: background history first, then the temporary
            // view, then the control view's history.
            if (!apiEnabled && tabSwitchEnabled) {
                if (goBackBg()) {
                    Logger.info("bgWebView.getUrl():" + bgWebView.getUrl() + ";strBgUrl=" + strBgStartUrl);
                    return true;
                }
                if (goBackGen()) {
                    return true;
                }
                if (bgWebView != null) {
                    String bUrl = bgWebView.getUrl();
                    Logger.info("bgWebView.getUrl():" + bUrl + ";strBgUrl=" + strBgUrl);
                    // The background view is back at the URL given by a "!" command, so the
                    // activity handles this back press.
                    if (bUrl != null && strBgUrl.length() > 0 && bUrl.indexOf(strBgUrl) == 0) {
                        return false;
                    }
                }
                // Leaving the background page resumes polling and brings the control view back in
                // front.
                setPollingIfAllowed(true);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bgWebView != null) {
                            bgWebView.setVisibility(View.INVISIBLE);
                        }
                        if (mainWebView != null) {
                            setApiWebVisibility(View.VISIBLE);
                        }
                    }
                });
                if (mainWebView != null && mainWebView.canGoBack()) {
                    if (backPending) {
                        backPending = false;
                    }
                    mainWebView.goBack();
                    return true;
                }
            } else {
                // In the other case a background step back also re-enables tab switching; at the
                // first background page the control view returns, unless softUrl starts with that
                // URL, when the activity takes the press.
                if (goBackBg()) {
                    tabSwitchEnabled = true;
                    if (mainWebView.getVisibility() == View.INVISIBLE && !bgWebView.canGoBack()) {
                        Logger.info("bgWebView.getUrl():" + bgWebView.getUrl() + ";mstrSoftUrl=" + softUrl);
                        if (softUrl.indexOf(bgWebView.getUrl()) == 0) {
                            return false;
                        }
                        setApiWebVisibility(View.VISIBLE);
                    }
                    return true;
                }
                if (goBackGen()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends OHA_UiNew on a new thread, and only while the page is updating and its control page
     * has finished loading.
     */
    public void sendUiNew() {
        if (!pageUpdating) {
            return;
        }
        if (mwebView_ctrl != null) {
            if (!mwebView_ctrl.isPageFinished()) {
                return;
            }
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String[] args = {"D" + devId, "S" + sessionKey};
                        try {
                            runJavaCmd("OHA_UiNew", args);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void refreshDevReady() {
        setDevReady(false);
    }

    /**
     * Reaching here with a null context means the fragment was created without newInstance; the
     * failure is recorded but the layout is still inflated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (context == null) {
            Log.e("_context null", "_context null (fragmentohawebctrl)onCreateView");
            SettingStore.setInitUiFail(true);
        } else if (AppConfig.showTips) {
            Log.i("_context null", "!=_context null (fragmentohawebctrl)onCreateView");
        }
        return inflater.inflate(R.layout.view_web_oha, container, false);
    }

    /**
     * Central dispatcher for script requests from all three views. The prefixes are tested in
     * order and the first match wins; unmatched requests go to the host, and null means no answer
     * for the script.
     */
    public String onWebClick(boolean bIsBg, int pageId, String strId, String strClass, String strUrl) {
        if (AppConfig.showTips) {
            if (bIsBg) {
                Log.i(com.syvimex.oha_api.API.AppConfig.logTag, pageId + "FragmentOhaWebCtrl.onWebClick bg:" + strUrl);
            } else {
                Log.i(com.syvimex.oha_api.API.AppConfig.logTag, pageId + "FragmentOhaWebCtrl.onWebClick : " + strUrl);
            }
        }
        Logger.warn(Looper.getMainLooper() == Looper.myLooper()
                ? "FragmentOhaWebCtrl.onWebClick at main thread!!" : "FragmentOhaWebCtrl.onWebClick at thread!!");
        // Requests from a hidden control view are ignored, but requests from the background views
        // still pass.
        if (mainWebView.getVisibility() == View.INVISIBLE && !bIsBg) {
            if (AppConfig.showTips) {
                Log.i(com.syvimex.oha_api.API.AppConfig.logTag, pageId + "FragmentOhaWebCtrl.onWebClick normal return View.INVISIBLE:" + strUrl);
            }
            return null;
        }
        if (mbcmdLocked) {
            return null;
        }
        if (strUrl.startsWith("oha://apiTag")) {
            return null;
        }
        if (strUrl.startsWith("oha://showToast_")) {
            String[] segs = strUrl.split("_");
            if (segs.length >= 2) {
                try {
                    String msg = URLDecoder.decode(segs[1], "utf-8");
                    mainHandler.post(new ToastTask(this, msg));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return apiCallback.onWebClick(pageId, ohaId, strUrl);
        }
        if (strUrl.startsWith("oha://updateUi")) {
            if (AppConfig.showTips) {
                Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "FragmentOhaWebCtrl.onWebClick oha://updateUi 1");
            }
            mainHandler.post(new UpdateUiTask(this, ohaId));
            return null;
        }
        if (strUrl.startsWith("oha://updateBgUrl")) {
            String[] segs = strUrl.split("_");
            if (segs.length >= 2) {
                try {
                    String url = URLDecoder.decode(segs[1], "utf-8");
                    mainHandler.post(new UpdateBgUrlTask(this, url));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return apiCallback.onWebClick(pageId, ohaId, strUrl);
        }
        if (strUrl.startsWith("oha://orientation_")) {
            if (strUrl.indexOf("oha://orientation_true") == 0) {
                forceLandscape = true;
                checkOrientation();
            } else {
                forceLandscape = false;
            }
            return apiCallback.onWebClick(pageId, ohaId, strUrl);
        }
        if (strUrl.startsWith("oha://bodySize_")) {
            if (bIsBg) {
                return null;
            }
            mbIsBodySizeReceived = true;
            String[] segs = strUrl.split("_");
            if (segs.length < 2) {
                return null;
            }
            bodySize = segs[1];
            if (segs.length >= 3) {
                try {
                    mnResizeCmd = Integer.parseInt(segs[2]);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (AppConfig.showTips) {
                        Log.e("webview", "bodySize_: command fail return:" + strUrl);
                    }
                    return null;
                }
                // The ratio is captured once. Example: 1080 x 1920 bounds and 20% give 20 / 0.5625
                // = 35.56, which resetView later uses to rescale after a rotation.
                if (mdViewRate == -1.0) {
                    mdViewRate = mnResizeCmd / ((double) webRight / webBottom);
                }
            }
            mainHandler.post(new ApplyMarginsTask(this, strUrl, bIsBg));
            return null;
        }
        if (strUrl.compareTo("oha://updateUrl") == 0) {
            mainHandler.post(new UpdateRefreshTask(this, false));
            return null;
        }
        if (strUrl.indexOf("oha://cookie") == 0) {
            String[] segs = strUrl.replace("_", "_@").split("_");
            for (int n = 0; n < segs.length; n++) {
                segs[n] = segs[n].substring(1, segs[n].length());
                if (AppConfig.showTips) {
                    Log.d(getTag(), "oha_cookie :cookie sub string " + n + ":" + segs[n]);
                }
            }
            if (AppConfig.showTips) {
                Log.d(getTag(), strUrl + " : begin");
            }
            // Four parts mean write (key, value) or read (key, default); a stored value containing
            // "null" is replaced by the default.
            if (segs.length == 4) {
                if (segs[1].indexOf("write") == 0) {
                    if (SettingStore.addSubDevCookieOrDefault(bIsBg, ohaId, segs[2], segs[3], subDevModelName, subDevSoftUrl)) {
                        if (AppConfig.showTips) {
                            Log.d(getTag(), "oha_cookie :(" + ohaId + ")" + strUrl + " : ok");
                        }
                    } else if (AppConfig.showTips) {
                        Log.d(getTag(), "oha_cookie :(" + ohaId + ")" + strUrl + " : fail");
                    }
                } else if (segs[1].indexOf("read") == 0) {
                    String out = SettingStore.getSubDevCookie(bIsBg, ohaId, segs[2], subDevModelName, subDevSoftUrl);
                    if (AppConfig.showTips) {
                        Log.d(getTag(), "oha_cookie :(" + ohaId + ")" + strUrl + " : " + out);
                    }
                    if (out.indexOf("null") >= 0) {
                        if (AppConfig.showTips) {
                            Log.d(getTag(), "oha_cookie :null(" + ohaId + ")" + strUrl + " : " + out);
                        }
                        out = segs[3];
                    }
                    return out;
                }
            }
            // Three parts remove one key and two parts remove all keys of this page.
            if (segs.length == 3 && segs[1].indexOf("remove") == 0) {
                SettingStore.removeCookie(bIsBg, ohaId, segs[2]);
            }
            if (segs.length == 2 && segs[1].indexOf("removeAll") == 0) {
                SettingStore.clearCookieKeys(bIsBg, ohaId);
            }
            return null;
        }
        // From the background view only: the folder of the current background URL is saved as the
        // one to cache, and tab switching is turned off so the background page stays in front.
        if (strUrl.indexOf("oha://ohaUI") == 0 && bIsBg) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.showTips) {
                        Log.d("", "RunDevReadyBg by oha://ohaUI strBgUrlCur cp0");
                    }
                    String strBgUrlCur = bgWebView.getUrl();
                    if (AppConfig.showTips) {
                        Log.d("", "RunDevReadyBg by oha://ohaUI strBgUrlCur = " + strBgUrlCur);
                    }
                    if (strBgUrlCur.length() > 0) {
                        try {
                            URL urlCur = new URL(strBgUrlCur);
                            strBgUrlCur = urlCur.getPath();
                            if (strBgUrlCur.contains(".")) {
                                strBgUrlCur = strBgUrlCur.substring(0, strBgUrlCur.lastIndexOf("/") + 1);
                            }
                            strBgUrlCur = new URL(urlCur.getProtocol(), urlCur.getHost(), strBgUrlCur).toString();
                            Logger.info("RunDevReadyBg by oha://ohaUI _newPath=" + strBgUrlCur);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                            Logger.error("RunDevReadyBg by oha://ohaUI Exception, message=" + e.getMessage());
                        }
                        SettingStore.setUrlCacheSaveFlag(strBgUrlCur);
                    }
                }
            });
            tabSwitchEnabled = false;
            ohaUiActive = true;
            // With analytics on and an "&" model, the control view is hidden when softUrl does not
            // contain the control view's last started URL.
            if (AppConfig.analyticsEnabled && modelName.indexOf("&") == 0) {
                if (AppConfig.showTips) {
                    Log.d("", "RunDevReadyBg by oha://ohaUI mstrSoftUrl:" + softUrl);
                }
                if (AppConfig.showTips) {
                    Log.d("", "RunDevReadyBg by oha://ohaUI mstrBgUrl:" + bgUrl);
                }
                if (softUrl.indexOf(bgUrl) == -1) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mainWebView.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
            return apiCallback.onWebClick(pageId, ohaId, strUrl);
        }
        // Exactly one underscore is needed. "on" in any case enables polling, and any other value
        // disables it.
        if (strUrl.indexOf("oha://polling_") == 0) {
            if (AppConfig.showTips) {
                Log.d("", "polling switch : " + strUrl);
            }
            String[] segs = strUrl.split("_");
            if (segs.length != 2) {
                return null;
            }
            if (segs[1].compareToIgnoreCase("on") == 0) {
                if (AppConfig.showTips) {
                    Log.d("", "polling switch : on");
                }
                setPollingEnable(true);
            } else {
                setPollingEnable(false);
                if (AppConfig.showTips) {
                    Log.d("", "polling switch : off");
                }
            }
            return apiCallback.onWebClick(pageId, ohaId, strUrl);
        }
        if (strUrl.indexOf("oha://alpha_") == 0 && !bIsBg) {
            if (AppConfig.showTips) {
                Log.d("", " oha://alpha_" + strUrl);
            }
            mainHandler.post(new SetAlphaTask(this, strUrl));
            return null;
        }
        // Starts a pull-to-refresh as if the user had pulled, and still forwards the request to
        // the host.
        if (strUrl.indexOf("oha://downloadUi") == 0) {
            swipeRefresh.setEnabled(true);
            swipeRefresh.setRefreshing(true);
            onRefresh();
        }
        return apiCallback.onWebClick(pageId, ohaId, strUrl);
    }

    /**
     * Values outside 0..1 throw before anything changes; the view is updated later on the main
     * thread.
     */
    public void setAlpha(float f) throws Exception {
        if (f > 1.0F || f < 0.0F) {
            throw new Exception("Alpha value is not a correct value!!");
        }
        alphaValue = f;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mainWebView.setAlpha(alphaValue);
            }
        });
    }

    /**
     * dX is the scroll top, and every caller passes 0 for dY. Refresh is enabled only within 10 px
     * of the top and for URLs outside one fixed host prefix; otherwise it is disabled unless
     * strict mode is on.
     */
    void setSwipeEnabled(int dX, int dY) {
        try {
            if (bgWebView.scrollChangeBlocked) {
                return;
            }
            if (swipeRefresh == null) {
                return;
            }
            String url = "";
            boolean bIsEnableReload;
            try {
                if (bgWebView != null) {
                    url = bgWebView.getUrl();
                }
                if (url != null && url.indexOf("http://203.0.113.76") == 0) {
                    Logger.info("bIsEnableReload = false :" + url);
                    bIsEnableReload = false;
                } else {
                    Logger.info("bIsEnableReload = true :" + url);
                    bIsEnableReload = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                bIsEnableReload = true;
            }
            if (dX < 10 && dY < 10 && bIsEnableReload) {
                if (!swipeEnabled) {
                    return;
                }
                swipeRefresh.setEnabled(true);
                return;
            }
            if (!AppConfig.strictMode) {
                swipeRefresh.setEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public void setApiCallback(ApiCallback apiCallback) {
        this.apiCallback = apiCallback;
    }

    /**
     * Replaces the bridge whose swift() the three JavaScript interfaces forward to.
     */
    public void setBridge(BridgeHandler bridge) {
        this.bridge = bridge;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setImageLoadCallback(ImageLoadCallback callback) {
        this.imageLoadCallback = callback;
    }

    /**
     * For "&" models a snapshot and URL refresh run 2 s later, so the host gets a thumbnail of the
     * page now showing. The control page is always reset so the next load starts fresh.
     */
    public void setSoftUrl(String configUrl, String softUrl) {
        this.softUrl = softUrl;
        if (bgWebView != null && modelName.indexOf("&") == 0) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String curUrl = bgWebView.getUrl();
                    if (curUrl != null) {
                        currentUrl = curUrl;
                    }
                    Bitmap bmpBody = captureWebView(200);
                    if (bmpBody != null) {
                        apiCallback.onSnapshot(ohaId, bmpBody);
                    }
                }
            }, 2000L);
            mwebView_ctrl.ResetPageFinished();
        }
        resetFlag = true;
        pageLoaded = false;
        mwebView_ctrl.ResetPage();
    }

    /**
     * Wakes any thread still waiting on subUiLock, remembers the old sub-device URL for
     * DevOffTask, and clears both sub-device fields before reloading, so resolveBgUrl picks the
     * main model again.
     */
    public void subDevPlugOut(String subDevModelName, String subDevSoftUrl, String subDevConfigUrl) throws InterruptedException {
        Logger.info("FragmentOhaWebCtrl.SubDevPlugOut cp0, isUiReady=" + uiReady + ";SubModeName=" + this.subDevModelName + ";mstrSubDevSoftUrl=" + this.subDevSoftUrl);
        synchronized (subUiLock) {
            Logger.info("FragmentOhaWebCtrl SubDevPlugOut subUiSync.notify cp6");
            subUiLock.notify();
            Logger.info("FragmentOhaWebCtrl SubDevPlugOut subUiSync.notify cp7");
        }
        lastSubDevUrl = this.subDevSoftUrl;
        new Thread(new DevOffTask(this, subDevSoftUrl)).start();
        this.subDevModelName = null;
        this.subDevSoftUrl = null;
        Logger.info("FragmentOhaWebCtrl.SubDevPlugOut cp1, isUiReady=" + uiReady + ";SubModeName=" + this.subDevModelName + ";mstrSubDevSoftUrl=" + this.subDevSoftUrl);
        try {
            runSubDevUrlLoadLocal(subDevModelName, subDevSoftUrl, subDevConfigUrl, false);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * On the main thread the views are stopped directly, but only for a plug-in. On a worker
     * thread both stop tasks are posted, each followed by a wait of at most 500 ms. Then pending
     * load timeouts are cancelled, waiters are freed and a new loader thread is started.
     */
    public void runSubDevUrlLoadLocal(String subDevModelName, String subDevSoftUrl, String subDevConfigUrl, boolean bIsSubDev) throws InterruptedException {
        Logger.info("FragmentOhaWebCtrl.runSubDevUrlLoadLocal, isUiReady=" + uiReady);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (bIsSubDev) {
                Logger.info("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,onStopLoading mainlooper");
                Logger.info("FragmentOhaWebCtrl.runSubDevUrlLoadLocal _WebViewController.onStopLoading() cp1");
                mwebView_ctrl.onStopLoading(subDevConfigUrl);
                Logger.info("FragmentOhaWebCtrl.runSubDevUrlLoadLocal _WebViewController.onStopLoading() cp1");
                restoreLayout();
                Logger.info("FragmentOhaWebCtrl.runSubDevUrlLoadLocal _WebViewController_bg.onStopLoading() cp1");
                bgWebView_ctrl.onStopLoading(resolveBgUrl());
                Logger.info("FragmentOhaWebCtrl.runSubDevUrlLoadLocal _WebViewController_bg.onStopLoading() cp2");
            }
        } else {
            Logger.info("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,onStopLoading");
            synchronized (subUiLock) {
                mainHandler.post(new StopMainLoadingTask(this, subDevConfigUrl));
                mainHandler.postDelayed(_timeOutSubDev, 500L);
                Logger.info("FragmentOhaWebCtrl.runSubDevUrlLoadLocal, wait cp0");
                // wait releases the monitor so the posted task or _timeOutSubDev can notify; it
                // also returns by itself after 500 ms, so the two steps take at most about one
                // second.
                subUiLock.wait(500L);
                Logger.info("FragmentOhaWebCtrl.runSubDevUrlLoadLocal, wait cp1");
                mainHandler.removeCallbacks(_timeOutSubDev);
                uiReady = true;
                restoreLayout();
                mainHandler.post(new StopBgLoadingTask(this, resolveBgUrl()));
                mainHandler.postDelayed(_timeOutSubDev, 500L);
                Logger.info("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,_WebViewController_bg wait cp2");
                subUiLock.wait(500L);
                Logger.info("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,_WebViewController_bg wait cp3");
                mainHandler.removeCallbacks(_timeOutSubDev);
            }
        }
        // The old load timeouts and semaphores are cleared so threads of the previous load do not
        // block behind the new one.
        if (_timeOutR_bg != null) {
            mainHandler.removeCallbacks(_timeOutR_bg);
        }
        if (_timeOutR_ctrl2 != null) {
            mainHandler.removeCallbacks(_timeOutR_ctrl2);
        }
        if (mohaLoadSemaphore != null) {
            if (AppConfig.showTips) {
                Log.i(AppConfig.defaultName, "FragmentOhaWebCtrl.runSubDevUrlLoadLocal sub cpxx load mohaLoadSemaphore.release()");
            }
            mohaLoadSemaphore.release();
        }
        if (mohaLoadCtrlWebViewSemaphore != null) {
            if (AppConfig.showTips) {
                Log.i(AppConfig.defaultName, "FragmentOhaWebCtrl.runSubDevUrlLoadLocal sub cpxx load mohaLoadCtrlWebViewSemaphore.release()");
            }
            mohaLoadCtrlWebViewSemaphore.release();
        }
        if (mhandlerx != null && mhandlerx.isAlive()) {
            mhandlerx.interrupt();
        }
        mhandlerx = new Thread(new SubDevPageLoadTask(this, subDevConfigUrl, bIsSubDev));
        mhandlerx.start();
    }

    /**
     * Prefixes each message with the tab index and page id before handing it to the host.
     */
    void logEvent(String event, String msg, boolean bForceShow) {
        apiCallback.onLog(event, "PageIndex(" + pageIndex + "),OhaId(" + ohaId + "):" + msg, bForceShow);
    }

    /**
     * Loads a URL into the background view. Pattern URLs become commands, the oha/ohas schemes are
     * remapped in beta mode, and other URLs load either on a worker thread or directly, depending
     * on the base and a fixed host word.
     */
    public void runBgApiUrl(String urlBase, String urlExt, boolean isBackUrl, boolean isOhaBg) {
        if (AppConfig.showTips) {
            Log.i(AppConfig.defaultName, "fragmentOhaWebCtrl._WebViewController_bg strSearchText=  " + urlExt);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ivBurnUrl.setVisibility(View.INVISIBLE);
            }
        });
        Logger.info("FragmentOhaWebCtrl.runBgApiUrl start");
        String strBgFinalUrl = urlBase + urlExt;
        // Pattern names are not pages: they are rewritten as a command and dispatched through
        // onWebClick as if from the background view.
        if (urlExt.indexOf("OHAPattern_") == 0) {
            onWebClick(true, -1, "", "", "omass://" + urlExt);
            return;
        }
        String urlLower = urlExt.toLowerCase();
        if (AppConfig.betaFeatures && (urlLower.indexOf("oha://") == 0 || urlLower.indexOf("ohas://") == 0)) {
            startUrlThread(urlExt.replace("oha:", "http:").replace("ohas:", "https:"));
            return;
        }
        bgWebView.setVisibility(View.VISIBLE);
        mbIsBodySizeReceived = true;
        bgWebView_ctrl.SetIsSaveCache(false);
        bgDevReady = false;
        if (isBackUrl && !apiEnabled) {
            setApiWebVisibility(View.INVISIBLE);
        }
        if (urlBase.length() <= 0 && strBgFinalUrl.indexOf("google") <= 0) {
            bgWebView_ctrl.SetIsSaveCache(false);
            if (com.syvimex.oha_api.API.AppConfig.offlineMode) {
                isBackUrl = true;
            }
            Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp0.0= " + strBgFinalUrl.lastIndexOf("/"));
            Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp0.1= " + strBgFinalUrl.length());
            try {
                if (!new URL(strBgFinalUrl).getPath().contains(".") && strBgFinalUrl.lastIndexOf("/") + 1 != strBgFinalUrl.length()) {
                    strBgFinalUrl = strBgFinalUrl + "/";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            bgUrlThread = new Thread(new RunBgApiUrlTask(this, strBgFinalUrl, isBackUrl));
            bgUrlThread.start();
        } else {
            bgWebView_ctrl.SetIsSaveCache(false);
            bgWebView.loadUrl(strBgFinalUrl);
        }
        // With the API disabled, going back to a page hides the control view completely.
        if (!apiEnabled && isBackUrl) {
            if (AppConfig.showTips) {
                Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "FragmentOhaWebCtrl.runBgApiUrl cp2 mwebView_ctrl.setVisibility(View.INVISIBLE); ");
            }
            setApiWebVisibility(View.GONE);
        }
        Logger.info("FragmentOhaWebCtrl.runBgApiUrl end mbIsoha_controller_on=" + apiEnabled);
    }

    /**
     * Synchronized, so commands from several threads run one at a time, and it throws on the main
     * thread. A "!!url" command is a forced background load and "!url" a normal one; both return
     * without any other handling.
     */
    public synchronized void runJavaCmd(String cmd, String[] args) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new Exception("Error!! FragmentOhaWebCtrl.runJavaCmd() can't be run in main thread, _cmd=" + cmd);
        }
        if (cmd.startsWith("!")) {
            boolean isForce = true;
            String url;
            if (cmd.startsWith("!!")) {
                url = cmd.substring(2);
            } else {
                url = cmd.substring(1);
                isForce = false;
            }
            strBgUrl = url;
            mainHandler.postDelayed(new LoadBgApiUrlTask(this, isForce, url), 0L);
            return;
        }
        // For models not starting with "&", the first OHA_DevReady is held back. Because
        // devReadySent is false here, the test below always holds, and the waiting thread sends it
        // later through refreshDevReady.
        if (!modelName.startsWith("&") && cmd.compareTo("OHA_DevReady") == 0 && !devReadySent) {
            if (AppConfig.showTips) {
                Log.e(getTag(), " sent OHA_DevReady isPageFinished=" + mwebView_ctrl.isPageFinished() + ";mnProgress=" + progress + ";mbIsAlreadySentDevReady=" + devReadySent);
            }
            if (mwebView_ctrl == null || !mwebView_ctrl.isPageFinished() || !devReadySent || progress != 100) {
                if (devReadyThread != null && devReadyThread.isAlive()) {
                    devReadyThread.interrupt();
                }
                // Waits up to 10 seconds for the api page to finish loading before resending the ready state
                devReadyThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int nCount = 0; progress < 100 && nCount < 100; nCount++) {
                            try {
                                Thread.sleep(100L);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (AppConfig.showTips) {
                                Log.e(getTag(), " sent OHA_DevReady nCount=" + nCount + ";mnProgress=" + progress);
                            }
                        }
                        if (AppConfig.showTips) {
                            Log.e(getTag(), " sent OHA_DevReady isPageFinished=" + mwebView_ctrl.isPageFinished() + ";mnProgress=" + progress);
                        }
                        devReadySent = true;
                        refreshDevReady();
                    }
                });
                devReadyThread.start();
            } else if (mwebView_ctrl != null) {
                mwebView_ctrl.runJavaCmd(cmd, args);
            }
        } else if (mainWebView != null && mainWebView.getVisibility() == View.INVISIBLE) {
            if (AppConfig.showTips) {
                Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "FragmentOhaWebCtrl.runJavaCmd  return View.INVISIBLE:");
            }
        } else if (mwebView_ctrl != null) {
            mwebView_ctrl.runJavaCmd(cmd, args);
        }
        // While the background page runs its own UI, commands are mirrored to it as well,
        // synchronously on this thread.
        if (bgWebView_ctrl != null && bgWebView.getVisibility() == View.VISIBLE && ohaUiActive) {
            new BgJavaCmdTask(this, cmd, args).run();
        }
        // Side effects after forwarding: OHA_DevReady shows the control view; OHA_DevOff clears
        // uiReady, stops the waiting thread and unbinds; OHA_Lock and OHA_Unlock toggle the lock
        // that onWebClick checks.
        if (cmd.compareTo("OHA_DevReady") == 0) {
            if (mwebView_ctrl != null && mwebView_ctrl.isPageFinished() && AppConfig.showTips) {
                Log.e(getTag(), " sent OHA_DevReady cp 2 isPageFinished=" + mwebView_ctrl.isPageFinished() + ";mnProgress=" + progress);
            }
            mainHandler.post(new MainWebVisibleTask(this, true));
        } else if (cmd.compareTo("OHA_DevOff") == 0) {
            uiReady = false;
            if (devReadyThread != null && devReadyThread.isAlive()) {
                devReadyThread.interrupt();
            }
            mainHandler.post(new MainWebVisibleTask(this, false));
        } else if (cmd.compareTo("OHA_Lock") == 0) {
            mbcmdLocked = true;
        } else if (cmd.compareTo("OHA_Unlock") == 0) {
            mbcmdLocked = false;
        }
    }

    /**
     * Loading a page this way ends any sub-device mode first.
     */
    public boolean runUrlLoadLocal(String strVal, boolean bIsLoad) throws Exception {
        subDevSoftUrl = null;
        subDevModelName = null;
        return runUrlLoadLocal(strVal, bIsLoad, false);
    }

    /**
     * Waits up to 50 x 100 ms for the control wrapper, stopping early once resumed or destroyed.
     * It returns false without loading while a sub-device is active and this is not its URL, and
     * false after refreshing the ready state when the wrapper declines the load.
     */
    public boolean runUrlLoadLocal(String strVal, boolean bIsForceReload, boolean bIsSubDevPlugInUrl) throws Exception {
        try {
            int nWaitCount = 0;
            while (mwebView_ctrl == null && nWaitCount < 50 && !resumed) {
                if (AppConfig.showTips) {
                    Log.i(AppConfig.defaultName, "fragmentOhaWebCtrl. mwebView_ctrl._WebViewController==null  nWaitCount =" + nWaitCount + ";isResumeOK" + resumed);
                }
                nWaitCount++;
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new Exception("runUrlLoadLocal OHA load page fail!!");
                }
                if (mbIsDestroy) {
                    if (AppConfig.showTips) {
                        Log.i(AppConfig.defaultName, "fragmentOhaWebCtrl. mwebView_ctrl._WebViewController==null  mbIsDestroy =" + mbIsDestroy + ";isResumeOK" + resumed);
                    }
                    break;
                }
            }
            // Background API URLs are never loaded into the control view and are rejected as a
            // failed load.
            if (strVal.indexOf("api://bg") >= 0) {
                throw new Exception("runUrlLoadLocal OHA load page fail!!" + strVal);
            }
            if (mwebView_ctrl == null) {
                logEvent("A_EX", "ohaFram.runUrlLoadLocal:_WebViewController=null", true);
                throw new Exception("runUrlLoadLocal OHA load page fail!!");
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mainWebView != null) {
                        if (AppConfig.showTips) {
                            Log.i(AppConfig.defaultName, "fragmentOhaWebCtrl. mwebView_ctrl.setVisibility 2(" + webLeft + "," + webTop + "," + webRight + "," + webBottom + ")" + ohaUiActive);
                        }
                        setApiWebVisibility(View.VISIBLE);
                        mainWebView.bringToFront();
                    }
                }
            });
            mbIsBodySizeReceived = false;
            webStarted = false;
            if (AppConfig.showTips) {
                Log.i(AppConfig.defaultName, "fragmentOhaWebCtrl.runUrlLoadLocal  mstrSubDevSoftUrl=" + subDevSoftUrl);
            }
            if (!bIsSubDevPlugInUrl && subDevSoftUrl != null) {
                if (AppConfig.showTips) {
                    Log.i(AppConfig.defaultName, "fragmentOhaWebCtrl.runUrlLoadLocal return mstrSubDevSoftUrl!=null");
                }
                return false;
            }
            // Cleared before each load so the next OHA_DevReady waits for this page to finish.
            devReadySent = false;
            if (!mwebView_ctrl.runUrlLoadLocal(strVal, bIsForceReload)) {
                if (AppConfig.showTips) {
                    Log.i(AppConfig.defaultName, "fragmentOhaWebCtrl.runUrlLoadLocal return fail SetDevReady OHA_DevReady");
                }
                refreshDevReady();
                return false;
            }
        } catch (Exception e) {
            // Failures during sub-device mode are swallowed; other failures are logged, shown as a
            // toast and rethrown.
            if (!bIsSubDevPlugInUrl && subDevSoftUrl != null) {
                if (AppConfig.showTips) {
                    Log.i(AppConfig.defaultName, "fragmentOhaWebCtrl.runUrlLoadLocal return mstrSubDevSoftUrl!=null Exception");
                }
                return false;
            }
            logEvent("A_EX", "ohaFram.runUrlLoadLocal:" + e.toString(), true);
            this.ex = e;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String msg = AppConfig.showTips
                            ? "runUrlLoadLocal:OHA load page fail!!(" + FragmentOhaWebCtrl.this.ex.getMessage() + ")"
                            : "OHA load page fail!!";
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            });
            throw e;
        }
        // With the API disabled, "&" models hide the background view and the session button after
        // the control page loads.
        if (!apiEnabled && modelName.startsWith("&")) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    bgWebView.setVisibility(View.INVISIBLE);
                    ivBurnUrl.setVisibility(View.INVISIBLE);
                }
            });
        }
        return true;
    }

    /**
     * Returns false unless the resolver is active. The background DM URL is replaced by a label,
     * and a matching model binds the device id, resending the ready state when forced.
     */
    public boolean onDevicePage(boolean isForce, String url, String config, int id) {
        if (urlResolver != null && urlResolver.isActive()) {
            if (url.equals("api://bg/DM.html")) {
                url = "OHA Platform DM";
            }
            if (config.equals(modelName)) {
                devId = id;
                if (isForce) {
                    refreshDevReady();
                }
            }
            return urlResolver.resolve(isForce, url, config);
        }
        return false;
    }

    /**
     * Skipped while the control view covers the page. The 10 s fallback is armed first; bundled
     * pages are reloaded in place, a page with its own UI goes through loadMiniApp, and any other
     * URL is loaded again as a back URL.
     */
    @Override
    public void onRefresh() {
        if (!isResizeMode && mainWebView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (bgWebView == null) {
            return;
        }
        String bgUrl = bgWebView.getUrl();
        Logger.info("onRefresh:" + bgUrl);
        if (bgUrl == null) {
            return;
        }
        mainHandler.removeCallbacks(runnDoneRefresh);
        mainHandler.postDelayed(runnDoneRefresh, 10000L);
        if (bgUrl.indexOf(assetRoot) == 0) {
            bgWebView.reload();
            return;
        }
        if (!tabSwitchEnabled && ohaUiActive) {
            loadMiniApp();
            return;
        }
        runBgUrl("", bgUrl, true);
    }

    /**
     * The worker thread only posts back to the main thread, where the refresh runs as if the user
     * had pulled.
     */
    public void refreshBgUrl() {
        String url = bgWebView.getUrl();
        new Thread(new BaseWebTask(url) {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setEnabled(true);
                        swipeRefresh.setRefreshing(true);
                        onRefresh();
                    }
                });
            }
        }).start();
    }

    /**
     * Safe to call before initView: with no swipe layout it does nothing.
     */
    public void onPageRefreshDone() {
        if (AppConfig.showTips) {
            Log.d("webview", "_WebViewController onPageRefreshDone cp1");
        }
        if (swipeRefresh != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.showTips) {
                        Log.d("webview", "_WebViewController onPageRefreshDone cp2");
                    }
                    swipeRefresh.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Describes the current background page to the loader; onPageReady then rotates the caches and
     * reloads it.
     */
    void loadMiniApp() {
        PageInfo appInfo = new PageInfo();
        appInfo.pageId = ohaId;
        appInfo.modelName = modelName;
        appInfo.url = bgWebView.getUrl();
        appInfo.longUrl = bgWebView.getUrl();
        appInfo.apiUiEnabled = tabSwitchEnabled;
        pageLoader.addPage("", appInfo);
    }

    /**
     * When the download is ready, the caches are rotated and the background URL (or fallbackUrl if
     * there is none) is loaded again on the main thread. A failure message only stops the spinner.
     */
    void initPageLoader() {
        pageLoader = new BackgroundPageLoader(context);
        pageLoader.setCallback(new BackgroundPageLoader.PageCallback() {
            @Override
            public void onErrorCode(int code, String message) {
            }

            @Override
            public void onPageReady(String longUrl, PageInfo appInfo) {
                try {
                    Logger.info("ohaLoadMiniWebAppBg downLoadOK");
                    backUpCache(ohaId);
                    updatePageCache(ohaId);
                    // The wrapper's current URL is cleared before the reload.
                    String lastUrl = bgWebView_ctrl.CurrentUrl;
                    bgWebView_ctrl.CurrentUrl = "";
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String strUrl = bgWebView != null && bgWebView.getUrl() != null
                                    ? bgWebView.getUrl() : fallbackUrl;
                            runBgUrl("", strUrl, false);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMessage(String message, String info) {
                Logger.error("downLoadFail:" + message + ";" + info);
                onPageRefreshDone();
            }
        });
    }

    /**
     * Sets visibility directly on the main thread and posts it from any other; either way the call
     * is logged to the host.
     */
    void setApiWebVisibility(int visibility) {
        if (AppConfig.showTips) {
            Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "FragmentOhaWebCtrl.SetApiWebViewVisibility mwebView_ctrl.setVisibility(" + visibility + ")");
        }
        if (mainWebView == null) {
            return;
        }
        if (Looper.getMainLooper() == Looper.myLooper()) {
            mainWebView.setVisibility(visibility);
        } else {
            mainHandler.post(new MainWebVisibilityTask(this, visibility));
        }
        logEvent("Web_EVEN", "FragWebCtrl.SetApiWebViewVisibility(" + visibility + ")", true);
    }

    /**
     * Must run before the view is created: it stores the context and page data and makes a new
     * handler and subUiLock.
     */
    public void initFromPage(Context context, DataMainList.PageItem page, boolean forceRefresh) {
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
        subUiLock = new Object();
        uiReady = false;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = new Point();
        windowManager.getDefaultDisplay().getSize(screenSize);
        if (page != null) {
            this.pageIndex = page.tabId;
            this.ohaId = page.pageId;
            this.modelName = page.modelName;
            this.modelKey = page.modelName;
            this.pageName = page.pageName;
            this.title = page.title;
            this.subtitle = page.subtitle;
            this.softUrl = page.softwareUrl;
            this.configUrl = page.configUrl;
            this.pageUpdating = page.isUpdating;
            this.currentUrl = page.longUrl;
            this.apiEnabled = page.isApiEnabled;
        }
        this.bForceRefresh = forceRefresh;
    }

    /**
     * Test URLs are used as given, without the base; beta-mode oha/ohas URLs take the thread path
     * instead.
     */
    public void loadUrlAsync(String urlBase, String urlExt) {
        String strBgFinalUrl = urlBase + urlExt;
        if (isTestUrl(urlExt)) {
            strBgFinalUrl = urlExt;
        }
        if (AppConfig.betaFeatures && (urlExt.indexOf("oha://") == 0 || urlExt.indexOf("ohas://") == 0)) {
            startUrlThread(urlExt.replace("oha:", "http:").replace("ohas:", "https:"));
            return;
        }
        mainHandler.post(new LoadTestUrlTask(this, strBgFinalUrl));
    }

    /**
     * Ignored while a sub-device is already plugged in. If the config is not cached, a bundled
     * folder page is used, or a remote one when its Config.html asset is missing. A failed load
     * clears the sub-device fields before rethrowing.
     */
    public void subDevPlugIn(String subDevModelName, String subDevSoftUrl, String _strSubConfigUrl) throws InterruptedException {
        if (this.subDevSoftUrl == null || this.subDevModelName == null) {
            this.subDevModelName = subDevModelName;
            this.subDevSoftUrl = subDevSoftUrl;
            Logger.info("FragmentOhaWebCtrl.SubDevPlugIn,cp1 isUiReady=" + uiReady + ";SubModeName=" + this.subDevModelName + ";mstrSubDevSoftUrl=" + subDevSoftUrl + ";_strSubConfigUrl:" + _strSubConfigUrl);
            String cacheUrl = !_strSubConfigUrl.startsWith("&") && _strSubConfigUrl.indexOf(";http://") <= 0
                    && _strSubConfigUrl.indexOf(";file:///") <= 0 ? _strSubConfigUrl : _strSubConfigUrl.split(";")[1];
            if (!mwebView_ctrl.existInCache(cacheUrl)) {
                String folder = this.subDevModelName;
                if (folder.indexOf(":") > 0) {
                    folder = folder.split(":")[0];
                }
                String strUrl;
                if (com.syvimex.oha_api.API.AppConfig.omassEnabled && folder.contains("oMass")) {
                    strUrl = "file:///android_asset/ohaApi/oMass" + File.separator;
                } else {
                    strUrl = "file:///android_asset/ohaApi/" + folder.substring(1) + "/";
                }
                String assetPath = strUrl.replace("file:///android_asset/", "") + "Config.html";
                if (!DialogHelper.assetExists(context, assetPath)) {
                    if (com.syvimex.oha_api.API.AppConfig.omassEnabled && folder.contains("oMass")) {
                        strUrl = "https://www.api-server.example/OHA/OHA_API/oMass" + File.separator;
                    } else {
                        strUrl = "https://www.api-server.example/OHA/OHA_API/" + folder.substring(1) + "/";
                    }
                }
                _strSubConfigUrl = strUrl + "default.html";
            }
            Logger.info("FragmentOhaWebCtrl.SubDevPlugIn,cp2 isUiReady=" + uiReady + ";SubModeName=" + this.subDevModelName + ";mstrSubDevSoftUrl=" + subDevSoftUrl + ";_strSubConfigUrl" + _strSubConfigUrl);
            try {
                runSubDevUrlLoadLocal(subDevModelName, subDevSoftUrl, _strSubConfigUrl, true);
            } catch (Exception e) {
                e.printStackTrace();
                this.subDevSoftUrl = null;
                this.subDevModelName = null;
                throw e;
            }
        }
    }

    public void runBgUrl(String urlBase, String urlExt, boolean isBackUrl) {
        runBgApiUrl(urlBase, urlExt, isBackUrl, false);
    }

    /**
     * Records whether polling is allowed and tells the listener; setPollingIfAllowed later toggles
     * polling only while this is on.
     */
    public void setPollingEnable(boolean b) {
        if (AppConfig.showTips) {
            Log.d("", b ? "polling switch : SetPollingEnable = on " : "polling switch : SetPollingEnable = off");
        }
        mbIsPollingOn = b;
        progressListener.onProgress(b, ohaId);
    }

    /**
     * Two worker threads: one posts the background load to the main thread, the other runs
     * LoadControllerTask with the same URL.
     */
    void startUrlThread(String url) {
        new Thread(new BaseWebTask(url) {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        bgWebView.loadUrl(strValue);
                    }
                });
            }
        }).start();
        new Thread(new LoadControllerTask(this, url)).start();
    }

    /**
     * Unlike setPollingEnable it leaves the stored flag as it is, so a pause in onPause does not
     * block the resume in onResume.
     */
    public void setPollingIfAllowed(boolean b) {
        if (!mbIsPollingOn) {
            return;
        }
        if (AppConfig.showTips) {
            Log.d("", b ? "polling switch : SetPollingEnable = on " : "polling switch : SetPollingEnable = off");
        }
        progressListener.onProgress(b, ohaId);
    }

    String resolveUrl(String url) {
        if (url == null) {
            url = softUrl;
        }
        if (url.indexOf(assetRoot) == 0 || url.indexOf("api://bg/DM.html") == 0) {
            String folder = this.modelName;
            if (subDevModelName != null && subDevSoftUrl != null) {
                folder = subDevModelName;
            }
            if (com.syvimex.oha_api.API.AppConfig.omassEnabled && folder.contains("oMass")) {
                url = "file:///android_asset/ohaApi/bg/OHA_Controller/DM.html";
                String assetPath = "file:///android_asset/ohaApi/bg/OHA_Controller/DM.html".replace("file:///android_asset/", "");
                if (!DialogHelper.assetExists(context, assetPath)) {
                    return "file:///android_asset/ohaApi/bg/OHA_Controller/DM.html".replace("/OHA_Controller", "");
                }
            } else {
                url = "file:///android_asset/ohaApi/" + (folder.indexOf(":") > 0 ? folder.split(":")[0] : folder).substring(1) + "/"
                        + "api://bg/DM.html".substring("api://".length());
            }
        }
        return url;
    }

    /**
     * Views are wired here because getView is available only after onCreateView.
     */
    @Override
    @SuppressLint("NewApi")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (context == null) {
            if (AppConfig.showTips) {
                Log.e("_context null", "_context null (fragmentohawebctrl)onActivityCreated");
            }
            return;
        }
        Log.e("_context null", "!=_context null (fragmentohawebctrl)onActivityCreated");
        initView();
    }

    /**
     * Does nothing unless the bound device is the focused page; the wait and send happen in
     * DevReadyWaitTask on its own thread.
     */
    public void setDevReady(boolean bIsFocusing) {
        if (devId != -1) {
            if (devId != ((Home) context).homeManager.focusedPageId) {
                return;
            }
            if (AppConfig.showTips) {
                Logger.info("SetDevReady cp1");
            }
            if (AppConfig.showTips) {
                Logger.info("SetDevReady cp3");
            }
            new Thread(new DevReadyWaitTask(this, bIsFocusing)).start();
        }
    }

    /**
     * Waits up to 5 s for the control wrapper, then loads over the network and shows the control
     * view; a failure in sub-device mode is swallowed, and any other shows a toast and is
     * rethrown.
     */
    public void runUrlLoadNetwork(String strVal) throws Exception {
        try {
            Logger.info("FragmentOhaWebCtrl.runUrlLoadNetwork start");
            int nWaitCount = 0;
            while (mwebView_ctrl == null && nWaitCount < 50 && !resumed) {
                if (AppConfig.showTips) {
                    Log.i(AppConfig.defaultName, "fragmentOhaWebCtrl. mwebView_ctrl._WebViewController==null  nWaitCount =" + nWaitCount);
                }
                nWaitCount++;
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new Exception("runUrlLoadLocal OHA load page fail!!");
                }
            }
            backPending = false;
            if (mwebView_ctrl != null) {
                mbIsBodySizeReceived = false;
                devReadySent = false;
                mwebView_ctrl.runUrlLoadNetwork(strVal);
                setApiWebVisibility(View.VISIBLE);
            }
            Logger.info("FragmentOhaWebCtrl.runUrlLoadNetwork end");
        } catch (Exception e) {
            if (subDevSoftUrl != null) {
                if (AppConfig.showTips) {
                    Log.i(AppConfig.defaultName, "fragmentOhaWebCtrl.runUrlLoadNetwork return mstrSubDevSoftUrl!=null Exception");
                }
                return;
            }
            Logger.warn("FragmentOhaWebCtrl.runUrlLoadNetwork Exception!!");
            e.printStackTrace();
            this.ex = e;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String msg = AppConfig.showTips
                            ? "runUrlLoadNetwork:OHA load page fail!!(" + FragmentOhaWebCtrl.this.ex.getMessage() + ")"
                            : "OHA load page fail!!";
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            });
            throw e;
        }
    }

    /**
     * Loads the resolved background URL on the main thread, passing the flag as the back-URL
     * argument.
     */
    public void runSessionStart(boolean isBurn) {
        mainHandler.post(new BaseWebTask(isBurn) {
            @Override
            public void run() {
                runBgUrl("", resolveBgUrl(), bValue);
            }
        });
    }

    String getUrlFolder(String _strUrl) {
        if (_strUrl != null) {
            if (_strUrl.length() == 0) {
                return _strUrl;
            }
            if (!_strUrl.startsWith("http")) {
                return _strUrl;
            }
            try {
                URL urlCur = new URL(_strUrl);
                String _strPath = urlCur.getPath();
                String folder = _strPath.contains(".") ? _strPath.substring(0, _strPath.lastIndexOf("/") + 1) : _strPath;
                return new URL(urlCur.getProtocol(), urlCur.getHost(), folder).toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                Logger.error("getUrlFolder conductor Exception, message=" + e.getMessage());
                return _strUrl;
            }
        }
        return _strUrl;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (context == null) {
            if (AppConfig.showTips) {
                Log.e("_context null", "_context null (fragmentohawebctrl)onStart");
            }
        } else if (AppConfig.showTips) {
            Log.i("_context null", "!=null _context null (fragmentohawebctrl)onStart");
        }
    }

    /**
     * resumed is set before the context check so waiting loaders stop waiting. The geometry poll
     * is scheduled only while no margins are saved, and the orientation is re-checked once the
     * control page has finished.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        Logger.info("fragmentohawebctrl .onResume()");
        if (context == null) {
            if (AppConfig.showTips) {
                Log.e("_context null", "_context null (fragmentohawebctrl)onResume");
            }
            return;
        }
        if (AppConfig.showTips) {
            Log.i("_context null", "!=_context null (fragmentohawebctrl)onResume");
        }
        if (AppConfig.showTips) {
            Log.d("webview", "oha web loadUrl:LoadPage,onResume initWebView_title" + title);
        }
        if (mMarginsParams == null) {
            mainWebView.postDelayed(resizeWebView, 500L);
        } else if (AppConfig.showTips) {
            Log.d("webview", "oha web loadUrl:LoadPage,onResume mMarginsParams !=null" + title);
        }
        if (AppConfig.showTips) {
            Log.d("webview", "onResume mWebViewtop:" + webTop + ";mWebViewright:" + webRight + "mWebViewbottom:" + webBottom);
        }
        if (ApiConfig.autoPoll) {
            setPollingIfAllowed(true);
        }
        if (mainWebView != null && mainWebView.getVisibility() == View.VISIBLE) {
            mainWebView.onResume();
        }
        if (bgWebView != null && bgWebView.getVisibility() == View.VISIBLE) {
            bgWebView.onResume();
        }
        sendUiNew();
        if (mwebView_ctrl.isPageFinished()) {
            checkOrientation();
        }
    }

    /**
     * Polling is paused only through setPollingIfAllowed; of the two views only the background
     * view is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (ApiConfig.autoPoll) {
            setPollingIfAllowed(false);
        }
        resumed = false;
        if (bgWebView != null && bgWebView.getVisibility() == View.VISIBLE) {
            bgWebView.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (AppConfig.showTips) {
            Log.d(getTag(), "webviw ctrl : onStop");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (AppConfig.showTips) {
            Log.d(getTag(), "webviw ctrl : onDestroyView");
        }
    }

    /**
     * Pending timers are cancelled even when retainOnDestroy keeps the views. A page cache that
     * never finished loading is deleted when caching is on, and mbIsDestroy ends the wait loop in
     * runUrlLoadLocal.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (context == null) {
            return;
        }
        mainHandler.removeCallbacks(saveSnapshot);
        mainHandler.removeCallbacks(titleFetch);
        if (_timeOutR_bg != null) {
            mainHandler.removeCallbacks(_timeOutR_bg);
        }
        if (_timeOutR_ctrl2 != null) {
            mainHandler.removeCallbacks(_timeOutR_ctrl2);
        }
        if (AppConfig.retainOnDestroy) {
            return;
        }
        if (!mwebView_ctrl.isPageFinished() && mbIsSaveCache) {
            String path = context.getFilesDir() + File.separator + "OhaPage_" + ohaId;
            File file = new File(path);
            if (file.exists()) {
                deleteRecursive(file);
            }
            if (AppConfig.showTips) {
                Log.i(AppConfig.defaultName, "ragmentOhaWebCtrl._FragmentOhaWebCtrl. Destroy remove cache:" + path);
            }
            SettingStore.setOhaCtrlOption(ohaConfig.url, "");
        }
        mwebView_ctrl.onStopLoading();
        bgWebView_ctrl.onStopLoading();
        mainWebView.destroy();
        bgWebView.destroy();
        mbIsDestroy = true;
        if (mhandler != null && mhandler.isAlive()) {
            mhandler.interrupt();
        }
        if (devReadyThread != null && devReadyThread.isAlive()) {
            devReadyThread.interrupt();
        }
        System.gc();
    }

    /**
     * Wakes any thread still waiting on subUiLock so it does not wait on a fragment that is gone.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        synchronized (subUiLock) {
            Logger.info("FragmentOhaWebCtrl onDetach subUiSync.notify cp8");
            subUiLock.notify();
            Logger.info("FragmentOhaWebCtrl onDetach subUiSync.notify cp9");
        }
    }

    /**
     * Scroll events of the background and temporary views, which drive pull-to-refresh and the
     * hiding of the control view.
     */
    public interface OnScrollChangedListener {
        void onScrollChanged(int left, int top, int oldLeft, int oldTop);

        void onScrollLockChanged(boolean locked);
    }

    /**
     * Carries values captured at creation into an anonymous runnable; each constructor fills one
     * or two of the slots and leaves the rest at their defaults.
     */
    abstract class BaseWebTask implements Runnable {
        protected String strValue = null;
        protected boolean bValue = false;
        protected boolean bValue1 = false;
        protected int nValue = -1;

        public BaseWebTask(int value) {
            nValue = value;
        }

        public BaseWebTask(String strValue) {
            this.strValue = strValue;
        }

        public BaseWebTask(String strValue, boolean bValue) {
            this.strValue = strValue;
            this.bValue = bValue;
        }

        public BaseWebTask(boolean bValue) {
            this.bValue = bValue;
        }

        public BaseWebTask(boolean bValue1, String strValue) {
            this.strValue = strValue;
            this.bValue1 = bValue1;
        }
    }

    /**
     * Page events passed to the host; onPageLoad asks the host to start loading this page's id.
     */
    public interface PageListener {
        void onPageShow(int pageId);

        void onPageLoad(int pageId);
    }

    /**
     * Everything the fragment needs from its host: device reads and writes, forwarded script
     * requests, progress, thumbnails, titles and log lines.
     */
    public interface ApiCallback {
        String onReadCommand(int pageId, byte opCode, byte subCode, int timeout) throws Exception;

        String onWebClick(int pageId, int ohaId, String urlParam);

        void onCancel();

        void onPageChanged(int pageId);

        void onProgressChanged(int ohaId, int percent);

        void onSnapshot(int ohaId, Bitmap bitmap);

        void onPageFinished(int ohaId, String url);

        void onTitleChanged(int ohaId, String title, String subtitle);

        void onWriteCommand(int pageId, byte[] command) throws Exception;

        void onPageStarted(String url);

        void onLog(String logKey, String logMessage, boolean bIsForceSave);

        void onPageLoaded(String url);
    }

    /**
     * Runnable that carries one command name and its arguments into a worker thread, as
     * sendDevReady does.
     */
    abstract class CommandTask implements Runnable {
        protected String command = null;
        protected String[] args = null;

        public CommandTask(String command, String[] args) {
            this.command = command;
            this.args = args;
        }
    }
}
