package com.syvimex.OHA.WebCtrl;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.syvimex.home.AppConfig;
import com.syvimex.OHA.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class CachingWebViewClient extends WebViewClient {
    /**
     * Load modes compared against loadMode; MODE_BG makes shouldInterceptRequest collect most URLs
     * for later download instead of serving them.
     */
    public static int MODE_NORMAL = 0;
    public static int MODE_BG = 1;
    protected UrlCache cacheManager = null;
    /**
     * When false, every request bypasses the cache: the WebView fetches it itself (null in
     * background mode, the default super result otherwise).
     */
    public boolean saveCache = true;
    private Context context = null;
    private WebView webView = null;
    private int pageId = -1;
    private WebSettings webSettings = null;
    protected String baseUrl = null;
    /**
     * Bound to the main looper so the worker thread can post toasts.
     */
    protected Handler mainHandler = null;
    private Thread bgThread;
    private BgDownloadRunnable bgRunnable;
    private boolean isLoading = false, isPaused = false;    //页面是否加载中、暂停
    protected boolean keepAlive = false;

    private int loadMode = MODE_NORMAL;

    /**
     * URLs gathered in background mode until the page finishes; guarded by lock, created lazily
     * and reset to null each time onPageFinished takes it.
     */
    private ArrayList<String> pendingUrls;
    protected AlertDialog alertDialog = null;
    /**
     * Serialises shouldInterceptRequest calls and the pendingUrls hand-off in onPageFinished, so a
     * URL is added either to the list being taken or to the next one.
     */
    private Object lock = new Object();

    /**
     * Registered with the UrlCache; a start event is reported as a user cancel followed by a stop,
     * an end event as a reset. pageListener is read at call time, so a listener set later still
     * receives these events.
     */
    private UrlCallback cancelListener = new UrlCallback() {
        @Override
        public void onUrlStart(String url) {
            pageListener.onLoadingCancelled(true);

            Logger.warn("OhaWebViewClient intf.CancelLoading() cp0");
            pageListener.onLoadingStopped();
        }

        @Override
        public void onUrlEnd(String url) {
            Logger.warn("OhaWebViewClient intf.CancelLoading() cp1");
            pageListener.onLoadingReset();
        }
    };

    /**
     * Passed with each batch to the worker as its IsGlobal flag, which is forwarded to
     * loadByNetwork and decides whether a failure clears the global or the page cache.
     */
    private boolean loadCancelled = false;
    /**
     * No-op default, so callbacks can be invoked without a null check before setPageListener is
     * called.
     */
    private PageLoadListener pageListener = new PageLoadListener() {
        @Override
        public void onLoadingStopped() {

        }

        @Override
        public void onLoadingCancelled(boolean userCancel) {

        }

        @Override
        public void onDownloadComplete() {

        }

        @Override
        public void onLoadingReset() {

        }
    };

    public CachingWebViewClient(Context context, WebView view, WebSettings webSettings) {
        this.context = context;
        webView = view;
        mainHandler = new Handler(Looper.getMainLooper());
        initCache(context, webSettings);
    }

    /**
     * Binds both this client and its UrlCache to the given page id.
     */
    public CachingWebViewClient(Context context, WebView webView, WebSettings webSettings, int pageId){
        this.context = context;
        this.webView = webView;
        this.pageId = pageId;
        mainHandler = new Handler(Looper.getMainLooper());
        initCacheWithId(context, webSettings, pageId);
    }

    private void initCache(Context context, WebSettings webSettings){
        cacheManager = new UrlCache(context);
        cacheManager.setListener(cancelListener);
        this.webSettings = webSettings;
    }

    private void initCacheWithId(Context context, WebSettings webSettings, int pageId){
        cacheManager = new UrlCache(context, pageId);
        cacheManager.setListener(cancelListener);
        this.webSettings = webSettings;
    }

    /**
     * Only sets the interrupt flag; run() never checks it itself, so any effect depends on the
     * blocking calls inside loadByNetwork.
     */
    public void stopBgThread(){
        if (bgThread != null && bgThread.isAlive()){
            bgThread.interrupt();
        }
    }

    public void setPageId(int pageId){
        this.pageId = pageId;
        cacheManager.setPageId(pageId);
    }

    public void setPageListener(PageLoadListener listener){
        this.pageListener = listener;
    }

    public void setBaseUrl(String url){
        baseUrl = url;
    }

    public void setLoadCancelled(boolean bCancelled){
        loadCancelled = bCancelled;
    }

    /**
     * onPageFinished checks the mode at the time it runs, so URLs collected under MODE_BG are only
     * downloaded if the mode is still MODE_BG when the page finishes.
     */
    public void setLoadMode(int iMode){loadMode = iMode;}

    public boolean getLoadCancelled(){
        return loadCancelled;
    }

    public boolean isCached(String url){
        return cacheManager.exists2(url);
    }

    public void clearCache(){
        cacheManager.cancel();
    }

    public void flushCache() {
        cacheManager.resetCounters();
    }

    public long[] getCacheStats(){
        return cacheManager.takeDownloadStats();
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        super.onPageFinished(view, url);
        Logger.info("OhaWebViewClient.onPageFinished(" + url +"), loadMode=BG_Mode?("
                +(loadMode == CachingWebViewClient.MODE_BG)+"), MainThread=" + (Looper.getMainLooper() == Looper.myLooper()));
        // Background mode: hand the URLs that shouldInterceptRequest collected for this page to
        // the download worker.
        if (loadMode == MODE_BG) {
            ArrayList<String> urls;
            // After the swap, requests arriving later start a fresh list, which the next
            // onPageFinished picks up.
            synchronized (lock) {
                urls = pendingUrls;
                pendingUrls = null;
            }
            // A finished or never-started thread gets a new runnable and thread; a live one gets
            // the batch appended to its queue, which run() drains oldest first.
            if (bgThread == null || !bgThread.isAlive()) {
                Logger.info("OhaWebViewClient.onPageFinished(" + url +"), bgDownloadThread is dead");
                bgRunnable = new BgDownloadRunnable();
                // The collected list is passed by reference and the runnable removes entries from it
                // while downloading. It is null if nothing was collected, and run() skips a null
                // list.
                bgRunnable.enqueue(urls, loadCancelled);

                bgThread = new Thread(bgRunnable);
                bgThread.start();
            }else{
                bgRunnable.enqueue(urls, loadCancelled);
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.info("OhaWebViewClient.onPageStarted , MainThread=" + (Looper.getMainLooper() == Looper.myLooper())+","+url);
        if (loadMode == MODE_BG) {
            Logger.info("OhaWebViewClient.onPageStarted in BG_Mode, url=" + url
                    + ", MainThread=" + (Looper.getMainLooper() == Looper.myLooper()));
        }
        super.onPageStarted(view, url, favicon);
    }

    /**
     * The default handling cancels the request, so SSL errors are only logged here and the load
     * does not proceed.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
        Logger.info("OhaWebViewClient.onReceivedSslError , " + error.toString());
    }

    @Override
    @Deprecated
    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
        Logger.info("OhaWebViewClient.shouldInterceptRequest(" + url +") start 1");
        // The whole decision runs under lock, so requests are handled one at a time and never race
        // with onPageFinished over pendingUrls.
        synchronized (lock) {
            Logger.info("OhaWebViewClient.shouldInterceptRequest(" + url +") start 2");
            if (loadMode == MODE_BG) {
                Logger.info("OhaWebViewClient.shouldInterceptRequest(" + url + ") in BG mode, MainThread=" + (Looper.myLooper() == Looper.getMainLooper()));
            }
            if (AppConfig.showTips){
                Log.i("TENS", "OhaWebViewClientNew.shouldInterceptRequest:" + url);
            }
            if (!saveCache || url.indexOf("https://www.youtube")==0){
                Logger.info("OhaWebViewClient.shouldInterceptRequest(" + url + ") end, mbIsSaveCache=false");
                if (loadMode == CachingWebViewClient.MODE_BG) {
                    return null;
                }
                return super.shouldInterceptRequest(view, url);
            }
            // First pass decides the pass-through cases from the parsed URL; a
            // MalformedURLException skips them and falls through to the handling below.
            try{
                URL oUrl = new URL(url);
                String lastNode = oUrl.getPath();
                String name = null;
                String query = oUrl.getQuery();
                if (query != null){
                    // Pairs without a value are skipped: "a" and "a=" both split into one element,
                    // so only pairs such as "Cache=false" are examined.
                    String[] queryParams = query.split("&");
                    for(int i = 0; i < queryParams.length; i++){
                        String[] params = queryParams[i].split("=");
                        if (params.length < 2) {
                            continue;
                        }
                        name = params[0];
                        // Cache=false (any letter case) sends the URL to UrlCache.load with true
                        // in normal mode; in background mode it returns null before collection, so
                        // such URLs are never queued for download.
                        if (name.compareToIgnoreCase("Cache")==0 && params[1].compareToIgnoreCase("false")==0){
                            try {
                                if (loadMode == CachingWebViewClient.MODE_BG) {
                                    return null;
                                }else {
                                    return cacheManager.load(url, true);
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                                Logger.error("OhaWebViewClient.shouldInterceptRequest exception, can't find " + url);
                                return super.shouldInterceptRequest(view, url);
                            }
                        }
                    }
                    // Only checked when a query exists: a .php or .asp path with parameters, e.g.
                    // /list.php?id=3, is passed through, while /list.php without a query continues
                    // to the cache.
                    if (lastNode.contains(".")) {
                        String ext = lastNode.substring(lastNode.lastIndexOf(".") + 1);
                        if (ext.length() > 0 && (ext.compareToIgnoreCase("php") == 0 || ext.compareToIgnoreCase("asp") == 0)) {
                            if (loadMode == CachingWebViewClient.MODE_BG) {
                                return null;
                            }else {
                                return super.shouldInterceptRequest(view, url);
                            }
                        }
                    }
                }
                if (!saveCache || lastNode.compareTo("/")==0) {
                    Logger.info("OhaWebViewClient.shouldInterceptRequest("+url+") end, mIsSaveCache=false");
                    if (loadMode == CachingWebViewClient.MODE_BG) {
                        return null;
                    }else {
                        return super.shouldInterceptRequest(view, url);
                    }
                }
            } catch (MalformedURLException e){
                e.printStackTrace();
                Logger.warn("OhaWebViewClient.shouldInterceptRequest("+url+") exception cp0:" + e.getMessage());
            }

            // With WebSettings the cache mode picks the strategy; without them every remaining
            // request goes through loadCachedOrFetch regardless of loadMode.
            if (webSettings != null) {
                if (url.startsWith("local://")) {
                    String path = url.substring(url.lastIndexOf("/"));
                    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                    if (extension != null) {
                        if (pageId != -1) {
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            FileInputStream fis = null;
                            File file = new File(context.getFilesDir(), "OhaPage_" + pageId + path);
                            try {
                                fis = new FileInputStream(file);
                                return new WebResourceResponse(mimeType, "", fis);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    }
                }
                // blob: URLs are left to the WebView.
                if (url.indexOf("blob:") == 0) {
                    return null;
                }
                // A malformed URL ends here with null, letting the WebView try it itself.
                URL oUrl = null;
                try {
                    oUrl = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                }
                String lastNode = oUrl.getPath();
                if (lastNode == null) {
                    return null;
                } else if (loadMode == CachingWebViewClient.MODE_BG) {
                    // In background mode the resource is only collected and downloaded after the page finishes
                    if (pendingUrls == null) {
                        // Created on the first collected URL of a page; onPageFinished sets it
                        // back to null when taking it.
                        pendingUrls = new ArrayList<String>();
                    }
                    pendingUrls.add(url);
                    return null;
                } else {
                    // Any mode other than LOAD_NO_CACHE serves from the cache or fetches and
                    // stores; LOAD_NO_CACHE goes straight to the network through UrlCache.
                    if (webSettings.getCacheMode() != WebSettings.LOAD_NO_CACHE) {
                        if (AppConfig.showTips) {
                            Log.i("TENS", "OhaWebViewClientNew.shouldInterceptRequest(not LOAD_NO_CACHE):" + url);
                        }
                        WebResourceResponse respond = null;
                        try {
                            respond = cacheManager.loadCachedOrFetch(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error("OhaWebViewClient.shouldInterceptRequest(" + url + ") pageId=" + pageId
                                    + ", exception cp1: " + e.getMessage());
                            // Null on failure lets the WebView load the resource itself instead of
                            // failing the request.
                            return null;
                        }
                        Logger.info("OhaWebViewClient.shouldInterceptRequest(" + url + ") end");
                        return respond;
                    } else {
                        try {
                            if (AppConfig.showTips) {
                                Log.i("TENS", "OhaWebViewClientNew.shouldInterceptRequest(LOAD_NO_CACHE):" + url);
                            }
                            Logger.info("OhaWebViewClient.shouldInterceptRequest(" + url + ") WebSettings.LOAD_NO_CACHE, BG_Mode="
                                    + (loadMode == MODE_BG));
                            return cacheManager.loadFromNetwork(url);
                        } catch (UrlCache.CacheException cae) {
                            Logger.warn("OhaWebViewClient.shouldInterceptRequest(" + url + ") exception cp1: "+ cae.getMessage());
                            return null;
                        } catch (Exception e) {
                            Logger.warn("OhaWebViewClient.shouldInterceptRequest(" + url + ") pageId=" + pageId
                                    + ", exception cp2: " + e.getMessage());
                            e.printStackTrace();
                            return null;
                        }
                    }
                }
            } else {
                // No WebSettings: loadMode is ignored here, so even background mode fetches
                // immediately instead of collecting.
                WebResourceResponse respond = null;
                try {
                    respond = cacheManager.loadCachedOrFetch(url);
                } catch (Exception e) {
                    Logger.warn("OhaWebViewClient.shouldInterceptRequest(" + url + ") pageId=" + pageId
                            + ", exception cp2: " + e.getMessage());
                    e.printStackTrace();
                    return null;
                }
                Logger.info("OhaWebViewClient.shouldInterceptRequest(" + url + ") end");
                return respond;
            }
        }
    }

    /**
     * Worker that drains a queue of batches; each batch is a Bundle holding a URL list under
     * ResList and the cancel flag under IsGlobal.
     */
    private class BgDownloadRunnable implements Runnable{
        private ArrayList<Bundle> pendingBundles = new ArrayList<Bundle>();
        private boolean isGlobal = false;

        /**
         * The list is stored by reference, not copied; a null list still adds a batch, which run()
         * skips.
         */
        public void enqueue(ArrayList<String> objList, boolean bCancelled){
            Bundle bd = new Bundle();
            bd.putStringArrayList("ResList", objList);
            bd.putBoolean("IsGlobal", bCancelled);
            pendingBundles.add(bd);
        }

        @Override
        public void run() {
            try {
                Logger.info("DownloadBgRunnable.run() start");

                // Batches run oldest first and each URL is removed before its download; any
                // exception ends the whole run, leaving the rest of that list and all later
                // batches undownloaded.
                while(pendingBundles.size() > 0){
                    Bundle bd = pendingBundles.get(0);
                    ArrayList<String> list = bd.getStringArrayList("ResList");
                    // Kept in a field so the catch block knows the flag of the batch that failed.
                    isGlobal = bd.getBoolean("IsGlobal");
                    pendingBundles.remove(0);
                    while (list != null && list.size() > 0) {
                        String url = list.get(0);
                        list.remove(0);
                        cacheManager.loadByNetwork(url, isGlobal);
                    }
                }
                Logger.info("DownloadBgRunnable.run() download OK");
                // Reported only when every queued batch finished without an exception; it runs on
                // this worker thread, not the main thread.
                pageListener.onDownloadComplete();
            } catch (Exception e){
                // On failure the cache for the failing batch's scope is cleared: the global cache
                // when its flag was set, otherwise the page cache.
                try {
                    if (AppConfig.showTips) {
                        // Toasts are posted through mainHandler because this code runs on the
                        // worker thread.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Warning in OhaWebViewClient.DownloadBgRunnable fail", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    if (isGlobal){
                        cacheManager.clearGlobalCache();
                    }
                    else{
                        cacheManager.clearPageCache();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    if (AppConfig.showTips) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Warning in OhaWebViewClient.DownloadBgRunnable New cache dir remove fail", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                e.printStackTrace();
            }
        }
    }
}
