package com.syvimex.OHA.WebCtrl;

import com.syvimex.home.Home;

class LoadTestUrlTask extends FragmentOhaWebCtrl.CommandTask
{
    final FragmentOhaWebCtrl webCtrl;

    LoadTestUrlTask(FragmentOhaWebCtrl ctrl, String url) {
        ctrl.super(url);
        this.webCtrl = ctrl;
    }

    public void run() {
        if (FragmentOhaWebCtrl.isTestUrl(this.command)) {
            String testUrl = this.command.replace("oha_test:", "http:").replace("ohas_test:", "https:");
            if (testUrl.indexOf("/default.html") == -1) {
                testUrl = testUrl + "/default.html";
            }

            (new Thread(new ReloadTestPageRunnable(this, testUrl))).start();
            ((Home)this.webCtrl.activity).showTestMode(null);
        } else {
            this.webCtrl.bgWebView.loadUrl(this.command);
        }

    }
}
