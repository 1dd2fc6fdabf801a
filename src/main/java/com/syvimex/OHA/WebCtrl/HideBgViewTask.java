/*
 * Runs on the main handler after RunBgApiUrlTask finds the controller options loaded with the
 * controller off. It hides the API web view when mainWebView exists (4 is View.INVISIBLE), and
 * hides bgMaskImage unless bValue is set.
 */
package com.syvimex.OHA.WebCtrl;

import android.util.Log;
import android.view.View;

import com.syvimex.OHA.logging.Logger;
import com.syvimex.home.AppConfig;

class HideBgViewTask extends FragmentOhaWebCtrl.BaseWebTask
{
    /**
     * Task that posted this one; its webCtrl supplies every view touched here.
     */
    final RunBgApiUrlTask parent;

    HideBgViewTask(RunBgApiUrlTask parent, boolean keep) {
        parent.webCtrl.super(keep);
        this.parent = parent;
    }

    public void run() {
        Logger.info("FragmentOhaWebCtrl.runBgApiUrl cp4.0  ");
        if (AppConfig.showTips) {
            Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "FragmentOhaWebCtrl.runBgApiUrl " + "mwebView_ctrl.setVisibility(View.INVISIBLE); ");
        }

        if (this.parent.webCtrl.mainWebView != null) {
            this.parent.webCtrl.setApiWebVisibility(4);
        }

        if (!this.bValue) {
            this.parent.webCtrl.bgMaskImage.setVisibility(View.INVISIBLE);
        }

    }
}
