/*
 * Fetches pages one at a time in a hidden WebView and unpacks their offline zip packages. addPage
 * queues a page and starts a worker thread if none is running. The worker checks for the page's
 * config.js off the main thread, posts the WebView load to the main looper, then blocks on
 * syncLock until the page listener reports completion, a stop or a cancellation. When the download
 * completed and the page has a zip URL, the worker unpacks that zip beside itself in app storage,
 * deletes it and reports through the PageCallback. The queue and loadThread are guarded by the
 * instance lock, while isLoading and pendingCount are shared between the worker and the WebView
 * callbacks.
 */
package com.syvimex.OHA.WebCtrl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.syvimex.OHA.BaseTask;
import com.syvimex.OHA.OhaCtrl;
import com.syvimex.OHA.PageInfo;
import com.syvimex.OHA.logging.Logger;
import com.syvimex.OHA.utility.LanguageSettings;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 在后台 WebView 中依次加载页面并解压其离线包的辅助类
 */
public class BackgroundPageLoader {
    
    /**
     * checkFileExist casts this to Home, so the loader needs a Home activity as its context.
     */
    private Context context = null;

    /**
     * Queue of requested pages. The worker always takes the last entry, so the newest request is
     * served first, and removes it only after its load wait ends.
     */
    private ArrayList<PendingPage> pendingPages = new ArrayList<>();

    private CachingWebViewClient pageClient = null;
    private WebView webView = null;
    /**
     * Monitor only: the worker waits on it and the page listener callbacks notify it.
     */
    private byte[] syncLock = new byte[0];
    private WebSettings webSettings = null;

    private Handler handler = null;


    private Timer timer = null;

    private Long startTime = 0L;
    private Long lastProgressTime = 0L;
    private Thread loadThread = null;
    /**
     * Becomes true only in onDownloadComplete. The worker reads it after waking to decide whether
     * to unpack the zip and report the page ready.
     */
    private boolean isLoading = false;

    /**
     * 当前页面仍在加载中的请求数（含跳转），归零时才算加载完成
     */
    protected int pendingCount = 0;

    /**
     * Chunk size for both the zip read buffer and the output buffer in unzipPage.
     */
    private static int BUFFER_SIZE = 128;

