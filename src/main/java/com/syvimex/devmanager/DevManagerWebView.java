package com.syvimex.devmanager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallafen.alpha.R;
import com.syvimex.OHA.BaseTask;
import com.syvimex.OHA.WebCtrl.BridgeHandler;
import com.syvimex.OHA.WebCtrl.OhaWebViewCtrl;
import com.syvimex.OHA.WebCtrl.ProgressListener;
import com.syvimex.OHA.logging.Logger;
import com.syvimex.home.AppConfig;
import com.syvimex.home.DataMainList;
import com.syvimex.home.Home;
import com.syvimex.home.SettingStore;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Web-based device manager view.
 */
public class DevManagerWebView {
    // region fields
    Context context = null;
    /**
     * Null until initWebView runs; onResume and handleBackPressed treat null as not built yet.
     */
    WebView webView = null;
    OhaWebViewCtrl webViewCtrl = null;
    ProgressBar progressBar;
    private View rootView;

    private LayoutInflater inflater;
    private ViewGroup container;
    private TextView titleView = null;
    private TextView subtitleView = null;
    private WebCallback callback;
    Handler handler;
    DevManagerListener listener;
    DataMainList pageManager;

    /**
     * Cleared on every onResume and onPause.
     */
    public List<String> pendingUrls = new ArrayList<>();
    public int defaultId = 9999;
    /**
     * Starts at defaultId; it is the page key given to OhaWebViewCtrl, to pollingCtrl and to every
     * SettingStore cookie call, and it is reported to WebCallback.onUrlCall.
     */
    public int pageId = defaultId;
    String label = "";
    boolean pollingEnabled = true;
    public boolean ready = false;
    /**
     * keepAlive and loadOnStart store the fragment's setKeepAlive and setLoadOnStart values.
     */
    boolean keepAlive = true;
    boolean loadOnStart = false;
    /**
     * Set by attachView; the fragment reads it so the root view is added to its container only
     * once.
     */
    public boolean attached = false;

    /**
     * Receives the enable or focus flag together with pageId on each polling change.
     */
    private ProgressListener pollingCtrl = new ProgressListener() {
        @Override
        public void onProgress(boolean focused, int position) {

        }
    };

    /**
     * Target of the bridge's swift() call set up in initWebView.
     */
    private BridgeHandler fallbackJsInterface = new BridgeHandler() {
        @Override
        public void onTest(String data) {

        }

        @Override
        public void swift() {

        }

        @Override
        public void stopPolling() {

        }

        @Override
        public void writeCommand(int type, byte[] data) {

        }

        @Override
        public String readCommand(int type, byte key, byte data, int ht) {
            return null;
        }

        @Override
        public String command(String data) {
            return null;
        }
    };

    // endregion

    // region public interface
    public interface DevManagerListener {

    }
    // endregion

    // region construction
    public DevManagerWebView(Context context, DataMainList data) {
        // Inflates rootView with no parent so attachView can add it to a container later; the
        // WebView inside it is built only when attachView calls initViews.
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.dev_manager_web_view, null);
        handler = new Handler(Looper.getMainLooper());
        pageManager = data;

        if (this.context == null) {
            Log.e("_context null", "DevManagerWebView:context null");
        } else if (AppConfig.showTips) {
            Log.i("_context null", "DevManagerWebView:context null = false");
        }

