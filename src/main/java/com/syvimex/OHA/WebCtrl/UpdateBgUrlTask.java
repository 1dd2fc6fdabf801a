package com.syvimex.OHA.WebCtrl;

import android.widget.Toast;

import com.syvimex.home.AppConfig;

class UpdateBgUrlTask extends FragmentOhaWebCtrl.CommandTask
{
    final FragmentOhaWebCtrl webCtrl;

    UpdateBgUrlTask(FragmentOhaWebCtrl ctrl, String url) {
        ctrl.super(url);
        this.webCtrl = ctrl;
    }

    public void run() {
        // Loads the stored URL with an empty first argument; the toast appears only when tips are
        // on.
        this.webCtrl.loadPageFor("", this.command, false);
        if (AppConfig.showTips) {
            Toast.makeText(this.webCtrl.activity, "updateBgUrl" + this.command, Toast.LENGTH_SHORT).show();
        }

    }
}
