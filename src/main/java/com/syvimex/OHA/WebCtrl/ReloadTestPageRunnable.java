package com.syvimex.OHA.WebCtrl;

import com.syvimex.home.Home;

class ReloadTestPageRunnable extends FragmentOhaWebCtrl.BaseWebTask
{
    final LoadTestUrlTask parent;

    ReloadTestPageRunnable(LoadTestUrlTask parent, String url) {
        parent.webCtrl.super(url);
        this.parent = parent;
    }

    /**
     * Runs on its own thread: it loads the test page, waits 3 seconds, then calls resetDeviceReady;
     * a failure in one step is logged and does not stop the next.
     */
    public void run() {
        try {
            this.parent.webCtrl.mwebView_ctrl.ResetPageFinished();
            this.parent.webCtrl.uiReady = false;
            this.parent.webCtrl.mwebView_ctrl.runUrlLoadNetwork(this.strValue);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            ((Home)this.parent.webCtrl.context).homeManager.resetDeviceReady();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