    public BackgroundPageLoader(Context context) {
        this.context = context;
        // Bound to the main looper, so every task posted through it, including WebView calls and
        // toasts, runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        
        initWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // The WebView is never attached to a layout and only loads pages in the background.
        this.webView = new WebView(this.context);
        this.webSettings = this.webView.getSettings();

        this.webSettings.setJavaScriptEnabled(true);
        this.webSettings.setSaveFormData(true);
        this.webSettings.setSupportZoom(true);
        // Ignores the HTTP cache so each load fetches fresh content through the caching client.
        this.webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        String countryCode = LanguageSettings.getCountryCode(this.context);
        String localeTag = LanguageSettings.getLocaleTag(this.context);

        // API version 0 replaces the whole user agent with the country code; version 1 appends
        // language and version tokens to the default agent; other versions keep the default.
        switch (OhaCtrl.OhaApiVersion) {
            case 0:
                this.webSettings.setUserAgentString(countryCode);
                break;
            case 1:
                // The "%2d" format pads the version to width two, so version 1 yields "oVer: 1".
                this.webSettings.setUserAgentString(this.webSettings.getUserAgentString() + ";oLangN:" + localeTag + ";oLang:" + countryCode + ";oVer:" + String.format("%2d", OhaCtrl.OhaApiVersion));
                break;
            default:
                break;
        }

        // Subclass that counts redirects so the base onPageFinished handling runs only once per
        // top-level load.
        this.pageClient = new CachingWebViewClient(this.context, this.webView, this.webSettings) {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Each finished request lowers the count. Example: start sets 1, one redirect
                // raises it to 2, and only the second finish reaches 0 and calls super.
                BackgroundPageLoader.this.pendingCount--;
                if (BackgroundPageLoader.this.pendingCount == 0) {
                    super.onPageFinished(view, url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                BackgroundPageLoader.this.isLoading = false;
                // A new page start resets the count to 1 and clears isLoading, so a stale
                // completion flag from an earlier page cannot carry over.
                BackgroundPageLoader.this.pendingCount = 1;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(AppConfig.defaultName, "OhaLoadPageBg.onReceivedError(" + description + "), URL=" + failingUrl + ")");
                // Network errors reach the callback only as a message. They do not notify
                // syncLock, so on their own they do not wake the worker.
                BackgroundPageLoader.this.callback.onMessage(description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("omass://")) {
                    return true;
                }
                if (url.startsWith("oha://")) {
                    return true;
                }
                // Any other URL is loaded by the WebView itself and counts as one more pending
                // finish.
                BackgroundPageLoader.this.pendingCount++;
                return false;
            }
        };
        // Each of the three non-empty listener methods sets isLoading and then wakes the worker;
        // only onDownloadComplete leaves it true.
        this.pageClient.setPageListener(new PageLoadListener() {
            @Override
            public void onLoadingStopped() {
                isLoading = false;
                // A stop is also reported to the callback as a "CancelLoading" message before the
                // worker is released.
                callback.onMessage("CancelLoading", "");
                synchronized (syncLock) {
                    syncLock.notify();
                }
            }

            @Override
            public void onLoadingCancelled(boolean cancelled) {
                isLoading = false;
                synchronized (syncLock) {
                    syncLock.notify();
                }
            }

            @Override
            public void onDownloadComplete() {
                isLoading = true;
                synchronized (syncLock) {
                    syncLock.notify();
                }
            }

            @Override
            public void onLoadingReset() {

            }
        });
        this.pageClient.setLoadMode(CachingWebViewClient.MODE_BG);
        this.webView.setWebViewClient(this.pageClient);
        // chromeClient and callback are field initializers, which run before the constructor body,
        // so they are already set when initWebView runs here.
        this.webView.setWebChromeClient(this.chromeClient);
        CookieManager.getInstance();

        Logger.info("OhaLoadPageBg.initWebView end");
    }


    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // Records the time of the latest progress update.
            lastProgressTime = System.currentTimeMillis();
        }
    };

    public void setCallback(PageCallback callback) {
        this.callback = callback;
    }
    
    /**
     * No-op default so the client and the worker can call the callback before setCallback is used.
     */
    private PageCallback callback = new PageCallback() {
        @Override
        public void onPageReady(String pageName, PageInfo info) {

        }

        @Override
        public void onErrorCode(int error, String url) {

        }

        @Override
        public void onMessage(String strMessage, String detail) {

        }
    };

    /**
     * Queue entry pairing the caller's page name with its PageInfo.
     */
    private class PendingPage {
        public String pageName = null;
        public boolean cached = false;
        public PageInfo info = null;

        public PendingPage(String pageName, PageInfo info) {
            this.pageName = pageName;
            this.info = info;
        }
    }

    public interface PageCallback {
        void onPageReady(String pageName, PageInfo info);

        void onErrorCode(int error, String url);

        void onMessage(String strMessage, String detail);
    }

    /**
     * Extracts every entry into the zip file's own folder, keeping the entry paths, and overwrites
     * existing files except config.js. Any failure is printed and rethrown, so the caller sees it.
     */
    public void unzipPage(File zipFile) throws IOException {
        ZipInputStream inputStream = null;

        byte[] buffer = new byte[BUFFER_SIZE];
        Logger.info("OhaLoadPageBg.Unzip(" + zipFile.getAbsolutePath() + ") start");
        try {
            inputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), 128));
            try {
                // Canonical form of the target folder, used as the allowed prefix for every
                // extracted path.
                String basePath = new File(String.valueOf(zipFile.getParent())).getCanonicalPath();
                File file;
                while (true) {
                    ZipEntry entry = inputStream.getNextEntry();
                    if (entry == null) {
                        break;
                    } else if (entry.getName().compareTo("config.js") == 0) {
                        // 已有的 config.js 不被包内文件覆盖
                        Logger.info("OhaLoadPageBg.Unzip, ignore file config.js");
                    } else {
                        String strFile = zipFile.getParent() + "/" + entry.getName();
                        file = new File(strFile);
                        String canonicalPath = file.getCanonicalPath();
                        // An entry whose resolved path is neither the folder itself nor inside it,
                        // such as one climbing out with "../", aborts the whole extraction with an
                        // IOException; files already written stay in place.
                        if (!canonicalPath.equals(basePath) && !canonicalPath.startsWith(basePath + File.separator)) {
                            throw new IOException("Invalid zip entry: " + entry.getName());
                        }

                        if (entry.isDirectory()) {
                            if (!file.isDirectory()) {
                                // Directories are created on demand; parents of file entries are
                                // created below in the same way, so entry order in the archive
                                // does not matter.
                                file.mkdirs();
                            }
                        } else {
                            File parentFile = file.getParentFile();
                            if ((parentFile != null) && !parentFile.isDirectory()) {
                                parentFile.mkdirs();
                            }
                            // Opening with append set to false truncates any existing file of the
                            // same name.
                            FileOutputStream outputStream = new FileOutputStream(file, false);
                            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream, BUFFER_SIZE);
                            try {
                                while (true) {
                                    // read returns -1 at the end of the current entry, not of the
                                    // archive, so the loop copies exactly one entry.
                                    int count = inputStream.read(buffer, 0, BUFFER_SIZE);
                                    if (count == -1) break;
                                    bufferedOutputStream.write(buffer, 0, count);
                                }
                                inputStream.closeEntry();
                            } finally {
                                bufferedOutputStream.flush();
                                bufferedOutputStream.close();
                            }
                        }
                    }
                }

            } finally {
                inputStream.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Synchronized so queue changes and the loadThread check cannot interleave with the worker's
     * empty-queue exit. A duplicate request returns early without queuing anything.
     */
    public synchronized void addPage(String pageName, PageInfo info) {
        Logger.info("OhaLoadPageBg.addPage start: PageId = " + info.pageId);

        if (AppConfig.showTips) {
            handler.post(new BaseTask(pageName, info.title) {
                @Override
                public void run() {
                    Toast.makeText(context, "OhaLoadPageBg(" + name + ": " + label + ")", Toast.LENGTH_LONG).show();
                }
            });
        }

        // Cached pages have a model name starting with "&" and the UI API enabled. Only one such
        // page may be queued at a time; any other page is rejected only when an entry with the
        // same softUrl and modelName is already queued.
        boolean enableCache = info.modelName.startsWith("&") && info.apiUiEnabled;
        for (int i = 0; i < this.pendingPages.size(); i++) {
            PageInfo itemInfo = this.pendingPages.get(i).info;
            if (enableCache) {
                if (itemInfo.modelName.startsWith("&")) {
                    return;
                }
            } else if ((itemInfo.softUrl.compareTo(info.softUrl) == 0) && (itemInfo.modelName.compareTo(info.modelName) == 0)) {
                return;
            }
        }

        Logger.info("OhaLoadPageBg.addPage ConfigUrl=" + info.configUrl);
        Logger.info("OhaLoadPageBg.addPage SoftwareUrl=" + info.softUrl);

        this.pendingPages.add(new PendingPage(pageName, info));
        // A null loadThread means no worker is running; the worker clears it under this same lock
        // when the queue drains, so exactly one worker runs while pages are queued.
        if (this.loadThread == null) {
            this.loadThread = new Thread(new LoadRunnable());
            this.loadThread.start();
        }
    }

    /**
     * Worker loop: it handles one page per pass and exits when the queue is empty.
     */
    private class LoadRunnable implements Runnable {
        @Override
        public void run() {
            while (true) {
                final PendingPage pendingPage;
                synchronized (BackgroundPageLoader.this) {
                    if (pendingPages.isEmpty()) {
                        // The field is cleared under the same lock that addPage holds.
                        loadThread = null;
                        break;
                    }
                    pendingPage = pendingPages.get(pendingPages.size() - 1);
                }
                final PageInfo info = pendingPage.info;
                pageClient.setPageId(info.pageId);
                timer = new Timer();
                String configUrl = info.configUrl;
                // Swaps the file name for config.js in the same folder, for example
                // ".../a/b/page.json" becomes ".../a/b/config.js". With no slash, lastIndexOf
                // gives -1 and the URL becomes just "config.js".
                configUrl = configUrl.substring(0, configUrl.lastIndexOf("/") + 1);
                configUrl += "config.js";
                Logger.info("OhaLoadPageBg.loadRunnable, Json config URL=" + configUrl);
                try {
                    // The existence check and the network fetch run on this worker thread;
                    // checkFileExist throws if called on the main thread. Failures are logged and
                    // the page load still goes ahead.
                    if (checkFileExist(configUrl)) {
                        Logger.info("OhaLoadPageBg.loadRunnable.LoadUrlR.loadByNetwork start(" + configUrl + ")");
                        if (info.modelName.startsWith("&") && info.apiUiEnabled) {
                            pageClient.cacheManager.loadByNetwork(configUrl, true);
                        } else {
                            pageClient.cacheManager.loadByNetwork(configUrl, false);
                        }
                        Logger.info("OhaLoadPageBg.loadRunnable.LoadUrlR.loadByNetwork end(" + configUrl + ")");
                    }
                } catch (Exception e) {
                    Logger.error("OhaLoadPageBg.loadRunnable.LoadUrlR.loadByNetwork exception(" + e.getMessage() + ")");
                    e.printStackTrace();
                }
                // WebView calls must run on the UI thread, so the load is posted there while the
                // worker goes on to wait below.
                handler.post(new PageTask(info) {
                    @Override
                    public void run() {
                        webView.clearCache(false);
                        // The cancelled flag is reset for every page and set to true just before
                        // loading a cached ("&") page; the worker later reads it to choose the
                        // cache directory.
                        pageClient.setLoadCancelled(false);
                        if (info.modelName.startsWith("&") && info.apiUiEnabled) {
                            String loadUrl = info.softUrl;
                            String configUrl = info.configUrl;
                            if (info.zipUrl != null) {
                                loadUrl = info.zipUrl;
                                Logger.info("OhaLoadPageBg.loadRunnable.run.new LoadUrlR.run Zip file exists, loadUrl=" + loadUrl);
                            } else {
                                // Without a zip URL the cached page loads default.html from the
                                // config URL's folder instead.
                                loadUrl = configUrl.substring(0, configUrl.lastIndexOf("/") + 1);
                                loadUrl += "default.html";
                                Logger.info("OhaLoadPageBg.loadRunnable.run.new LoadUrlR.run Zip file does not exist, loadUrl=" + loadUrl);
                            }
                            pageClient.setLoadCancelled(true);
                            webView.loadUrl(loadUrl);
                            if (AppConfig.showTips) {
                                handler.post(new BaseTask(loadUrl) {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "OhaLoadPageBg(" + name + ")", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            // Plain pages load their softUrl directly and are never marked as
                            // cached.
                            isLoading = false;
                            Logger.info("OhaLoadPageBg.loadRunnable, cp loadUrl(" + info.softUrl + ")");
                            webView.loadUrl(info.softUrl);
                            if (AppConfig.showTips) {
                                handler.post(new BaseTask(info.softUrl) {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "OhaLoadPageBg(" + name + ")", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                });
                // 等待页面加载结束的通知（onDownloadComplete）
                synchronized (syncLock) {
                    try {
                        // The loader thread sleeps here until the load completes, stops or is
                        // cancelled. The page is removed only after that wake-up, so an
                        // interrupted wait leaves it queued, and the loop takes the same page again.
                        syncLock.wait();
                        synchronized (BackgroundPageLoader.this) {
                            pendingPages.remove(pendingPage);
                        }
                        if (AppConfig.showTips) {
                            Log.i("TENS", "loadRunnable after _syncObj.wait(0), URL=(" + info.softUrl + ")");
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        callback.onMessage(e.toString(), "");
                    }
                }
                // Reached only when onDownloadComplete set the flag; after a stop or a cancel, the
                // page is dropped without a callback.
                if (isLoading) {
                    try {
                        if (info.zipUrl != null) {
                            String cacheName = context.getFilesDir().getPath();
                            // Cached pages use the shared cache directory, other pages a per-page
                            // folder such as "/OhaPage_7"; both then gain newCacheDir.
                            if (pageClient.getLoadCancelled()) {
                                cacheName += com.syvimex.oha_api.API.AppConfig.cacheDir;
                            } else {
                                cacheName += File.separator + "OhaPage_" + info.pageId;
                            }
                            cacheName += com.syvimex.oha_api.API.AppConfig.newCacheDir;
                            URL fileUrl = new URL(info.zipUrl);
                            String caFile = fileUrl.getFile();
                            if (com.syvimex.oha_api.API.AppConfig.testMode && pageClient.getLoadCancelled()) {
                                // In test mode, cached pages look for the zip under the non-test
                                // path.
                                caFile = caFile.replace("OHA/OHA_API/Test", "OHA/OHA_API");
                            }
                            String host = fileUrl.getHost();
                            // The local zip path mirrors the URL: the cache root, then the host,
                            // then the URL's file path. For example, host "h" and file "/p/x.zip"
                            // give root + "/h/p/x.zip".
                            caFile = cacheName + "/" + host + caFile;
                            File zipFile = new File(caFile);
                            try {
                                unzipPage(zipFile);
                            } finally {
                                // The downloaded zip is deleted whether or not extraction
                                // succeeds.
                                zipFile.delete();
                            }
                        } else {
                            try {
                                // A page with no zip is reported through onErrorCode with its page
                                // id as the code; any exception from the callback is only printed,
                                // and onPageReady still follows.
                                callback.onErrorCode(info.pageId, info.configUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        callback.onPageReady(pendingPage.pageName, info);
                        if (AppConfig.showTips) {
                            handler.post(new PageTask(pendingPage.pageName, info) {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Page DownLoad OK(V" + name + "," + pendingPage.info.modelName + ", " + pendingPage.info.configUrl + ")", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onMessage(e.toString(), "");
                    }
                }
            }
        }
    }

    /**
     * Must run off the main thread. It delegates to the Home activity's web control manager and
     * throws a plain Exception on the UI thread.
     */
    public boolean checkFileExist(String configUrl) throws Exception {
        Logger.info("OhaLoadPageBg.checkFileExist(" + configUrl + ") start");
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new Exception("checkFileExist can't be run at UI thread");
        }
        return ((Home) context).getWebCtrlManager().exists(configUrl);
    }

    /**
     * Runnable base that carries a page's info, and an optional name defaulting to "NA", into
     * posted UI tasks.
     */
    private abstract class PageTask implements Runnable {
        protected PageInfo info = null;
        protected String name = "NA";

        PageTask(PageInfo info) {
            this.info = info;
        }

        PageTask(String name, PageInfo info) {
            this.name = name;
            this.info = info;
        }
    }
}
