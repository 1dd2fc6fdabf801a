package com.syvimex.OHA.WebCtrl;

import android.util.Log;

import com.syvimex.home.AppConfig;

/**
 * Forwards the page id given at construction to the page listener's onPageLoad, which loads that
 * page's UI again; the log line appears only when tips are on.
 */
class UpdateUiTask extends FragmentOhaWebCtrl.BaseWebTask
{
    final FragmentOhaWebCtrl webCtrl;

    UpdateUiTask(FragmentOhaWebCtrl ctrl, int messageId) {
        ctrl.super(messageId);
        this.webCtrl = ctrl;
    }

    public void run() {
        if (AppConfig.showTips) {
            Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "FragmentOhaWebCtrl.onWebClick " + "oha://updateUi 2," + this.webCtrl.ohaId);
        }

        this.webCtrl.pageListener.onPageLoad(this.nValue);
    }
}
