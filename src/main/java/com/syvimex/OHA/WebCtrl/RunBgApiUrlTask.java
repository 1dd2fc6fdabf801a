/*
 * Loads a page into bgWebView_ctrl and then, for kept pages, sets up the controller page. The
 * first phase picks a local load for assetRoot URLs and for cache-flagged pages that are not kept,
 * and a network load otherwise; for a kept cache-flagged page it first clears the cached copy. It
 * also schedules the screenshot capture timeout. The second phase reads oha_controller_options.txt
 * through ohaConfig, may post HideBgViewTask, and in test mode loads the controller page, waits on
 * mohaLoadCtrlWebViewSemaphore and sends OHA_DevReady. needsOhaApi, fallbackUrl, bgUrl and
 * ohaConfig are shared with FragmentOhaWebCtrl.
 */
package com.syvimex.OHA.WebCtrl;

import android.util.Log;

import com.syvimex.OHA.logging.Logger;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.SettingStore;

import java.io.File;
import java.util.concurrent.Semaphore;

class RunBgApiUrlTask extends FragmentOhaWebCtrl.BaseWebTask
{
    /**
     * Controller whose web views, flags and configuration this task reads and updates.
     */
    final FragmentOhaWebCtrl webCtrl;

    RunBgApiUrlTask(FragmentOhaWebCtrl ctrl, String url, boolean keep) {
        ctrl.super(url, keep);
        this.webCtrl = ctrl;
    }

