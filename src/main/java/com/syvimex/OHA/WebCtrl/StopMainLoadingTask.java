/*
 * Stops loading in the main web view controller for the stored URL, then wakes one thread waiting
 * on the owner's subUiLock.
 */
package com.syvimex.OHA.WebCtrl;

import com.syvimex.OHA.logging.Logger;

class StopMainLoadingTask extends FragmentOhaWebCtrl.BaseWebTask {
    final FragmentOhaWebCtrl owner;

    StopMainLoadingTask(FragmentOhaWebCtrl ctrl, String url) {
        ctrl.super(url);
        this.owner = ctrl;
    }

    public void run() {
        Logger.info("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,onStopLoading cp2");
        // This call returns before the notify, so the woken thread resumes only after the stop.
        this.owner.mwebView_ctrl.onStopLoading(this.strValue);
        // notify needs the subUiLock monitor held, else IllegalMonitorStateException; it wakes one
        // waiter.
        synchronized (this.owner.subUiLock) {
            Logger.info("FragmentOhaWebCtrl.runSubDevUrlLoadLocal subUiSync.notify cp2");
            this.owner.subUiLock.notify();
            Logger.info("FragmentOhaWebCtrl.runSubDevUrlLoadLocal subUiSync.notify cp3");
        }
    }
}
