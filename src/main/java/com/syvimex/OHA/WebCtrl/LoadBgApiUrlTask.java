/*
 * Prepares the background web view's cache and starts a background API load of the stored URL,
 * then may post a bundled local home page over it. Nothing happens while the main controller is
 * null. A set sub-device URL stops the task after the cache setup, with only a log. The local-home
 * step is posted to mainHandler, so its view changes run on that handler's thread.
 */
package com.syvimex.OHA.WebCtrl;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import com.syvimex.OHA.utility.DialogHelper;
import com.syvimex.home.AppConfig;

class LoadBgApiUrlTask extends FragmentOhaWebCtrl.BaseWebTask {
    final FragmentOhaWebCtrl owner;

    LoadBgApiUrlTask(FragmentOhaWebCtrl ctrl, boolean flag, String url) {
        ctrl.super(flag, url);
        this.owner = ctrl;
    }

    public void run() {
        if (AppConfig.debugMode) {
            Log.i("TENS", "FragmentOhaWebCtrl.runJavaCmd:bgWebView.loadUrl(" + this.strValue + ")");
        }
        if (this.owner.mwebView_ctrl != null) {
            // bValue1 true selects LOAD_DEFAULT; false selects LOAD_CACHE_ELSE_NETWORK, which
            // serves cached resources even when they have expired.
            if (this.owner.bgWebView != null && this.bValue1) {
                this.owner.bgWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            } else if (this.owner.bgWebView != null) {
                this.owner.bgWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
            // A fresh object on each run, so a token taken before this point is no longer
            // identical to loadToken.
            this.owner.loadToken = new Object();
            if (this.owner.bgWebView != null) {
                // false clears only the in-memory cache and keeps disk files.
                this.owner.bgWebView.clearCache(false);
                if (this.owner.subDevSoftUrl != null) {
                    if (AppConfig.debugMode) {
                        Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "fragmentOhaWebCtrl.runBgApiUrl return mstrSubDevSoftUrl!=null");
                    }
                } else {
                    this.owner.runBgApiUrl("", this.strValue, false, false);
                    if (AppConfig.checkLocalHome) {
                        try {
                            // No local page is shown when the background mask is enabled and a
                            // screenshot already exists for ohaId.
                            if (this.owner.bgMaskEnabled && this.owner.hasBgScreenShot(this.owner.context, this.owner.ohaId)) {
                                return;
                            }
                            if (!DialogHelper.assetExists(this.owner.context, AppConfig.localHomeUrl.replace("file:///android_asset/", ""))) {
                                return;
                            }
                            Handler handler = this.owner.mainHandler;
                            // Shows the bundled local home page instead of the web view
                            Runnable showLocalHome = new Runnable() {
                                public void run() {
                                    // true also removes disk files, and LOAD_NO_CACHE makes the
                                    // local page load without cached copies.
                                    owner.tempWebView.clearCache(true);
                                    owner.tempWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                                    String mcurUrl = owner.tempWebView.getUrl();
                                    // The load and the visibility swap happen only when the temp
                                    // view is not already on the local home URL, so a repeated
                                    // post does not reload it.
                                    if (mcurUrl == null || !mcurUrl.equals(AppConfig.localHomeUrl)) {
                                        owner.tempWebView.setVisibility(View.VISIBLE);
                                        owner.tempWebView.loadUrl(AppConfig.localHomeUrl);
                                        owner.bgWebView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            };
                            handler.post(showLocalHome);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
