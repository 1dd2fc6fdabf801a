/*
 * Loads and reports the controller page for an http page URL that does not contain assetRoot. The
 * page's base URL is used to fetch oha_controller_options.txt through OhaConfig, which decides
 * whether the controller is on; in test mode it also yields the controller URL, which is loaded
 * into mwebView_ctrl. The task then blocks on mohaLoadCtrlWebViewSemaphore, with _timeOutR_ctrl2
 * posted 10 seconds ahead. Once released, it sends OHA_DevReady through runJavaCmd. When the
 * options loaded and the controller is off, it posts HideWebViewRunnable to hide bgWebView.
 */
package com.syvimex.OHA.WebCtrl;

import android.util.Log;

import com.syvimex.home.AppConfig;

import java.util.concurrent.Semaphore;

class LoadControllerTask extends FragmentOhaWebCtrl.BaseWebTask
{
    /**
     * Controller supplying the web views, handler, semaphore and model data used by run().
     */
    final FragmentOhaWebCtrl webCtrl;

    LoadControllerTask(FragmentOhaWebCtrl ctrl, String url) {
        ctrl.super(url);
        this.webCtrl = ctrl;
    }

    public void run() {
        // Only URLs that do not contain assetRoot and do contain "http" are handled; any other URL
        // makes run() do nothing.
        if (this.strValue.indexOf(this.webCtrl.assetRoot) == -1) {
            if (this.strValue.indexOf("http") != -1) {
                String requestUrl = this.strValue;
                String controllerUrl = "";
                boolean loaded = false;
                String baseUrl = this.strValue;
                if (this.strValue.contains("default.html")) {
                    baseUrl = this.strValue.substring(0, this.strValue.lastIndexOf("/"));
                }

                OhaConfig config = new OhaConfig(this.webCtrl.context, baseUrl.substring(baseUrl.indexOf("http")), "oha_controller_options.txt");
                // Default used if the options fail to load before getBoolean runs: on when
                // modelName starts with "&".
                boolean controllerOn = this.webCtrl.modelName.startsWith("&");

                try {
                    config.load();
                    controllerOn = config.getBoolean("oha_controller_on");
                    // The options were read; later failures still count as loaded.
                    loaded = true;
                    if (AppConfig.testMode) {
                        String optionUrl = config.getString("oha_controller_url");
                        controllerUrl = optionUrl;
                        // A non-empty result from defaultPageUrl replaces the URL read from the
                        // options.
                        String pageUrl = OhaConfig.defaultPageUrl(optionUrl, this.webCtrl.modelName, controllerOn);
                        if (pageUrl.length() > 0) {
                            controllerUrl = pageUrl;
                        }
                    }

                    if (AppConfig.showTips) {
                        Log.i(AppConfig.defaultName, "oha_controller_on=" + controllerOn);
                        Log.i(AppConfig.defaultName, "oha_controller_URL=" + controllerUrl);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(AppConfig.defaultName, e.getMessage());
                    // After a failed load in test mode with the controller on and no URL yet, the
                    // requested page URL itself becomes the controller URL.
                    if (AppConfig.testMode && controllerOn && controllerUrl.length() == 0) {
                        controllerUrl = requestUrl;
                    }
                }

                // controllerUrl is assigned only when AppConfig.testMode is on, so the controller
                // page is loaded and reported only in test mode.
                if (controllerUrl.length() > 0) {
                    if (this.webCtrl.apiEnabled && !this.webCtrl.needsOhaApi) {
                        this.webCtrl.setApiWebVisibility(0);
                    }

                    // The timeout runnable is posted before waiting, and is removed after the wait
                    // ends.
                    this.webCtrl.mainHandler.postDelayed(this.webCtrl._timeOutR_ctrl2, 10000L);
                    // A fresh Semaphore(0) has no permits, so acquire below blocks until a release
                    // happens after this point.
                    this.webCtrl.mohaLoadCtrlWebViewSemaphore = new Semaphore(0);

                    try {
                        this.webCtrl.mwebView_ctrl.ResetPageFinished();
                        this.webCtrl.uiReady = false;
                        this.webCtrl.mwebView_ctrl.runUrlLoadNetwork(controllerUrl, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        if (AppConfig.showTips) {
                            Log.i(AppConfig.defaultName, "ragmentOhaWebCtrl._WebViewController_bg webfinish mohaLoadSemaphore.acquire(1);before ");
                        }

                        // Blocks this thread until one permit is released; an interrupt is logged
                        // and the task continues.
                        this.webCtrl.mohaLoadCtrlWebViewSemaphore.acquire(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    this.webCtrl.mainHandler.removeCallbacks(this.webCtrl._timeOutR_ctrl2);
                    String currentUrl = "";
                    // The event has three arguments except in verbose mode when modelName lacks
                    // "&" or currentUrl is null, where it has two.
                    String[] eventArgs;
                    if (AppConfig.verboseLog) {
                        if (this.webCtrl.bgWebView != null) {
                            currentUrl = this.webCtrl.bgWebView.getUrl();
                        }

                        if (this.webCtrl.modelName.startsWith("&") && currentUrl != null) {
                            eventArgs = new String[]{"D" + this.webCtrl.pageIndex, "S" + this.webCtrl.modelName, null};
                        } else {
                            eventArgs = new String[]{"D" + this.webCtrl.pageIndex, "S" + this.webCtrl.modelName};
                        }
                    } else {
                        eventArgs = new String[]{"D" + this.webCtrl.pageIndex, "S" + this.webCtrl.modelName, null};
                    }

                    if (AppConfig.verboseLog) {
                        if (this.webCtrl.modelName.startsWith("&")) {
                            String subUrl = this.webCtrl.getUrlFolder(currentUrl);
                            if (subUrl != null) {
                                eventArgs[2] = "S" + subUrl.replace("\"", "\\\"");
                            }
                        }
                    } else {
                        // Outside verbose mode, the third argument is the options JSON with quotes
                        // escaped, so {"a":1} becomes S{\"a\":1}.
                        eventArgs[2] = "S" + config.json.replace("\"", "\\\"");
                    }

                    try {
                        this.webCtrl.runJavaCmd("OHA_DevReady", eventArgs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Uses the flag set only after the options were read, so a failed options load
                // never hides bgWebView.
                if (loaded && !controllerOn) {
                    this.webCtrl.mainHandler.post(new HideWebViewRunnable(this));
                }

            }
        }
    }
}
