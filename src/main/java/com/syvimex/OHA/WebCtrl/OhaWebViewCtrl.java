/*
 * Drives one Android WebView through blocking page loads and relays traffic between the page and
 * the host app. A worker thread calls runUrlLoadLocal or runUrlLoadNetwork, which pick a cache
 * mode, post a LoadUrlRunnable to the main-thread handler and block on a semaphore. That semaphore
 * is released by the delayed page-finished task, the network speed timer, the progress dialog's
 * cancel, the client's stop callback or onStopLoading. OhaWebViewClient counts redirects in
 * pageRedirectCnt so that only the last onPageFinished of a load completes it, and it routes
 * app-scheme URLs to the WebControlListener. runJavaCmd and the JsBridge handler carry calls
 * between page script and Java, while isPageStart, isPageFinished and CurrentUrl are shared
 * between these threads.
 */
package com.syvimex.OHA.WebCtrl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.dallafen.alpha.R;
import com.syvimex.OHA.BaseTask;
import com.syvimex.OHA.logging.Logger;
import com.syvimex.OHA.utility.LanguageSettings;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

public class OhaWebViewCtrl {

  /**
   * No-op default, so listener calls do nothing until setonWebCtrl installs a real listener;
   * onJsRequest answers null here.
   */
  private WebControlListener listener_onWebControl = new WebControlListener() {
    public void onWebFinish(String url) {
    }

    public void onUrlOverride(String url) {
    }

    public void onDownloadFail() {
    }

    public String onJsRequest(int intPageId, String strFileName, String strFuncName,
        String strJsonParameters) {
      return null;
    }

    public void onError(String strError, String strReason, boolean bIsCriticalError) {
    }

    public void onCancel() {
    }

    public void onPageStarted2(String url) {
    }
  };

  protected long curTime = -1;
  private WebSettings webSettings;
  /**
   * Stays null until setonWebUrlLoading is called; onReceivedError calls it without a null check,
   * so it must be set before a load error can arrive.
   */
  private UrlLoadingListener listener_UrlLoading;
  private boolean isBgWebView = false;

  private CachingWebViewClient webViewClient = null;
  /**
   * Read by runLoadPage and onLoadingCancelled to decide whether the timed progress-dialog updates
   * run; it is never reassigned in this class.
   */
  private boolean isNoDialog = true;
  private int pageId = -1;
  private Object syncObj = new Object();
  private Object waitObj = new Object();
  /**
   * One-shot request: the next doUpdateVisitedHistory clears the back/forward list and resets this
   * flag.
   */
  public boolean mbneedClearHistory = false;
  ArrayList<Object> urlDbObj;
  String tag = "_WebAccess_";

  /**
   * One speed reading taken from the cache statistics: a byte count and the elapsed seconds.
   */
  private static class SpeedSample {
    private float seconds = 0f;
    private int bytes = 0;
  }

  /**
   * Captures the URL and WebView when the task is posted, so a delayed run still sees the values
   * from the callback that created it.
   */
  public abstract class PageFinishedTask implements Runnable {
    String url = null;
    WebView webview = null;

    public PageFinishedTask(String url, WebView web) {
      this.url = url;
      this.webview = web;
    }
  }

  /**
   * Client installed on the WebView; it adds redirect counting, completion signalling and custom
   * URL routing on top of CachingWebViewClient.
   */
  private class OhaWebViewClient extends CachingWebViewClient {
    public OhaWebViewClient(Context context, WebView webView, WebSettings webSettings) {
      super(context, webView, webSettings);
    }

    public OhaWebViewClient(Context context, WebView webView, WebSettings webSettings, int pageId) {
      super(context, webView, webSettings, pageId);
    }

    /**
     * Clears the back/forward list only after the base class has recorded the new visit.
     */
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
      super.doUpdateVisitedHistory(view, url, isReload);
      if (mbneedClearHistory) {
        mbneedClearHistory = false;
        view.clearHistory();
      }
    }

    /**
     * Each finish is acted on 500 ms later on the main handler. A load that redirects reports
     * several finishes, and each redirect counted in shouldOverrideUrlLoading uses up one of them.
     * Only a finish that finds the counter at zero completes the load. Example: one counted
     * redirect gives pageRedirectCnt 1; the first delayed finish lowers it to 0 and returns, and
     * the second releases the waiting loader.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
      Logger.info("OhaWebViewCtrl.webViewClient.onPageFinished(" + url + ") start");

      if (AppConfig.showTips) {
        Log.i("TENS", "OhaWebViewCtrl onPageFinished: " + url);
      }

      Logger.info("OhaWebViewCtrl.webViewClient.onPageFinished Delay(" + url + ") start cp0");
      _handler.postDelayed(
          new PageFinishedTask(url, view) {
            public void run() {
              Logger
                  .info("OhaWebViewCtrl.webViewClient.onPageFinished Delay(" + url + ") start, ("
                      + pageRedirectCnt + ")");

              if (pageRedirectCnt > 0) {
                pageRedirectCnt--;

                if (AppConfig.showTips) {
                  Log.i(AppConfig.defaultName,
                      "OhaWebViewCtrl.webViewClient.onPageFinished onPageDelayFinished: " + url
                          + ", pageRedirectCnt--(" + pageRedirectCnt + ")");

                }
              } else {
                // Set before the semaphore is released, so runLoadPage sees a completed load when
                // it wakes instead of throwing.
                isPageFinished = true;

                Logger.info("OhaWebViewCtrl.webViewClient.onPageFinished Delay(cp1) , ("
                    + pageRedirectCnt + ")");

                if (AppConfig.showTips) {
                  webViewClient.getCacheStats();
                }

                Logger.info("OhaWebViewCtrl.webViewClient.onPageFinished Delay(cp2) , ("
                    + pageRedirectCnt + ")");

                // Stops the speed timer so it cannot release the semaphore or fire the finish
                // callbacks a second time.
                if (netFlowTimer != null) {

                  netFlowTimer.cancel();
                  netFlowTimer.purge();
                  netFlowTimer = null;

                }
                Logger.info("OhaWebViewCtrl.webViewClient.onPageFinished Delay(cp3) , ("
                    + pageRedirectCnt + ")");
                // Wakes the worker thread blocked in runLoadPage.
                _semaphore.release();
                if (OhaWebViewClient.this.alertDialog != null
                    && OhaWebViewClient.this.alertDialog.isShowing()) {
                  OhaWebViewClient.this.alertDialog.dismiss();
                }
                OhaWebViewClient.this.keepAlive = false;
                progressBarCtrl.hide();

                Logger.info("OhaWebViewCtrl.webViewClient.onPageFinished Delay(cp4) , ("
                    + pageRedirectCnt + ")");
                listener_onWebControl.onWebFinish(url);

                Logger.info("OhaWebViewCtrl.webViewClient.onPageFinished Delay(cp5) , ("
                    + pageRedirectCnt + ")");
                webLoadListener.onUrlLoaded(url);

              }
            }
          }, 500);

      Logger.info("OhaWebViewCtrl.webViewClient.onPageFinished(" + url + ") end");
    }

    /**
     * isPageStart is set only by a new load request or by runJavaCmd. The first onPageStarted
     * after that resets the redirect state, and later starts inside the same load leave the count
     * alone.
     */
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      Logger.info("OhaWebViewCtrl.webViewClient.onPageStarted(" + url + ") start");
      if (AppConfig.showTips) {
        Log.i(AppConfig.defaultName, "OhaWebViewCtrl.onPageStarted:" + url + ":isPageStart="
            + isPageStart);
      }
      if (isPageStart) {
        pageRedirectCnt = 0;
        isPageFinished = false;
        isPageStart = false;
      }

