package com.syvimex.OHA.WebCtrl;

import android.widget.Toast;

import com.syvimex.home.AppConfig;

class UpdateBgUrlTask extends FragmentOhaWebCtrl.BaseWebTask
{
    final FragmentOhaWebCtrl webCtrl;

    UpdateBgUrlTask(FragmentOhaWebCtrl ctrl, String url) {
        ctrl.super(url);
        this.webCtrl = ctrl;
    }

    public void run() {
        // Reloads the page from the resolved URL with an empty first argument; the toast appears
        // only when tips are on.
        this.webCtrl.bForceRefresh = true;
        this.webCtrl.resetFlag = true;
        this.webCtrl.currentUrl = "";
        this.webCtrl.runBgUrl("", this.webCtrl.resolveUrl(this.strValue), false);
        if (AppConfig.showTips) {
            Toast.makeText(this.webCtrl.context, "updateBgUrl" + this.strValue, Toast.LENGTH_SHORT).show();
        }

    }
}
