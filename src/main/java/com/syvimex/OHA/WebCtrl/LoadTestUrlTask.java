package com.syvimex.OHA.WebCtrl;

import com.syvimex.home.Home;

class LoadTestUrlTask extends FragmentOhaWebCtrl.BaseWebTask
{
    /**
     * Controller used for the URL check, the page reload and the fallback load.
     */
    final FragmentOhaWebCtrl webCtrl;

    LoadTestUrlTask(FragmentOhaWebCtrl ctrl, String url) {
        ctrl.super(url);
        this.webCtrl = ctrl;
    }

    public void run() {
        if (FragmentOhaWebCtrl.isTestUrl(this.strValue)) {
            String testUrl = this.strValue.replace("oha_test:", "http:").replace("ohas_test:", "https:");
            // The append happens only when "/default.html" appears nowhere in the URL.
            if (testUrl.indexOf("/default.html") == -1) {
                testUrl = testUrl + "/default.html";
            }

            (new Thread(new ReloadTestPageRunnable(this, testUrl))).start();
            ((Home)this.webCtrl.context).showTestMode(null);
        } else {
            this.webCtrl.runBgUrl("", this.strValue, false);
        }

    }
}
