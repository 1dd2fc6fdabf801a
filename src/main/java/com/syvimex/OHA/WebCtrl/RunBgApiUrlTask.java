package com.syvimex.OHA.WebCtrl;

import android.util.Log;

import com.syvimex.OHA.logging.Logger;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.SettingStore;

import java.io.File;
import java.util.concurrent.Semaphore;

/**
 * Loads the command into the background loader from cache or network; for non-local commands with
 * keepPage it then reads the controller options and may load the controller page.
 */
class RunBgApiUrlTask extends FragmentOhaWebCtrl.CommandTask
{
    final FragmentOhaWebCtrl webCtrl;

    RunBgApiUrlTask(FragmentOhaWebCtrl ctrl, String url, boolean keep) {
        ctrl.super(url, keep);
        this.webCtrl = ctrl;
    }

    public void run() {
        boolean keepPage = this.keepPage;

        try {
            this.webCtrl.bgLoader.ResetPageFinished();
            Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp0");
            boolean loaded = false;
            // A command starting with the local prefix is loaded locally and skips the network and
            // cache handling below.
            if (this.command.indexOf(this.webCtrl.localUrlPrefix) == 0) {
                this.webCtrl.needsOhaApi = false;
                loaded = this.webCtrl.bgLoader.runUrlLoadLocal(this.command, false);
            } else {
                Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp0.1" + this.command);
                this.webCtrl.bgUrl = this.command;
                boolean reload;
                // keepPage forces a reload and clears needsOhaApi; otherwise needsOhaApi is
                // cleared only when the URL differs from the loader's current one.
                if (keepPage) {
                    this.webCtrl.needsOhaApi = false;
                    reload = true;
                } else {
                    if (this.command.compareTo(this.webCtrl.bgLoader.CurrentUrl) != 0) {
                        this.webCtrl.needsOhaApi = false;
                    }
                    reload = false;
                }

                loadPage: {
                    // A cached page without keepPage is served locally, and the network load is
                    // skipped.
                    if (SettingStore.getUrlCacheSaveFlag(this.command) && !keepPage) {
                        this.webCtrl.bgLoader.SetIsSaveCache(true);
                        loaded = this.webCtrl.bgLoader.runUrlLoadLocal(this.command, reload);
                        break loadPage;
                    }

                    if (SettingStore.getUrlCacheSaveFlag(this.command)) {
                        if (keepPage) {
                            // Drop the cached copy of the page before loading it again.
                            String pagePath = this.webCtrl.activity.getFilesDir() + File.separator + "OhaPage_" + this.webCtrl.pageId;
                            File pageDir = new File(pagePath);
                            if (pageDir.exists()) {
                                this.webCtrl.removeCookiesForPage(this.webCtrl.pageId);
                                this.webCtrl.deleteFolder(pageDir);
                                Logger.info("FragmentOhaWebCtrl.remove:" + pagePath);
                            }
                        }

                        // Caching stays on for the network load that follows.
                        this.webCtrl.bgLoader.SetIsSaveCache(true);
                    }

                    loaded = this.webCtrl.bgLoader.runUrlLoadNetwork(this.command, false, reload);
                }

                // A failed load while the OHA API is still needed hides the web view.
                if (!loaded && this.webCtrl.needsOhaApi) {
                    this.webCtrl.setWebVisibility(4);
                }

                Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp0.1.1");
            }

            Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp0.2");
            // onBgLoadDone runs only after a successful load, with a pending load and a cached
            // page.
            if (loaded && this.webCtrl.pendingLoad && this.webCtrl.isPageCached(this.webCtrl.activity, this.webCtrl.pageId)) {
                this.webCtrl.onBgLoadDone();
            }
        } catch (Exception e) {
            // A failure above is only logged; the options step below still runs.
            e.printStackTrace();
            Logger.error("FragmentOhaWebCtrl.runBgApiUrl cp0.2 " + "Exception : " + e.toString());
        }

        // The options step runs only for non-local commands with keepPage set.
        if (this.command.indexOf(this.webCtrl.localUrlPrefix) == -1 && keepPage) {
            Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp0.2 " + "pStr:" + this.command);
            String baseUrl = this.command;
            String controllerUrl = "";
            boolean loadOk = false;
            boolean controllerOn = this.webCtrl.lastUrl.startsWith("&");
            int lastSlash = baseUrl.lastIndexOf("/");
            int schemeEnd = baseUrl.lastIndexOf("://");
            if (lastSlash > 0 && lastSlash > schemeEnd + 3) {
                baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf("/"));
            }

            Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp1 strURL = " + baseUrl);
            if (baseUrl.indexOf("http") != -1) {
                // The options are read from the full command URL, not from baseUrl.
                this.webCtrl.bgConfig = new OhaConfig(this.webCtrl.activity, this.command, "oha_controller_options.txt");
                // One 10-second limit applies to connect, socket and pool waits.
                int timeout = 10000;
                this.webCtrl.bgConfig.connectTimeout = timeout;
                this.webCtrl.bgConfig.socketTimeout = timeout;
                this.webCtrl.bgConfig.poolTimeout = timeout;

                try {
                    this.webCtrl.bgConfig.load();
                    Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp2   ");
                    controllerOn = this.webCtrl.bgConfig.getBoolean("oha_controller_on");
                    // The options were read; later failures still count as loaded.
                    loadOk = true;
                    Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp2.1   bIsoha_controller_on=" + controllerOn);
                    Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp2.2   ");
                    if (AppConfig.testMode) {
                        String optionUrl = this.webCtrl.bgConfig.getString("oha_controller_url");
                        controllerUrl = optionUrl;
                        String pageUrl = OhaConfig.defaultPageUrl(optionUrl, this.webCtrl.lastUrl, controllerOn);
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
                    // In test mode a failed read still derives a controller URL from lastUrl.
                    if (AppConfig.testMode && controllerOn && controllerUrl.length() == 0) {
                        controllerUrl = OhaConfig.defaultPageUrl(controllerUrl, this.webCtrl.lastUrl, controllerOn);
                    }
                }

                if (this.webCtrl.bgConfig != null && this.webCtrl.bgConfig.content.length() > 0 && !keepPage && loadOk) {
                    SettingStore.putCache(this.webCtrl.bgConfig.url, this.webCtrl.bgConfig.content);
                }
            }

            // Once the options are read and the controller is off, needsOhaApi is set and hiding
            // is posted to the handler.
            if (loadOk && !controllerOn) {
                Logger.info("FragmentOhaWebCtrl.runBgApiUrl mbIsBgWebViewNeedSupOHAAPI :" + this.webCtrl.needsOhaApi);
                this.webCtrl.needsOhaApi = true;
                this.webCtrl.handler.post(new HideBgViewTask(this, keepPage));
            }

            Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp3   ");
            // The controller page loads only if the options were read, their json is not empty and
            // a controller URL exists.
            if (loadOk && (controllerOn || !controllerOn && !keepPage) && this.webCtrl.bgConfig.json.length() > 0 && controllerUrl.length() > 0) {
                Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp3.1  bIsOadOk :" + loadOk);
                if (controllerOn) {
                    this.webCtrl.setWebVisibility(0);
                }

                // The timeout is posted before the load; it is removed only on the controller-on
                // path below.
                this.webCtrl.handler.postDelayed(this.webCtrl.timeoutRunnable, 10000L);
                this.webCtrl.loadSemaphore = new Semaphore(0);

                try {
                    this.webCtrl.pageLoader.ResetPageFinished();
                    this.webCtrl.pageFinished = false;
                    this.webCtrl.pageLoader.runUrlLoadNetwork(controllerUrl, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (AppConfig.showTips) {
                    	Log.i(AppConfig.defaultName, "ragmentOhaWebCtrl._" + "FragmentOhaWebCtrl.runBgApiUrl cp3.3 Exception" + e.toString());
                    }

                    // A failed controller load with the controller off, no keepPage and cacheFlag
                    // set deletes the page folder and empties the stored cache entry.
                    if (!controllerOn && !keepPage && this.webCtrl.cacheFlag) {
                        String cachePath = this.webCtrl.activity.getFilesDir() + File.separator + "OhaPage_" + this.webCtrl.pageId;
                        File cacheDir = new File(cachePath);
                        if (cacheDir.exists()) {
                            this.webCtrl.deleteFolder(cacheDir);
                        }

                        if (AppConfig.showTips) {
                        	Log.i(AppConfig.defaultName, "ragmentOhaWebCtrl._" + "FragmentOhaWebCtrl.runBgApiUrl cp3.2 remove cache:" + cachePath);
                        }

                        SettingStore.putCache(this.webCtrl.bgConfig.url, "");
                    }
                }

                if (controllerOn) {
                    try {
                        if (AppConfig.showTips) {
                        	Log.i(AppConfig.defaultName, "ragmentOhaWebCtrl._" + "WebViewController_bg webfinish mohaLoadCtrlWebViewSemaphore.acquire(1);before ");
                        }

                        // This blocks this thread until a permit is released; an interrupt is only
                        // logged.
                        this.webCtrl.loadSemaphore.acquire(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    this.webCtrl.handler.removeCallbacks(this.webCtrl.timeoutRunnable);
                    // No event is sent while no device is plugged in (pluginDevId -1).
                    if (((Home) this.webCtrl.activity).homeManager.pluginDevId != -1) {
                        String[] eventArgs;
                        // A third slot is reserved unless verbose logging is on and lastUrl
                        // doesn't start with "&".
                        if (AppConfig.verboseLog && !this.webCtrl.lastUrl.startsWith("&")) {
                            eventArgs = new String[]{"D" + this.webCtrl.pageIndex, "S" + this.webCtrl.lastUrl};
                        } else {
                            eventArgs = new String[]{"D" + this.webCtrl.pageIndex, "S" + this.webCtrl.lastUrl, ""};
                        }

                        if (AppConfig.verboseLog) {
                            if (this.webCtrl.lastUrl.startsWith("&")) {
                                eventArgs[2] = "S" + baseUrl.replace("\"", "\\\"");
                            }
                        } else {
                            // Double quotes in the json are backslash-escaped before sending.
                            eventArgs[2] = "S" + this.webCtrl.bgConfig.json.replace("\"", "\\\"");
                        }

                        try {
                            this.webCtrl.sendEvent("OHA_DevReady", eventArgs);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp4  bIsoha_controller_on=" + controllerOn);
            Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp4  bIsOadOk=" + loadOk);
        }

    }
}
