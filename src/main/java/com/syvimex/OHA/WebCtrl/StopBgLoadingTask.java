/*
 * Stops loading in the background web view controller for the stored URL, then wakes one thread
 * waiting on the owner's subUiLock.
 */
package com.syvimex.OHA.WebCtrl;

import com.syvimex.OHA.logging.Logger;

class StopBgLoadingTask extends FragmentOhaWebCtrl.BaseWebTask {
    final FragmentOhaWebCtrl owner;

    StopBgLoadingTask(FragmentOhaWebCtrl ctrl, String url) {
        ctrl.super(url);
        this.owner = ctrl;
    }

    public void run() {
        Logger.info("FragmentOhaWebCtrl.runSubDevUrlLoadLocal _WebViewController_bg.onStopLoading() cp1");
        // This call returns before the notify, so the woken thread resumes only after
        // onStopLoading is done.
        this.owner.bgWebView_ctrl.onStopLoading(this.strValue);
        // notify needs the subUiLock monitor held, else IllegalMonitorStateException; it wakes one
        // waiter.
        synchronized (this.owner.subUiLock) {
            Logger.info("FragmentOhaWebCtrl.runSubDevUrlLoadLocal _WebViewController_bg subUiSync.notify cp4");
            this.owner.subUiLock.notify();
            Logger.info("FragmentOhaWebCtrl.runSubDevUrlLoadLocal _WebViewController_bg subUiSync.notify cp5");
        }
    }
}