      listener_onWebControl.onPageStarted2(url);

      Logger.info("OhaWebViewCtrl.webViewClient.onPageStarted(" + url + ") end");
    }

    /**
     * Forwards the error to both listeners; the semaphore is not released here, so the waiting
     * load still ends through a finish, cancel or stop path.
     */
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      if (AppConfig.showTips) {
        Log.i(AppConfig.defaultName, "OhaWebViewCtrl.onReceivedError (" + errorCode
            + "):description=" + description + ";failingUrl=" + failingUrl);
      }
      listener_UrlLoading.onReceivedError2(view, errorCode, description, failingUrl);
      webLoadListener.onUrlError(failingUrl, errorCode, description);
    }

    boolean isPageUrl(String strUrl) {
      try {

        if (pageRedirectCnt == 0 && (CurrentUrl + "/").equals(strUrl)) {
          if (AppConfig.showTips) {
            Log.i(AppConfig.defaultName,
                "OhaWebViewCtrl.webViewClient CheckIsNeedAddRedirectCnt return false");
          }
          return false;
        }

        // Create an URL object out of the passed in String
        URL _urlObj = new URL(strUrl);

        // Get the File name
        String strFileName = _urlObj.getFile();

        if (AppConfig.showTips) {
          Log.i(AppConfig.defaultName, "OhaWebViewCtrl.webViewClient: _strUrl" + strUrl
              + ", strFileName (" + strFileName + ")");

          Log.i(AppConfig.defaultName, "OhaWebViewCtrl.webViewClient: _strUrl" + strUrl
              + ", _urlObj.getPath() (" + _urlObj.getPath() + ")");
        }

        int intIdx = strFileName.indexOf(".");
        return (intIdx == -1);

      } catch (MalformedURLException me) {

        me.printStackTrace();
        Logger.error("OhaConfig conductor Exception, message=" + me.getMessage());
      }
      return false;
    }

    /**
     * Routing order: loopback test URLs, then the three app schemes, then non-local links once the
     * page has finished; anything else is loaded by the WebView itself. Returning true keeps the
     * WebView from loading the URL.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
      if (url.startsWith("oha://loopback_")) {
        new Thread(new Runnable() {
          public void run() {
            String[] strA = url.split("_");
            try {
              runJavaCmd("OHA_TEST", new String[] { "S" + strA[1] });
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }).start();
        return true;
      }

      if (AppConfig.showTips) {
        Log.i(AppConfig.defaultName, "OhaWebViewCtrl.shouldOverrideUrlLoading(" + pageRedirectCnt
            + "):" + url);
      }

      boolean isLocalUrl = true;
      String strLocalParam;
      int intPos = url.indexOf("?");
      String strOriginURL = url;
      if (intPos > 0) {
        strOriginURL = url.substring(0, intPos);
        strLocalParam = url.substring(intPos + 1);
        String[] strAry = strLocalParam.split("&");
        // From here intPos counts the parameters kept, so the first one gets a '?' and the rest
        // get '&'.
        intPos = 0;

        for (int i = 0; i < strAry.length; i++) {
          String[] strSubAry = strAry[i].split("=");
          if (strSubAry.length > 0 && strSubAry[0].trim().compareTo("OHA_Local") == 0) {
            if (strSubAry.length > 1 && strSubAry[1].trim().compareToIgnoreCase("false") == 0) {
              isLocalUrl = false;
            }
          } else {
            intPos++;
            if (intPos == 1) {
              strOriginURL = strOriginURL + "?" + strAry[i];
            } else if (i != strAry.length) {
              strOriginURL = strOriginURL + "&" + strAry[i];
            }
          }
        }
      }
      if (url.indexOf("mailto:") == 0) {
        isLocalUrl = false;
      }
      // App-scheme requests go to onJsRequest on a new thread, so a slow listener does not hold up
      // this WebView callback.
      if (url.startsWith("omass://") || url.startsWith("oha://") || url.startsWith("ohadm://")) {
        // With debugging enabled, records the current time in milliseconds in ApiConfig.lastError.
        if (com.syvimex.oha_api.API.AppConfig.debugEnabled) {
          com.syvimex.oha_api.API.ApiConfig.lastError = String.valueOf((new Date()).getTime());
        }

        if (AppConfig.showTips) {
          Log.i(AppConfig.defaultName,
              "oha webview ctrl :listener_onWebControl (" + url + "), MainThread="
                  + (Looper.myLooper() == Looper.getMainLooper()));
        }
        new Thread(new BaseTask(url) {
          public void run() {
            Logger
                .info("OhaWebViewCtrl.OhaWebViewClientN.shouldOverridUrlLoading.WebViewRunnable.run, pageId="
                    + pageId);
            String strReturnValue = listener_onWebControl.onJsRequest(pageId, "", "", name);
            Logger
                .info("OhaWebViewCtrl.OhaWebViewClientN.shouldOverridUrlLoading.WebViewRunnable.run, strReturnValue="
                    + strReturnValue);
          }
        }).start();

        return true;
      }
      else if (!isLocalUrl && isPageFinished) {
        // Non-local links go to the host with OHA_Local removed only after the current page has
        // finished; before that, they load in the WebView like any other URL.
        listener_onWebControl.onUrlOverride(strOriginURL);
        return true;
      } else {
        // A counted redirect makes the next delayed onPageFinished be skipped, so the load is
        // reported finished only after the target page ends.
        if (isPageUrl(url)) {
          pageRedirectCnt++;
          if (AppConfig.showTips) {
            Log.i(AppConfig.defaultName, "OhaWebViewCtrl.webViewClient: " + url
                + ", pageRedirectCnt++(" + pageRedirectCnt + ")");
          }
          return false;
        }

        if (AppConfig.showTips) {
          Log.i(AppConfig.defaultName, "OhaWebViewCtrl.webViewClient: " + url
              + ", pageRedirectCnt++(is not have file name)");

        }
        return false;
      }
    }

  }

  /**
   * Main-looper handler; LoadUrlRunnable, runJavaCmd scripts and the delayed page-finished tasks
   * are posted through it.
   */
  private Handler _handler;
  private WebView _webView;
  private Context context;
  /**
   * Starts with no permits. runLoadPage replaces it with a fresh one for each load, so release
   * calls reach whichever semaphore the latest load created.
   */
  private Semaphore _semaphore = new Semaphore(0);
  LoadUrlRunnable mLoadUrlRunnable = null;
  /**
   * Last URL requested. It is compared to skip repeat loads and is cleared when a load fails or is
   * stopped, and by ResetPage.
   */
  public String CurrentUrl = "";
  /**
   * Created by netFlowCheck; the completion, cancel and stop paths cancel it.
   */
  private Timer netFlowTimer = null;
  /**
   * Number of redirects seen since the current load began that have not yet been matched by a
   * delayed onPageFinished.
   */
  private int pageRedirectCnt = 0;
  private boolean isPageStart = false;
  private boolean isPageFinished = false;
  private ProgressDialog2 progressBarCtrl = null;
  /**
   * Recreated on each LoadUrlRunnable run; netFlowCheck adds samples and keeps at most five.
   */
  private ArrayList<SpeedSample> _speedList;
  int nCount = 0;

  private JsBridge ohaJsObj;
  private ConnectivityManager conMgr;
  /**
   * No-op receiver for load results; it is never replaced in this class, so its onUrlLoaded and
   * onUrlError calls have no effect.
   */
  private CacheListener webLoadListener = new CacheListener() {

    public void onUrlError(String url, int errorCode, String description) {
    }

    public void onUrlLoaded(String url) {
    }
  };

  /**
   * Answers from the client's cache, and false before webAccessInit has created the client.
   */
  boolean existInCache(String url) {
    if (webViewClient == null) {
      return false;
    }
    return webViewClient.isCached(url);
  }

  /**
   * No-op default for the bridge's device calls. setJsInterface replaces it, and the JsBridge
   * handler reads this field on every call, so a replacement takes effect at once.
   */
  private BridgeHandler jsIntf = new BridgeHandler() {

    public void swift() {
    }

    public void stopPolling() {
    }

    public void onTest(String str) {
    }

    public void writeCommand(int id, byte[] data) {
    }

    public String readCommand(int id, byte deviceId, byte index, int bufSize) {
      return null;
    }

    public String command(String strJSON) {
      return null;
    }
  };

  /**
   * Last script string built by runJavaCmd.
   */
  protected String scriptJSString;
  boolean isWebLoading;

  /**
   * webAccessInit runs only after context, _webView and pageId are set, because it reads all
   * three. The progress callback ties the dialog's cancel button to stopping the load and
   * releasing any waiting runLoadPage.
   */
  public OhaWebViewCtrl(Context context, WebView webView, View surfaceView, int pageId) {
    super();
    if (AppConfig.showTips) {
      Log.i("TENS", "OhaWebViewCtrl conductor");
    }
    this.context = context;
    this._webView = webView;
    this.pageId = pageId;
    this._handler = new Handler(Looper.getMainLooper());

    this.isWebLoading = false;
    webAccessInit();

    progressBarCtrl = new ProgressDialog2(this.context);
    progressBarCtrl.setCallback(new ProgressCallback() {

      // Cancelling wakes runLoadPage. With the page still unfinished, the waiting loader then
      // reports an error and throws.
      public void onCancel() {

        if (netFlowTimer != null) {

          netFlowTimer.cancel();
          netFlowTimer.purge();
          netFlowTimer = null;

        }
        webViewClient.clearCache();
        _webView.stopLoading();
        if (!isPageFinished) {
          if (AppConfig.showTips) {
            Log.d("YM_TEST", "YM_TEST onCanceled");
          }
        }
        _semaphore.release();
        listener_onWebControl.onCancel();
      }

      // Releases only while a speed timer exists; the timer is cancelled but the field keeps its
      // reference.
      public void onDismiss() {
        if (AppConfig.showTips) {
          Log.i("TENS", "progressBarCtrl onDismiss");
        }
        if (netFlowTimer != null) {

          netFlowTimer.cancel();
          netFlowTimer.purge();
          _semaphore.release();
        }
      }
    });

    conMgr = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

    // Obtains the CookieManager instance once here, before any page is loaded.
    CookieManager.getInstance();
  }

  public OhaWebViewCtrl(Context context, WebView webView, View surfaceView, int pageId,
      boolean isBgWebView) {
    this(context, webView, surfaceView, pageId);
    this.isBgWebView = isBgWebView;
  }

  /**
   * False when there is no active network or the active one is not connected.
   */
  public boolean checkNetwork() {
    NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
    if (netInfo == null || !netInfo.isConnected()) {
      return false;
    }
    return true;
  }

  /**
   * Schedules a single check 2000 ms after the load starts. The check stores the latest cache
   * statistics as a sample (element 0 as bytes, element 1 divided by one million as seconds) and
   * keeps the last five. It then sets the progress dialog's duration and message from the rate
   * over those samples.
   */
  private void netFlowCheck(final String strUrl) {
    netFlowTimer = new Timer();
    netFlowTimer.schedule(new TimerTask() {
      public void run() {

        long[] cacheStats = webViewClient.getCacheStats();
        float seconds = cacheStats[1] / 1000000f;
        SpeedSample speed = new SpeedSample();
        speed.bytes = (int) cacheStats[0];
        speed.seconds = seconds;
        _speedList.add(speed);
        if (_speedList.size() > 5) {
          _speedList.remove(0);
        }
        int bytes = 0;
        float sec = 0f;
        for (int i = 0; i < _speedList.size(); i++) {
          bytes += _speedList.get(i).bytes;
          sec += _speedList.get(i).seconds;
        }
        // With more than two samples and a finished page, completes the load here the same way the
        // delayed page-finished task does.
        if (_speedList.size() > 2 && isPageFinished) {

          if (netFlowTimer != null) {

            netFlowTimer.cancel();
            netFlowTimer.purge();
            netFlowTimer = null;
          }
          _semaphore.release();
          progressBarCtrl.hide();
          listener_onWebControl.onWebFinish(strUrl);
          webLoadListener.onUrlLoaded(strUrl);
        }
        // The rate is total bytes over total seconds of the kept samples, or -1 when no time has
        // passed. Example: 600 bytes over 4 seconds gives 150, so the duration becomes 2000 ms.
        int speedK;
        if (sec != 0) {
          speedK = Math.round(bytes / sec);
        } else {
          speedK = -1;
        }

        String loadStatus = context.getString(R.string.loadingStr);
        if (speedK > 200) {
          progressBarCtrl.setDuration(1000);
        } else if (speedK > 100) {
          progressBarCtrl.setDuration(2000);
        } else if (speedK > 50) {
          progressBarCtrl.setDuration(3000);
        } else if (speedK > 30) {
          progressBarCtrl.setDuration(6000);
        } else {
          // Rates of 30 or less, including the -1 case, get the longest duration and the
          // slow-network message.
          progressBarCtrl.setDuration(10000);
          loadStatus = context.getString(R.string.NetworkSlow);
        }

        // A rate of exactly 0 keeps the previous message.
        if (speedK != 0) {
          progressBarCtrl.setMessage(loadStatus);
        }

        if (AppConfig.showTips) {
          Log.i(AppConfig.defaultName, loadStatus);
        }

      }
    }, 2000);
  }

  private boolean pingIp(String strIp) {
    String pattern = "^[0-9]{1,3}[.][0-9]{1,3}[.][0-9]{1,3}[.][0-9]{1,3}$";
    if (Pattern.compile(pattern).matcher(strIp).matches() == false) {
      Logger.error("OhaWebViewCtrl.pingIp error, " + strIp + " is not a correct");
      return false;
    }

    System.out.println(" pingIp  begin");
    boolean result = false;
    Process p;
    int mExitValue = -1;
    try {
      p = Runtime.getRuntime().exec("/system/bin/ping -c 1 -W 1 " + strIp);
      mExitValue = p.waitFor();
      System.out.println(" mExitValue " + mExitValue);
      if (mExitValue == 0) {
        result = true;
      } else {
        result = false;
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Blocking core of both load methods. It must run on a worker thread because it waits while the
   * main thread loads the page. It posts LoadUrlRunnable, waits on a fresh semaphore, and treats a
   * wake-up without isPageFinished as a failure.
   */
  private void runLoadPage(String strUrl) throws Exception {
    Logger.info("OhaWebViewCtrl.runLoadPage(" + strUrl + ") start");

    if (Looper.getMainLooper() == Looper.myLooper()) {
      Logger.warn("OhaWebViewCtrl.runLoadPage(" + strUrl
          + ") exception:runLoadPage cannot be executed at main thread!!");
      CurrentUrl = "";
      listener_onWebControl
          .onError("A_EX",
              "OhaWebViewCtrl.runUrlLoadLocal:runLoadPage cannot be executed at main thread!!",
              true);
      throw new Exception("runLoadPage cannot be executed at main thread!!");
    }
    // Progress timer: after 1.5 s it hides the message and the cancel button. If the page is still
    // unfinished under LOAD_NO_CACHE, it shows the cancel button 7 s later on the main thread.
    Timer loadTimer = new Timer();
    if (isNoDialog) {
      loadTimer.schedule(new TimerTask() {

        @Override
        public void run() {
          progressBarCtrl.setMessage(null);
          progressBarCtrl.setCancelVisible(false);
          if (!isPageFinished && webSettings.getCacheMode() == WebSettings.LOAD_NO_CACHE) {
            Timer retimer = new Timer();
            retimer.schedule(new TimerTask() {

              @Override
              public void run() {
                _handler.post(new Runnable() {
                  public void run() {

                    progressBarCtrl.setCancelVisible(true);
                    if (AppConfig.showTips) {
                      Toast.makeText(context, "progress bar set Cancel on", Toast.LENGTH_SHORT)
                          .show();
                    }
                  }
                });
              }
            }, 7000);
          }
        }
      }, 1500);

    }
    try {

      // A fresh semaphore is created before posting, so permits left by earlier loads cannot wake
      // this one early.
      _semaphore = new Semaphore(0);
      mLoadUrlRunnable = new LoadUrlRunnable(strUrl);

      _handler.post(mLoadUrlRunnable);
      if (AppConfig.showTips) {
        Log.i("TENS", "setDeviceReady debug  runLoadPage(" + strUrl + "), before semaphore("
            + _semaphore.availablePermits() + ")");
      }

      Logger.info("OhaWebViewCtrl.runLoadPage(" + strUrl + ") before _semaphore.acquire");

      // Blocks until a finish, cancel, stop or speed-timer path releases a permit.
      _semaphore.acquire();

      Logger.info("OhaWebViewCtrl.runLoadPage(" + strUrl + ") after _semaphore.acquire");
      if (isNoDialog) {
        loadTimer.cancel();
        loadTimer.purge();

      }
      if (AppConfig.showTips) {
        Log.i("TENS", "runLoadPage(" + strUrl + "), after semaphore(" + _semaphore.availablePermits()
            + ")");
      }

      progressBarCtrl.hide();

      // A release without a finished page means the load was cancelled or stopped. The exception
      // is skipped while the Home activity is finishing, but the error callback still runs;
      // context must be a Home here or the cast throws.
      if (!isPageFinished) {
        CurrentUrl = "";
        listener_onWebControl.onError("A_EX",
            "OhaWebViewCtrl.runUrlLoadLocal:Page Loading is not completed", true);
        if (!((Home) context).isFinishing()) {
          throw new Exception("Page Loading is not completed");
        }
      }
      Logger.info("OhaWebViewCtrl.runLoadPage(" + strUrl + ") end");

    } catch (Exception e) {
      // Any failure, including those thrown just above, is reported through onError, clears
      // CurrentUrl and hides the progress dialog before it is rethrown.
      listener_onWebControl.onError("A_EX", "OhaWebViewCtrl.runLoadPage(" + strUrl
          + ") Exception!!" + e.toString(), true);
      Logger.warn("OhaWebViewCtrl.runLoadPage(" + strUrl + ") Exception!!");
      CurrentUrl = "";
      progressBarCtrl.hide();
      throw e;
    }
    return;

  }

  /**
   * With caching off, LoadUrlRunnable reports an error and skips the speed check. This needs the
   * client that webAccessInit creates.
   */
  public void SetIsSaveCache(boolean isSaveCache) {
    Logger.info("OhaWebViewCtrl.SetIsSaveCache(" + isSaveCache + ")");
    webViewClient.saveCache = isSaveCache;
  }

  private class LoadUrlRunnable implements Runnable {
    private String url = null;
    private boolean hasPrefix = false;
    private String prefix = null;
    private String extraPart = null;

    public LoadUrlRunnable(String url) {
      if (url.startsWith("&") || (url.indexOf(";http://") > 0) || (url.indexOf(";file:///") > 0)) {
        hasPrefix = true;
        String[] strArry = url.split(";");
        prefix = strArry[0];
        this.url = strArry[1];
      } else {
        this.url = url;
      }

    }

    public void run() {
      Logger.info("OhaWebViewCtrl.LoadUrlRunnable(" + url + ") start");
      if (AppConfig.showTips) {
        Log.i("TENS", "LoadUrlRunnable(" + url + "), start1");
      }

      webViewClient.setBaseUrl(url);

      // A null URL reloads the current page; otherwise the WebView cache, including files on disk,
      // is cleared before the new load.
      s: {
        if (url == null) {
          _webView.reload();
          break s;
        } else {
          _webView.clearCache(true);
        }
        _webView.loadUrl(url);
        if (AppConfig.showTips) {
          Toast.makeText(context, "OhaWebViewCtrl(" + url + ")", Toast.LENGTH_SHORT).show();
        }
      }
      webViewClient.flushCache();
      // The sample list is reset for each load, so speed averages never mix two loads.
      _speedList = new ArrayList<SpeedSample>();
      // Without caching the speed check is not started, so completion depends on the page-finished
      // task alone.
      if (!webViewClient.saveCache) {
        Logger.info("OhaWebViewCtrl.LoadUrlRunnable(" + url
            + ") end: webViewClient.mbIsSaveCache=false");
        listener_onWebControl.onError("Web_EVEN", "OhaWebViewCtrl.LoadUrlRunnable(" + url
            + ") end: webViewClient.mbIsSaveCache=false", true);
        return;
      }
      netFlowCheck(url);
      Logger.info("OhaWebViewCtrl.LoadUrlRunnable(" + url + ") end");
    }
  }

  /**
   * Writes the bitmap as a full-quality PNG to OhaPage_<pageId>/bg.png under the app files
   * directory. The directory must already exist, or the FileNotFoundException is only printed.
   */
  private void savePageScreenShot(Context context, int pageId, Bitmap bitmap) {
    File file = this.context.getFilesDir();
    File bgImageFile = new File(file, "OhaPage_" + pageId + File.separator + "bg.png");
    try {
      FileOutputStream outStream = new FileOutputStream(bgImageFile);
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
      outStream.flush();
      outStream.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Forgets the current URL, so the next non-forced load of that same URL is not skipped.
   */
  public void ResetPage() {
    CurrentUrl = "";
  }

  /**
   * Clears the redirect count and the finished flag, so completion state from an earlier page is
   * not read as current.
   */
  public void ResetPageFinished() {
    pageRedirectCnt = 0;
    isPageFinished = false;
  }

  public boolean isPageFinished() {
    return isPageFinished;
  }

  /**
   * Non-forced load; it returns without loading when the URL equals CurrentUrl.
   */
  public void runUrlLoadLocal(String strUrl) throws Exception {
    runUrlLoadLocal(strUrl, false);
  }

  /**
   * Returns false without loading when the call is not forced and the URL equals CurrentUrl. The
   * lock on syncObj is held across the blocking load, so concurrent callers load one page at a
   * time. The cache mode goes back to LOAD_DEFAULT only after a successful load; an exception
   * leaves LOAD_CACHE_ELSE_NETWORK in place.
   */
  public boolean runUrlLoadLocal(String strUrl, boolean bIsForced) throws Exception {
    Logger.info("OhaWebViewCtrl.runUrlLoadLocal(" + strUrl + ") start");
    if (bIsForced == false && strUrl.compareTo(CurrentUrl) == 0) {
      if (AppConfig.showTips) {
        ((Home) context).homeManager.sendCommand("A_Debug", "webohactrl.runUrlLoadLocal:CurrentUrl is same",
            true);
      }
      return false;
    }
    Logger.info("OhaWebViewCtrl.runUrlLoadLocal(" + strUrl + ") start cp2");
    // Recorded before loading, so a concurrent non-forced request for the same URL is skipped; the
    // failure paths clear it again.
    CurrentUrl = strUrl;
    synchronized (syncObj) {
      Logger.info("OhaWebViewCtrl.runUrlLoadLocal(" + strUrl + ") start cp3");
      // isPageStart makes the first onPageStarted of this load reset the redirect state.
      isPageStart = true;
      pageRedirectCnt = 0;
      isPageFinished = false;
      if (AppConfig.showTips) {
        Log.i("TENS", "runUrlLoadLocal(" + strUrl + "), start0");
      }
      webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
      try {
        runLoadPage(strUrl);
      } catch (InterruptedException e) {
        e.printStackTrace();
        listener_onWebControl.onError("A_EX", "OhaWebViewCtrl.runUrlLoadLocal:" + e.toString(),
            true);
        CurrentUrl = "";
        throw e;
      }
      webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    if (AppConfig.showTips) {
      Log.i("TENS", "runUrlLoadLocal(" + strUrl + "), quit");
    }
    return true;
  }

  /**
   * Forced, synchronous load after resetting the completion state.
   */
  public void runUrlLoadNetwork(String strUrl) throws Exception {
    Logger.info("OhaWebViewCtrl.runUrlLoadNetwork start cp1");
    ResetPageFinished();
    runUrlLoadNetwork(strUrl, true, true);
  }

  public void runUrlLoadNetwork(String strUrl, boolean bIsSynchronous) throws Exception {
    Logger.info("OhaWebViewCtrl.runUrlLoadNetwork start cp0");
    ResetPageFinished();
    runUrlLoadNetwork(strUrl, bIsSynchronous, true);
  }

  /**
   * Both branches block in runLoadPage; bIsSynchronous only decides whether syncObj is held. With
   * no connection, the WebView is limited to cached content through LOAD_CACHE_ONLY. Returns false
   * when the call is not forced and the URL is already current.
   */
  @SuppressLint("NewApi")
  public boolean runUrlLoadNetwork(String strUrl, boolean bIsSynchronous, boolean bIsForced)
      throws Exception {

    Logger.info("OhaWebViewCtrl.runUrlLoadNetwork start");

    if (bIsForced == false) {
      if (strUrl.compareTo(CurrentUrl) == 0) {
        Log.i("TENS", "OhaWebViewCtrl.runUrlLoadNetwork !_isForced return :" + CurrentUrl);
        return false;
      }
      Log.i("TENS", "OhaWebViewCtrl.runUrlLoadNetwork _isForced  :" + CurrentUrl + ":" + strUrl);
    }

    CurrentUrl = strUrl;
    if (bIsSynchronous == true) {
      synchronized (syncObj) {
        if (AppConfig.showTips) {
          Log.i("TENS", "runUrlLoadNetwork(" + strUrl + "), start0");
        }
        isPageStart = true;
        pageRedirectCnt = 0;
        isPageFinished = false;
        if (checkNetwork()) {
          webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
          webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }
        runLoadPage(strUrl);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
      }
    } else {
      if (AppConfig.showTips) {
        Log.i("TENS", "runUrlLoadNetwork(" + strUrl + "), start0");
      }
      isPageStart = true;
      pageRedirectCnt = 0;
      isPageFinished = false;

      if (checkNetwork()) {
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
      } else {
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
      }
      runLoadPage(strUrl);
      webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    if (AppConfig.showTips) {
      Log.i("TENS", "runUrlLoadNetwork(" + strUrl + "), quit");
    }
    Logger.info("OhaWebViewCtrl.runUrlLoadNetwork end");
    return true;

  }

  /**
   * Stops with no URL, so the same-URL check is skipped.
   */
  public void onStopLoading() {
    onStopLoading(null);
  }

  /**
   * Returns without stopping when the given URL is the one now current, and does nothing while
   * AppConfig.soundEnabled is set. Otherwise it wakes any waiting runLoadPage, drops a
   * LoadUrlRunnable that has not run yet, cancels the speed timer, clears the cache and stops the
   * WebView. It then clears CurrentUrl and notifies one thread waiting on syncObj.
   */
  public void onStopLoading(String url) {
    if (AppConfig.showTips) {
      Log.i("TENS", "OhaWebViewCtrl onStopLoading");
    }

    if (_webView != null) {
      if (url != null && CurrentUrl != null) {
        if (url.compareTo(CurrentUrl) == 0) {
          if (AppConfig.showTips) {
            Log.i("TENS", "OhaWebViewCtrl onStopLoading url is same :" + url);
          }
          return;
        }
      }
    }
    if (AppConfig.soundEnabled) {
      return;
    }

    if (_semaphore != null) {
      _semaphore.release();
    }

    if (mLoadUrlRunnable != null) {
      _handler.removeCallbacks(mLoadUrlRunnable);
    }

    if (netFlowTimer != null) {
      netFlowTimer.cancel();
      netFlowTimer.purge();
      _semaphore.release();
    }

    if (!AppConfig.soundEnabled) {
      webViewClient.clearCache();
      _webView.stopLoading();
    }

    CurrentUrl = "";
    if (AppConfig.showTips) {
      Log.i("TENS", "OhaWebViewCtrl onStopLoading end");
    }

    if (syncObj != null) {
      synchronized (syncObj) {
        syncObj.notify();
      }
    }

  }

  public void onProgressChanged(int newProgress) {
  }

  /**
   * Calls a JavaScript function in the web view. Parameters starting with 'S' are passed quoted,
   * parameters starting with 'D' are passed as they are. A command name starting with '!' is run
   * as a script on its own.
   */
  @JavascriptInterface
  public void runJavaCmd(String cmdName, String[] parameters) throws Exception {
    // Builds the script on the calling thread and posts its execution; a call from the main thread
    // throws. Example: name f with parameters Sab, D5 and null builds javascript: f("ab", 5, "");
    // A parameter with any other first letter is logged and left empty, though its comma is kept.
    // An empty parameter string has no first character, so charAt throws.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new Exception("OhaWebViewCtrl.runJavaCmd can't be run by UI thread!!");
    }
    String cmdLine = "";
    if (cmdName.startsWith("!")) {
      cmdLine = "javascript: " + cmdName.substring(1);
    } else {
      for (int i = 0, j = parameters.length; i < j; i++) {
        if (parameters[i] == null) {
          cmdLine = cmdLine + "\"\"";
        } else {
          switch (parameters[i].charAt(0)) {
            case 'S':
              // Quoted
              cmdLine = cmdLine + quoteJsString(parameters[i].substring(1));
              break;
            case 'D':
              // Unquoted
              cmdLine = cmdLine + parameters[i].substring(1);
              break;
            default:
              Log.e(tag, "WebViewController.runJavaCmd fail, Cmd name:" + cmdName + ", Parameter " + i
                  + " is not correct!!" + parameters[i]);
              break;
          }
        }
        // Add separator if not the last one
        if (i < parameters.length - 1) {
          cmdLine = cmdLine + ", ";
        }
      }

      Logger.info("OhaWebViewCtrl.runJavaCmd cpX, (javascript: " + cmdName + "("
          + cmdLine + ");");

      cmdLine = "javascript: " + cmdName + "(" + cmdLine + ");";
      if (AppConfig.showTips) {
        Log.i("TENS", "runJavaCmd:" + cmdLine);
      }

    }
    scriptJSString = cmdLine;
    // The script runs on the main thread at the lowest priority, and the saved priority is
    // restored afterwards. isPageStart is set so the next onPageStarted resets the redirect state.
    _handler.post(new BaseTask(scriptJSString) {
      public void run() {
        int savedPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
        isPageStart = true;
        if (AppConfig.showTips) {
          Log.i("TENS", "runJavaCmd in Post0(" + name + "), MainThread="
              + (Looper.myLooper() == Looper.getMainLooper()));
        }
        try {
          if (_webView != null) {
            _webView.loadUrl(name);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        if (AppConfig.showTips) {
          Log.i("TENS", "runJavaCmd in Post1(" + name + ")");
        }
        android.os.Process.setThreadPriority(savedPriority);
      }
    });
  }

  /**
   * Wraps the value in double quotes and writes each character other than an ASCII letter or digit
   * as a backslash, the letter u and four hex digits. Because of this, quotes, backslashes and
   * line breaks in the value cannot end the JavaScript string. Example: a space becomes
   * backslash-u0020.
   */
  private static String quoteJsString(String value) {
    StringBuilder sb = new StringBuilder(value.length() + 2);
    sb.append('"');
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
        sb.append(c);
      } else {
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    sb.append('"');
    return sb.toString();
  }

  /**
   * Version 0 replaces the user agent with the country code; any other value appends language,
   * version and platform fields. %2d pads to width two, so version 1 becomes a space followed by
   * 1. Each call appends to the current string again.
   */
  public void setApiVer(int apiVer) {
    String langForApi = LanguageSettings.getCountryCode(context);
    String stringVal = LanguageSettings.getLocaleTag(context);
    if (apiVer == 0) {
      webSettings.setUserAgentString(langForApi);
    } else {
      String ohaUserAgent = ";oLangN:" + stringVal + ";oLang:" + langForApi + ";oVer:"
          + String.format("%2d", apiVer) + ";oPlateform:Android";
      webSettings.setUserAgentString(webSettings.getUserAgentString() + ohaUserAgent);
    }
  }

  /**
   * Each method from here through plugout evaluates one fixed global page function through a
   * javascript: URL.
   */
  @JavascriptInterface
  public void Dection() {
    String eventJS = null;
    eventJS = String.format("javascript: detecting();");
    if (AppConfig.showTips) {
      Log.d("mass web", "mass web Dection() " + eventJS);
    }
    _webView.loadUrl(eventJS);
  }

  @JavascriptInterface
  public void detectok() {
    String eventJS = null;
    eventJS = String.format("javascript: detectok();");
    if (AppConfig.showTips) {
      Log.d("mass web", "mass web detectok() " + eventJS);
    }
    _webView.loadUrl(eventJS);
  }

  /**
   * Example: 320 and 480 give javascript: webReSize(320,480);
   */
  @JavascriptInterface
  public void webResize(int defaultWidth, int defaultHeight) {
    String eventJS = null;
    eventJS = String.format("javascript: webReSize(%d,%d);", defaultWidth, defaultHeight);
    if (AppConfig.showTips) {
      Log.d("mass web", "mass web detectok() " + eventJS);
    }
    _webView.loadUrl(eventJS);
  }

  @JavascriptInterface
  public void omassbreak() {
    String eventJS = null;
    eventJS = String.format("javascript: omassbreak();");
    if (AppConfig.showTips) {
      Log.d("mass web", "mass web omassbreak() " + eventJS);
    }
    _webView.loadUrl(eventJS);
  }

  @JavascriptInterface
  public void omassgo() {
    String eventJS = null;
    eventJS = String.format("javascript: omassgo();");
    if (AppConfig.showTips) {
      Log.d("mass web", "mass web omassgo() " + eventJS);
    }
    _webView.loadUrl(eventJS);
  }

  @JavascriptInterface
  public void plugout() {
    String eventJS = null;
    eventJS = String.format("javascript: plugout();");
    if (AppConfig.showTips) {
      Log.d("mass web", "mass web USBDetach " + eventJS);
    }
    _webView.loadUrl(eventJS);
  }

  /**
   * Replaces the target of the bridge's device calls; it takes effect on the next call because the
   * bridge handler reads jsIntf each time.
   */
  public void setJsInterface(BridgeHandler jsIntf) {
    this.jsIntf = jsIntf;
  }

  /**
   * Called once from the constructor. It enables JavaScript, appends the app's fields to the user
   * agent, installs OhaWebViewClient with a page listener, and exposes JsBridge to page scripts as
   * OhaJsInterface.
   */
  @SuppressWarnings("deprecation")
  @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
  public void webAccessInit() {

    _webView.getSettings().setJavaScriptEnabled(true);
    webSettings = _webView.getSettings();
    webSettings.setSaveFormData(true);

    webSettings.setSupportZoom(true);
    webSettings.setTextZoom(100);
    webSettings.setTextSize(WebSettings.TextSize.NORMAL);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      // On API 16 and later, scripts loaded from file URLs are not given access to content from
      // other origins.
      _webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    }

    // Fixed at 1, so only case 1 runs; case 0 has no break and would fall into case 1.
    int apiVer = 1;
    String langForApi = LanguageSettings.getCountryCode(context);
    String stringVal = LanguageSettings.getLocaleTag(context);

    switch (apiVer) {
      case 0:
        webSettings.setUserAgentString(langForApi);
      case 1:
        String _ohaUserAgent = ";oLangN:" + stringVal + ";oLang:" + langForApi + ";oVer:"
            + String.format("%2d", apiVer) + ";oPlateform:Android";
        // -1 marks an unknown version code, in which case no appVer field is added.
        int intVersion = -1;
        try {
          intVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }

        if (intVersion != -1) {
          _ohaUserAgent += ";appVer:" + intVersion;
        }

        if (AppConfig.showTips) {
          Log.i(AppConfig.defaultName, "OhaWebViewCtrl _ohaUserAgent=" + _ohaUserAgent);
        }

        webSettings.setUserAgentString(webSettings.getUserAgentString() + _ohaUserAgent);
        break;
    }

    // The four-argument client constructor also passes pageId.
    if (isBgWebView) {
      webViewClient = new OhaWebViewClient(this.context, _webView, webSettings);
    } else {
      webViewClient = new OhaWebViewClient(this.context, _webView, webSettings, this.pageId);
    }
    webViewClient.setPageListener(new PageLoadListener() {

      // Passed on to the host as a download failure.
      public void onLoadingReset() {
        if (AppConfig.showTips) {
          Log.d("oha", "OhaWebViewCtrl DownloadFail");
        }
        listener_onWebControl.onDownloadFail();
      }

      // Stopping and releasing run on the main handler. The release wakes runLoadPage, which then
      // fails unless the page had already finished.
      public void onLoadingStopped() {
        _handler.post(new Runnable() {
          public void run() {
            _webView.stopLoading();
            if (!isPageFinished) {
              if (AppConfig.showTips) {
                Log.d("YM_TEST", "YM_TEST CancelLoading");
              }
            }
            _semaphore.release();
            listener_onWebControl.onCancel();
          }
        });
      }

      public void onDownloadComplete() {
      }

      // When interrupted, only the progress dialog is hidden. Otherwise, unless the page has
      // finished or isNoDialog is false, the dialog is shown without a message or cancel button.
      // If the page is still unfinished 10 s later, the wait message and the cancel button are
      // added.
      public void onLoadingCancelled(boolean isInurtpt) {
        if (isInurtpt) {
          _handler.post(new Runnable() {
            public void run() {
              progressBarCtrl.hide();
            }
          });
        } else {
          if (isPageFinished || !isNoDialog)
            return;
          _handler.post(new Runnable() {
            public void run() {
              progressBarCtrl.setMessage(null);
              progressBarCtrl.setCancelVisible(false);
              progressBarCtrl.show();
              Timer retimer = new Timer();
              retimer.schedule(new TimerTask() {

                @Override
                public void run() {
                  if (!isPageFinished) {
                    _handler.post(new Runnable() {
                      public void run() {
                        progressBarCtrl.setMessage(context.getString(R.string.NetworkSlow_wait));
                        progressBarCtrl.setCancelVisible(true);
                      }
                    });
                  }
                }
              }, 10000);
            }
          });
        }

      }
    });
    webViewClient.setLoadMode(CachingWebViewClient.MODE_NORMAL);

    _webView.setWebViewClient(webViewClient);

    ohaJsObj = new JsBridge(this.context);
    // Device calls pass straight to jsIntf. command handles two fixed URL prefixes itself and
    // sends every other request to onJsRequest with this page's id.
    ohaJsObj.setHandler(new BridgeHandler() {

      public void writeCommand(int id, byte[] data) throws Exception {
        jsIntf.writeCommand(id, data);
      }

      public String readCommand(int id, byte family, byte type, int length) throws Exception {
        return jsIntf.readCommand(id, family, type, length);
      }

      public void swift() {
        jsIntf.swift();
      }

      public void stopPolling() {
        jsIntf.stopPolling();
      }

      public String command(String strJsonParameters) {
        if (strJsonParameters.startsWith("oha://loopback_")) {
          String[] strArry = strJsonParameters.split("_");
          try {
            runJavaCmd("OHA_TEST", new String[] { "S" + strArry[1] });
          } catch (Exception e) {
            e.printStackTrace();
          }
          return strArry[1];
        }

        // Opens the system Wi-Fi settings through the Home activity with request code 0 and
        // answers OK; context must be a Home.
        if (strJsonParameters.startsWith("oha://androidSetting")) {
          Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
          Home home = ((Home) context);
          home.startActivityForResult(intent, 0);

          return "OK";
        }

        Logger
            .info("OhaWebViewCtrl.webAccessInit.new OhaJsInterface, pageId=" + pageId + ";cmd="
                + strJsonParameters);
        String strReturnValue = listener_onWebControl.onJsRequest(pageId, "", "",
            strJsonParameters);
        Logger.info("OhaWebViewCtrl.webAccessInit.new OhaJsInterface, strReturnValue="
            + strReturnValue + ";cmd=" + strJsonParameters);
        return strReturnValue;
      }

      public void onTest(String args) {
        Log.i(AppConfig.defaultName, "OhaJsInterface_OHA_TEST(" + args + ")");
        try {
          runJavaCmd("OHA_TEST", new String[] { "S" + args });
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    // Page scripts reach the bridge under the name OhaJsInterface.
    _webView.addJavascriptInterface(ohaJsObj, "OhaJsInterface");
  }

  /**
   * Callbacks to the hosting code. onJsRequest returns the reply to a page request, and every
   * onError call in this class passes bIsCriticalError as true.
   */
  public interface WebControlListener {
    public void onWebFinish(String url);

    public void onUrlOverride(String url);

    public void onDownloadFail();

    public String onJsRequest(int intPageId, String strFileName, String strFuncName,
        String strJsonParameters);

    public void onError(String strError, String strReason, boolean bIsCriticalError);

    public void onCancel();

    public void onPageStarted2(String url);
  }

  /**
   * Receives WebView load errors with the raw callback arguments.
   */
  public interface UrlLoadingListener {
    public void onReceivedError2(WebView view, int errorCode, String description, String failingUrl);
  }

  /**
   * Replaces the no-op default listener; passing null makes later callbacks throw.
   */
  public void setonWebCtrl(WebControlListener listener) {
    listener_onWebControl = listener;
  }

  public void setonWebUrlLoading(UrlLoadingListener listener) {
    listener_UrlLoading = listener;
  }
}