    public void run() {
        boolean keepPage = this.bValue;
        if (keepPage) {
            // A kept page's URL becomes the controller's fallbackUrl before any load is tried.
            this.webCtrl.fallbackUrl = this.strValue;
        }

        try {
            this.webCtrl.bgWebView_ctrl.ResetPageFinished();
            Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp0");
            boolean loaded = false;
            // indexOf == 0 means the URL begins with assetRoot, so it is loaded locally and
            // needsOhaApi is cleared.
            if (this.strValue.indexOf(this.webCtrl.assetRoot) == 0) {
                this.webCtrl.needsOhaApi = false;
                loaded = this.webCtrl.bgWebView_ctrl.runUrlLoadLocal(this.strValue, false);
            } else {
                Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp0.1" + this.strValue);
                this.webCtrl.bgUrl = this.strValue;
                boolean reload;
                if (keepPage) {
                    this.webCtrl.needsOhaApi = false;
                    reload = true;
                } else {
                    // needsOhaApi is cleared only when the URL differs from the one bgWebView_ctrl
                    // holds; reloading the same URL keeps the flag.
                    if (this.strValue.compareTo(this.webCtrl.bgWebView_ctrl.CurrentUrl) != 0) {
                        this.webCtrl.needsOhaApi = false;
                    }
                    reload = false;
                }

                loadPage: {
                    // A cache-flagged page that is not kept loads from the local cache with
                    // caching on and skips the network load.
                    if (SettingStore.getUrlCacheSaveFlag(this.strValue) && !keepPage) {
                        this.webCtrl.bgWebView_ctrl.SetIsSaveCache(true);
                        loaded = this.webCtrl.bgWebView_ctrl.runUrlLoadLocal(this.strValue, reload);
                        break loadPage;
                    }

                    if (SettingStore.getUrlCacheSaveFlag(this.strValue)) {
                        // A kept page removes its cookie keys and OhaPage_<ohaId> directory only
                        // when that directory exists.
                        if (keepPage) {
                            // Drop the cached copy of the page before loading it again.
                            String pagePath = this.webCtrl.context.getFilesDir() + File.separator + "OhaPage_" + this.webCtrl.ohaId;
                            File pageDir = new File(pagePath);
                            if (pageDir.exists()) {
                                SettingStore.clearCookieKeys(true, this.webCtrl.ohaId);
                                this.webCtrl.deleteRecursive(pageDir);
                                Logger.info("FragmentOhaWebCtrl.remove:" + pagePath);
                            }
                        }

                        this.webCtrl.bgWebView_ctrl.SetIsSaveCache(true);
                    }

                    // Network load; reload is true exactly when the page is kept.
                    loaded = this.webCtrl.bgWebView_ctrl.runUrlLoadNetwork(this.strValue, false, reload);
                }

                // A failed load while the OHA API is still needed hides the API web view (4 is
                // View.INVISIBLE).
                if (!loaded && this.webCtrl.needsOhaApi) {
                    this.webCtrl.setApiWebVisibility(4);
                }

                Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp0.1.1");
            }

            Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp0.2");
            // The capture timeout is scheduled only for a successful load with the mask enabled
            // and a stored screenshot for ohaId.
            if (loaded && this.webCtrl.bgMaskEnabled && this.webCtrl.hasBgScreenShot(this.webCtrl.context, this.webCtrl.ohaId)) {
                this.webCtrl.scheduleBgCaptureTimeout();
            }
        } catch (Exception e) {
            // Any failure in the first phase is logged, and the options phase below still runs.
            e.printStackTrace();
            Logger.error("FragmentOhaWebCtrl.runBgApiUrl cp0.2 " + "Exception : " + e.toString());
        }

        // The second phase runs only for kept pages whose URL does not contain assetRoot.
        if (this.strValue.indexOf(this.webCtrl.assetRoot) == -1 && keepPage) {
            Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp0.2 " + "pStr:" + this.strValue);
            String baseUrl = this.strValue;
            String controllerUrl = "";
            boolean loadOk = false;
            boolean controllerOn = this.webCtrl.modelName.startsWith("&");
            int lastSlash = baseUrl.lastIndexOf("/");
            int schemeEnd = baseUrl.lastIndexOf("://");
            if (lastSlash > 0 && lastSlash > schemeEnd + 3) {
                baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
            }

            Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp1 strURL = " + baseUrl);
            if (baseUrl.indexOf("http") != -1) {
                // The options are built from the full URL; baseUrl is only tested for "http" and
                // sent in the event arguments.
                this.webCtrl.ohaConfig = new OhaConfig(this.webCtrl.context, this.strValue, "oha_controller_options.txt");
                // The same value 10000 is used for the connect, socket and pool timeouts.
                int timeout = 10000;
                this.webCtrl.ohaConfig.connectTimeout = timeout;
                this.webCtrl.ohaConfig.socketTimeout = timeout;
                this.webCtrl.ohaConfig.poolTimeout = timeout;

                try {
                    this.webCtrl.ohaConfig.load();
                    Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp2   ");
                    controllerOn = this.webCtrl.ohaConfig.getBoolean("oha_controller_on");
                    // The options were read; later failures still count as loaded.
                    loadOk = true;
                    Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp2.1   bIsoha_controller_on=" + controllerOn);
                    Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp2.2   ");
                    if (AppConfig.testMode) {
                        String optionUrl = this.webCtrl.ohaConfig.getString("oha_controller_url");
                        controllerUrl = optionUrl;
                        String pageUrl = OhaConfig.defaultPageUrl(optionUrl, this.webCtrl.modelName, controllerOn);
                        if (pageUrl.length() > 0) {
                            controllerUrl = pageUrl;
                        }
                    }

                    if (AppConfig.showTips) {
                        Log.i(AppConfig.defaultName, "FragmentOhaWebCtrl.runBgApiUrl oha_controller_on=" + controllerOn);
                        Log.i(AppConfig.defaultName, "FragmentOhaWebCtrl.runBgApiUrl oha_controller_URL=" + controllerUrl);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(AppConfig.defaultName, "FragmentOhaWebCtrl.runBgApiUrl cp2 Exception" + e.toString());
                    if (AppConfig.testMode && controllerOn && controllerUrl.length() == 0) {
                        // After a failed load in test mode with the controller on, defaultPageUrl
                        // is asked for a URL from an empty option URL.
                        controllerUrl = OhaConfig.defaultPageUrl(controllerUrl, this.webCtrl.modelName, controllerOn);
                    }
                }

                if (this.webCtrl.ohaConfig != null && this.webCtrl.ohaConfig.content.length() > 0 && !keepPage && loadOk) {
                    // Stores the fetched option text under the config's URL.
                    SettingStore.setOhaCtrlOption(this.webCtrl.ohaConfig.url, this.webCtrl.ohaConfig.content);
                }
            }

            if (loadOk && !controllerOn) {
                Logger.info("FragmentOhaWebCtrl.runBgApiUrl mbIsBgWebViewNeedSupOHAAPI :" + this.webCtrl.needsOhaApi);
                // A loaded configuration with the controller off marks the page as needing the OHA
                // API, and the views are hidden on the main thread.
                this.webCtrl.needsOhaApi = true;
                this.webCtrl.mainHandler.post(new HideBgViewTask(this, keepPage));
            }

            Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp3   ");
            // The controller page is loaded only when the options were read, the config JSON is
            // non-empty and a controller URL exists, which happens only in test mode.
            if (loadOk && (controllerOn || !controllerOn && !keepPage) && this.webCtrl.ohaConfig.json.length() > 0 && controllerUrl.length() > 0) {
                Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp3.1  bIsOadOk :" + loadOk);
                if (controllerOn) {
                    this.webCtrl.setApiWebVisibility(0);
                }

                this.webCtrl.mainHandler.postDelayed(this.webCtrl._timeOutR_ctrl2, 10000L);
                // A new Semaphore(0) is created before the controller load starts, so acquire
                // below waits for a release after this point.
                this.webCtrl.mohaLoadCtrlWebViewSemaphore = new Semaphore(0);

                try {
                    this.webCtrl.mwebView_ctrl.ResetPageFinished();
                    this.webCtrl.uiReady = false;
                    this.webCtrl.mwebView_ctrl.runUrlLoadNetwork(controllerUrl, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (AppConfig.showTips) {
                    	Log.i(AppConfig.defaultName, "ragmentOhaWebCtrl._" + "FragmentOhaWebCtrl.runBgApiUrl cp3.3 Exception" + e.toString());
                    }

                    // When the controller load throws, with the controller off, the page not kept
                    // and caching on, the cached page directory is deleted and the stored option
                    // text for the URL is cleared.
                    if (!controllerOn && !keepPage && this.webCtrl.mbIsSaveCache) {
                        String cachePath = this.webCtrl.context.getFilesDir() + File.separator + "OhaPage_" + this.webCtrl.ohaId;
                        File cacheDir = new File(cachePath);
                        if (cacheDir.exists()) {
                            this.webCtrl.deleteRecursive(cacheDir);
                        }

                        if (AppConfig.showTips) {
                        	Log.i(AppConfig.defaultName, "ragmentOhaWebCtrl._" + "FragmentOhaWebCtrl.runBgApiUrl cp3.2 remove cache:" + cachePath);
                        }

                        SettingStore.setOhaCtrlOption(this.webCtrl.ohaConfig.url, "");
                    }
                }

                // Only with the controller on does the task block on the semaphore and send the
                // ready event.
                if (controllerOn) {
                    try {
                        if (AppConfig.showTips) {
                        	Log.i(AppConfig.defaultName, "ragmentOhaWebCtrl._" + "WebViewController_bg webfinish mohaLoadCtrlWebViewSemaphore.acquire(1);before ");
                        }

                        this.webCtrl.mohaLoadCtrlWebViewSemaphore.acquire(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The wait has ended, so the pending timeout runnable is removed.
                    this.webCtrl.mainHandler.removeCallbacks(this.webCtrl._timeOutR_ctrl2);
                    // No event is sent while no device is plugged in (pluginDevId -1).
                    if (((Home) this.webCtrl.context).homeManager.pluginDevId != -1) {
                        String[] eventArgs;
                        // In verbose mode, models without the "&" prefix send two arguments, and
                        // no third argument is written below.
                        if (AppConfig.verboseLog && !this.webCtrl.modelName.startsWith("&")) {
                            eventArgs = new String[]{"D" + this.webCtrl.pageIndex, "S" + this.webCtrl.modelName};
                        } else {
                            eventArgs = new String[]{"D" + this.webCtrl.pageIndex, "S" + this.webCtrl.modelName, ""};
                        }

                        if (AppConfig.verboseLog) {
                            if (this.webCtrl.modelName.startsWith("&")) {
                                // In verbose mode, an "&" model sends the escaped base URL as the
                                // third argument.
                                eventArgs[2] = "S" + baseUrl.replace("\"", "\\\"");
                            }
                        } else {
                            // Outside verbose mode, the third argument is the options JSON with
                            // quotes escaped.
                            eventArgs[2] = "S" + this.webCtrl.ohaConfig.json.replace("\"", "\\\"");
                        }

                        try {
                            this.webCtrl.runJavaCmd("OHA_DevReady", eventArgs);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Logs the final controller and load state of the second phase.
            Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp4  bIsoha_controller_on=" + controllerOn);
            Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp4  bIsOadOk=" + loadOk);
        }

    }
}