        if (this.context == null) {
            Log.e("_context null", "DevManagerWebView:onCreateView _context null");
            SettingStore.setInitUiFail(true);
        } else if (AppConfig.showTips) {
            Log.i("_context null", "DevManagerWebView:onCreateView _context null=false");
        }
    }
    // endregion

    // region web initialization
    void initWebView() {
        // Order matters: the bridge, page listeners, settings and chrome client are all installed
        // before loadUrl at the end, so the page cannot run JavaScript or report progress before
        // they exist.
        webView = (WebView) this.rootView.findViewById(R.id.dev_webView);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.bringToFront();

        progressBar = (ProgressBar) this.rootView.findViewById(R.id.progressbar_Horizontal);
        webViewCtrl = new OhaWebViewCtrl(context, webView, rootView, pageId);

        // stopPolling goes through applyPolling, so it is ignored while polling is disabled;
        // writeCommand and readCommand go to the WebCallback, and readCommand's string is returned
        // to the page.
        webViewCtrl.setJsInterface(new BridgeHandler() {
            @Override
            public void onTest(String data) {

            }

            @Override
            public void swift() {
                if (AppConfig.showTips) {
                    Log.i(AppConfig.defaultName, "DevManagerWebView.onSwift()");
                }
                fallbackJsInterface.swift();
            }

            @Override
            public void stopPolling() {
                applyPolling(false);
            }

            @Override
            public void writeCommand(int pageId, byte[] data) {
                callback.onBinaryData(pageId, data);
            }

            @Override
            public String readCommand(int pageId, byte a, byte b, int ht) {
                return callback.onSwiftCall(pageId, a, b, ht);
            }

            @Override
            public String command(String data) {
                return null;
            }
        });

        webViewCtrl.setonWebCtrl(new OhaWebViewCtrl.WebControlListener() {
            @Override
            public void onDownloadFail() {
                if (AppConfig.showTips) {
                    Log.e(AppConfig.defaultName, "ragmentOhaWebCtrl._DevManagerWebView. onWebDownloadError");
                }
            }

            @Override
            public void onError(String fileName, String url, boolean DownloadFail) {
                ((Home) context).homeManager.sendCommand("A_EX", url, DownloadFail);
            }

            @Override
            public String onJsRequest(int position, String cmd, String filename, String value) {
                return onUrlRequest(false, position, cmd, filename, value);
            }

            @Override
            public void onPageStarted2(String url) {
                if (AppConfig.showTips) {
                    Log.d("webview", "DevManagerWebView web onWebStart." + "ApiWebView:" + url);
                }
                callback.onWebStart(url);
            }

            @Override
            @JavascriptInterface
            public void onWebFinish(String url) {
                if (com.syvimex.oha_api.API.AppConfig.verbose) {
                    Log.i("TENS", "DevManagerWebView.OnWebFinish.ApiWebView(" + url + ")");
                }
                callback.onWebFinish2(url);
            }

            @Override
            public void onCancel() {
                callback.onSwift();
            }

            @Override
            public void onUrlOverride(String url) {
                Intent intent;
                if (url.indexOf("http://") != 0 && url.indexOf("https://") != 0) {
                    if (url.indexOf("mailto:") == 0) {
                        Uri mailto = Uri.parse(url);
                        intent = new Intent(Intent.ACTION_SENDTO, mailto);
                    } else {
                        return;
                    }
                } else {
                    Uri uri = Uri.parse(url);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                }

                context.startActivity(intent);
            }
        });

        // Load errors are reported to Home's homeManager as an "A_EX" command carrying the failing
        // URL and error code, whether or not showTips is on.
        webViewCtrl.setonWebUrlLoading(new OhaWebViewCtrl.UrlLoadingListener() {
            @Override
            public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl) {
                if (AppConfig.showTips) {
                    Log.e(AppConfig.defaultName, "ragmentOhaWebCtrl._DevManagerWebView. onReceivedError:" +
                            "errorCode(" + errorCode + ")" +
                            "(description(" + description + ")" +
                            "failingUrl(" + failingUrl + ")");
                }
                String tips = "LoadPage onReceivedError :url =" + failingUrl + ";errorCode=" + errorCode;
                ((Home) context).homeManager.sendCommand("A_EX", tips, true);
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptEnabled(true);  //如果访问的页面中要与Javascript交互，则webview必须设置支持JavaScript
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);  //支持通过JS打开新窗口
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true); //缩放至屏幕的大小
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setEnableSmoothTransition(true);

        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Mode 0 is Context.MODE_PRIVATE, so the WebView database directory is private to the app.
        String dir = context.getDir("databases", 0).getPath(); //设置数据库路径
        webSettings.setDatabasePath(dir);

        webSettings.setSaveFormData(true);  //设置保存表单数据
        // Cached resources are used even when stale, and the network is used only when nothing is
        // cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Example: progress 0 leaves the visibility unchanged, 40 shows the bar at 40, and
                // 100 fills it and then hides it, so it reappears at the next load's first nonzero
                // value.
                if (newProgress > 0) {
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
                progressBar.setProgress(newProgress);
                progressBar.postInvalidate();
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }

                if (AppConfig.showTips) {
                    Log.d("webview", "mwebView_ctrl onProgressChanged:" + newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        webView.requestFocus();
        webView.requestFocusFromTouch();

        webView.loadUrl("file:///android_asset/html/DeviceManager/index.html");
    }
    // endregion

    // region view helpers
    public void attachView(ViewGroup parent) {
        // Marks attached, adds rootView and then builds the WebView; each call runs initViews
        // again, so callers check attached first.
        container = parent;
        attached = true;
        parent.addView(rootView);
        initViews();
    }

    public void setListener(DevManagerListener listener) {
        this.listener = listener;
    }

    public void setCallback(WebCallback callback) {
        this.callback = callback;
    }
    // endregion

    // region url handling

    public String onUrlRequest(boolean urlLoading, int position, String cmd, String filename, String value) {
        String url = value;

        if (AppConfig.showTips) {
            if (urlLoading) {
                Log.i(com.syvimex.oha_api.API.AppConfig.logTag, position + "DevManagerWebView.onWebClick bg:" + value);
            } else {
                Log.i(com.syvimex.oha_api.API.AppConfig.logTag, position + "DevManagerWebView.onWebClick normal:" + value);
            }
        }

        if (url.startsWith("oha://showToast_")) {
            String[] params = url.split("_");
            if (params.length >= 2) {
                try {
                    String text = URLDecoder.decode(params[1], "utf-8");
                    handler.post(new BaseTask(text) {

                        @Override
                        public void run() {
                            Toast.makeText(context, name, Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (url.startsWith("oha://orientation_")) {
            return callback.onUrlCall(position, pageId, value);
        } else if (url.indexOf("oha://cookie") == 0) {
            url = url.replace("_", "_@");
            String[] vars = url.split("_");

            {
                int varsLen = vars.length;
                for (int keyid = 0; keyid < varsLen; keyid++) {
                    vars[keyid] = vars[keyid].substring(1, (vars[keyid]).length());
                    if (AppConfig.showTips) {
                        Log.d(logTag(), "oha_cookie :cookie sub string " + keyid + ":" + vars[keyid]);
                    }
                }
            }
            if (AppConfig.showTips) {
                Log.d(logTag(), value + " : begin");
            }

            if (vars.length == 4) {
                String key = vars[1];
                if (key.indexOf("write") == 0) {
                    boolean setok = SettingStore.addSubDevCookieOrDefault(
                            urlLoading, pageId, vars[2], vars[3], null, null);
                    if (setok) {
                        if (AppConfig.showTips) {
                            Log.d(logTag(), "oha_cookie :(" + pageId + ")" + value + " : ok");
                        }
                    } else {
                        if (AppConfig.showTips) {
                            Log.d(logTag(), "oha_cookie :(" + pageId + ")" + value + " : fail");
                        }
                    }
                } else if (key.indexOf("read") == 0) {
                    String rdcookie = SettingStore.getSubDevCookie(
                            urlLoading, pageId, vars[2], null, null);
                    if (AppConfig.showTips) {
                        Log.d(logTag(), "oha_cookie :(" + pageId + ")" + value + " : " + rdcookie);
                    }
                    if (rdcookie.indexOf("null") >= 0) {
                        if (AppConfig.showTips) {
                            Log.d(logTag(), "oha_cookie :null(" + pageId + ")" + value + " : " + rdcookie);
                        }
                        rdcookie = vars[3];
                    }
                    return rdcookie;
                }
            }

            // Three parts with remove delete the entry named by vars[2], and two parts with
            // removeAll clear this page's entries; every cookie request other than a read answers
            // null.
            if (vars.length == 3) {
                String key = vars[1];
                if (key.indexOf("remove") == 0) {
                    SettingStore.removeCookie(urlLoading, pageId, vars[2]);
                }
            }
            if (vars.length == 2) {
                String key = vars[1];
                if (key.indexOf("removeAll") == 0) {
                    SettingStore.clearCookieKeys(urlLoading, pageId);
                }
            }
            return null;
        } else if (url.indexOf("oha://ohaUI") == 0 && urlLoading) {
            // handled by the callback below
        } else if (url.indexOf("oha://polling_") == 0) {
            if (AppConfig.showTips) {
                Log.d("", "polling switch : " + value);
            }
            String[] params = url.split("_");
            if (params.length != 2) {
                return null;
            }
            if (params[1].compareToIgnoreCase("on") == 0) {
                if (AppConfig.showTips) {
                    Log.d("", "polling switch : on");
                }
                setPollingEnabled(true);
            } else {
                setPollingEnabled(false);
                if (AppConfig.showTips) {
                    Log.d("", "polling switch : off");
                }
            }
        } else if (url.indexOf("oha://alpha_") == 0 && !urlLoading) {
            if (AppConfig.showTips) {
                Log.d("", " oha://alpha_" + url);
            }
            return null;
        } else if (url.indexOf("ohadm://getPagedata") == 0) // get all pages data
        {
            // Builds one record per page from title, subtitle, softwareUrl, the icon path under
            // filesDir/OhaPage_<pageId> and modifyTime, joined by character 13. Records are joined
            // by character 3, with none after the last. Example: two pages give record one, then
            // character 3, then record two; an empty list returns "". modifyTime is the same
            // constant for every page.
            String fullValue = "";

            int pagesCount = pageManager.pages.size();
            if (AppConfig.showTips) {
                Log.d("", " ohadm://getPagedata start ");
            }
            for (int pageidx = 0; pageidx < pagesCount; ++pageidx) {
                char colonChar = (char) 13;  // 0x0D
                char colonTrio = (char) 3;  // 0x03
                String pageDir = context.getFilesDir() + "/OhaPage_" + String.valueOf(pageManager.pages.get(pageidx).pageId);
                String pathImageIcon = pageDir + "/PageTable" + com.syvimex.oha_api.API.AppConfig.curDir + "/img/icon.png";

                final String modifyTime = "201805011200";
                String tempValue = pageManager.pages.get(pageidx).title + colonChar +
                        pageManager.pages.get(pageidx).subtitle + colonChar +
                        pageManager.pages.get(pageidx).softwareUrl + colonChar +
                        pathImageIcon + colonChar +
                        modifyTime;

                fullValue = fullValue + tempValue;

                if ((pageidx + 1) < pagesCount) {
                    tempValue = fullValue + colonTrio;
                    fullValue = tempValue;
                }
            }
            if (AppConfig.showTips) {
                Log.d("", " ohadm://getPagedata return =" + fullValue);
            }

            return fullValue;
        } else if (url.indexOf("ohadm://getMapdata") == 0) // colon-separated page indexes
        {
            String fullValue = "";

            int pagesCount = pageManager.pages.size();
            if (AppConfig.showTips) {
                Log.d("", " ohadm://getMapdata start ");
            }
            for (int devidx = 0; devidx < pagesCount; ++devidx) {
                char colonChar = ':';
                // Sends list positions, not pageId values. Example: 3 pages give "0:1:2", and no
                // pages give "".
                String tempValue = String.valueOf(devidx);
                fullValue = fullValue + tempValue;
                if ((devidx + 1) < pagesCount) {
                    tempValue = fullValue + colonChar;
                    fullValue = tempValue;
                }
            }
            if (AppConfig.showTips) {
                Log.d("", " ohadm://getMapdata return =" + fullValue);
            }
            return fullValue;
        }

        // notify call back
        return callback.onUrlCall(position, pageId, value);
    }
    // endregion

    // region polling control
    public void applyPolling(boolean focused) {
        if (!pollingEnabled) {
            return;
        }

        if (AppConfig.showTips) {
            Log.d("", focused ? "polling switch : SetPollingEnable = on " : "polling switch : SetPollingEnable = off");
        }
        pollingCtrl.onProgress(focused, pageId);
    }

    /**
     * Unlike applyPolling it always forwards, so disabling also sends false to pollingCtrl before
     * later applyPolling calls are blocked.
     */
    public void setPollingEnabled(boolean enabled) {
        if (AppConfig.showTips) {
            Log.d("", enabled ? "polling switch : SetPollingEnable = on " : "polling switch : SetPollingEnable = off");
        }

        pollingEnabled = enabled;
        pollingCtrl.onProgress(enabled, pageId);
    }
    // endregion

    // region view behaviors
    protected void initViews() {
        // Runs from attachView, and from onResume only while webView is still null.
        initWebView();

        rootView.findViewById(R.id.emptyView);
    }

    /**
     * context must be the Home activity or the cast throws.
     */
    public void resetHome() {
        ((Home) context).setupActionBar(false);
    }

    /**
     * Clears pendingUrls, builds the WebView if attachView has not, then posts the same
     * orientation check the fragment uses: when Home's requested orientation differs from its
     * stored one, it is re-applied and the page adapter is refreshed.
     */
    public void onResume() {
        if (context == null) {
            if (AppConfig.showTips) {
                Log.e("_context null", "_context null (fraDevManager)onResume");
            }
            return;
        }

        pendingUrls.clear();

        if (AppConfig.showTips) {
            Log.i(logTag(), "fraDevManager.onResume ");
        }

        if (webView == null) {
            if (AppConfig.showTips) {
                Log.i(logTag(), "fraDevManager.onResume: initview ");
            }
            initViews();
        }

        // notify orientation changes
        handler.post(new Runnable() {
            @Override
            public void run() {
                Home home = (Home) context;
                if (home.getRequestedOrientation() != home.orientation) {
                    ((Home) context).setRequestedOrientation(home.orientation);
                    if (home.fragmentAdapter != null) {
                        Logger.info("fraDevManager.notifyDataSetChanged()");
                        ((Home) context).homeManager.sendCommand("A_EVEN", "fraDevManager.notifyDataSetChanged()", true);
                        home.fragmentAdapter.notifyDataSetChanged();
                    }
                }
            }
        });


    }

    public void onPause() {
        if (AppConfig.showTips) {
            Log.i(logTag(), "DevManagerListView.onPause ");
        }

        pendingUrls.clear();
    }

    public void onFocusChanged(boolean focused) {

    }

    public void setKeepAlive(boolean enabled) {
        keepAlive = enabled;
    }

    public void setLoadOnStart(boolean enabled) {
        loadOnStart = enabled;
    }

    /**
     * true means the WebView used the back press to go back in its own history.
     */
    public boolean handleBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void onDetach() {

    }

    public void reloadPage() {
        if (webView != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Home home = (Home) context;
                        pageManager = home.homeManager;
                        webView.reload();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    String logTag() {
        return "DevManagerListView";
    }
    // endregion

    // region web callback
    public interface WebCallback {

        void onWebStart(String url);

        void onWebFinish2(String url);

        /**
         * Answers the bridge's readCommand; the returned string goes back to the page.
         */
        String onSwiftCall(int type, byte var, byte di, int ht);

        void onBinaryData(int type, byte[] datas);

        void onSwift();

        /**
         * Receives every request that onUrlRequest does not finish itself, together with this
         * view's pageId; its return value becomes the page's answer.
         */
        String onUrlCall(int position, int pageid, String url);
    }
    // endregion
}
