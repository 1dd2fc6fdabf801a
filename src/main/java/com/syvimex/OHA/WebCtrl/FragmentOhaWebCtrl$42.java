package com.syvimex.OHA.WebCtrl;

import android.os.Handler;
import android.util.Log;
import com.syvimex.OHA.utility.DialogHelper;
import com.syvimex.home.AppConfig;

class FragmentOhaWebCtrl$42 extends FragmentOhaWebCtrl.BaseWebTask {
    final FragmentOhaWebCtrl owner;

    FragmentOhaWebCtrl$42(FragmentOhaWebCtrl ctrl, boolean flag, String url) {
        ctrl.super(flag, url);
        this.owner = ctrl;
    }

    public void run() {
        if (AppConfig.debug) {
            Log.i("TENS", "FragmentOhaWebCtrl.runJavaCmd:bgWebView.loadUrl(" + this.strValue + ")");
        }
        if (this.owner.webViewController != null) {
            if (this.useDefaultCache) {
                // -1 is WebSettings.LOAD_DEFAULT; the else branch uses 1, LOAD_CACHE_ELSE_NETWORK.
                this.owner.webView.getSettings().setCacheMode(-1);
            } else {
                this.owner.webView.getSettings().setCacheMode(1);
            }
            this.owner.loadToken = new Object();
            if (this.owner.webView != null) {
                this.owner.webView.clearCache(false);
                // While a sub-device URL is set, only a log line is written and nothing is loaded.
                if (this.owner.subDevSoftUrl != null) {
                    if (AppConfig.debug) {
                        Log.i(AppConfig.logTag, "fragmentOhaWebCtrl.runBgApiUrl return mstrSubDevSoftUrl!=null");
                    }
                } else {
                    this.owner.showUrl("", this.strValue, false, false);
                    if (AppConfig.checkLocalHome) {
                        try {
                            // With offlineCheck on, a true result from this check keeps the local
                            // home page hidden.
                            if (this.owner.offlineCheck && FragmentOhaWebCtrl.access$3500(this.owner, this.owner.context, this.owner.deviceInfo)) {
                                return;
                            }
                            // Strips the asset prefix to get the path inside assets; a missing
                            // file leaves the web view showing.
                            if (!DialogHelper.assetExists(this.owner.context, AppConfig.localHomeUrl.replace("file:///android_asset/", ""))) {
                                // Sets the cache mode, loads strValue into the main view, then may
                                // swap in the bundled local home page.
                                return;
                            }
                            // View changes are posted to the owner's handler and not done on the
                            // calling thread.
                            Handler handler = this.owner.handler;
                            // Shows the bundled local home page instead of the web view
                            Runnable showLocalHome = new Runnable() {
                                public void run() {
                                    owner.offlineWebView.clearCache(true);
                                    owner.offlineWebView.getSettings().setCacheMode(2);
                                    String mcurUrl = owner.offlineWebView.getUrl();
                                    // A null URL means nothing is loaded yet; an equal URL skips
                                    // the reload.
                                    if (mcurUrl == null || !mcurUrl.equals(AppConfig.localHomeUrl)) {
                                        owner.offlineWebView.setVisibility(0);
                                        owner.offlineWebView.loadUrl(AppConfig.localHomeUrl);
                                        owner.webView.setVisibility(4);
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
