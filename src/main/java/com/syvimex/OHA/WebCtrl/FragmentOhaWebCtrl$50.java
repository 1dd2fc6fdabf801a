package com.syvimex.OHA.WebCtrl;

import android.util.Log;
import com.syvimex.OHA.logging.Logger;
import com.syvimex.home.AppConfig;

class FragmentOhaWebCtrl$50 extends FragmentOhaWebCtrl.BaseWebTask {
    final FragmentOhaWebCtrl owner;

    FragmentOhaWebCtrl$50(FragmentOhaWebCtrl ctrl, String url, boolean flag) {
        ctrl.super(url, flag);
        this.owner = ctrl;
    }

    public void run() {
        try {
            // loadSync is held across reset, load and wait, so two such loads never overlap.
            synchronized (this.owner.loadSync) {
                if (AppConfig.debug) {
                    Log.i(AppConfig.logTag, "FragmentOhaWebCtrl.runSubDevUrlLoadLocal sub cpxxx load mohaLoadSemaphore.release()");
                }
                try {
                    // Cleared before loading so a previous page's finish is not counted.
                    this.owner.webViewController.ResetPageFinished();
                    this.owner.loadSubDevPage(this.strValue, false, true);
                    synchronized (this.owner.subDevPlugLoadPage) {
                        // Timeout runnable and wait are both 1000 ms; wait releases the monitor so
                        // the notifier can enter.
                        this.owner.handler.postDelayed(this.owner.loadTimeoutRunnable, 1000);
                        Logger.info("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,_WebViewController subDevPlugLoadPage wait begin cp2");
                        this.owner.subDevPlugLoadPage.wait(1000);
                        Logger.info("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,_WebViewController subDevPlugLoadPage wait end cp3");
                        this.owner.handler.removeCallbacks(this.owner.loadCheckRunnable);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure, wakes any thread waiting on subDevPlugLoadPage so it is not left
                    // blocked.
                    synchronized (this.owner.subDevPlugLoadPage) {
                        Logger.error("FragmentOhaWebCtrl.runSubDevUrlLoadLocal subDevPlugLoadPage.notify cp2 Exception" + e.toString());
                        this.owner.subDevPlugLoadPage.notify();
                    }
                }
                // updateSubDevState is only ever called here with false.
                if (!this.boolValue) {
                    this.owner.updateSubDevState(this.boolValue);
                }
            }
            // After the load, pending loaders are stopped and both semaphores released so their
            // waiters continue.
            if (this.owner.loadThread != null && this.owner.loadThread.isAlive()) {
                this.owner.loadThread.interrupt();
            }
            if (this.owner.loadRunnable != null) {
                this.owner.handler.removeCallbacks(this.owner.loadRunnable);
            }
            if (this.owner.ohaLoadSemaphore != null) {
                if (AppConfig.debug) {
                    Log.i(AppConfig.logTag, "FragmentOhaWebCtrl.runSubDevUrlLoadLocal sub load mohaLoadSemaphore.release()");
                }
                this.owner.ohaLoadSemaphore.release();
            }
            if (this.owner.ctrlLoadRunnable != null) {
                this.owner.handler.removeCallbacks(this.owner.ctrlLoadRunnable);
            }
            if (this.owner.ohaLoadCtrlWebViewSemaphore != null) {
                if (AppConfig.debug) {
                    Log.i(AppConfig.logTag, "FragmentOhaWebCtrl.runSubDevUrlLoadLocal sub load mohaLoadCtrlWebViewSemaphore.release()");
                }
                this.owner.ohaLoadCtrlWebViewSemaphore.release();
            }
            // boolValue picks the resolved sub-device URL when true and the main URL when false.
            this.owner.showUrl("", this.boolValue ? this.owner.resolveSubDevUrl(this.owner.subDevSoftUrl) : this.owner.getMainUrl(), false, true);
        } catch (Exception e2) {
            e2.printStackTrace();
            // On failure, wakes the subUiDoneSync waiter, which the normal path does not notify
            // here.
            synchronized (this.owner.subUiDoneSync) {
                Logger.error("FragmentOhaWebCtrl.runSubDevUrlLoadLocal subUiDoneSync.notify cp2 Exception" + e2.toString());
                this.owner.subUiDoneSync.notify();
            }
        }
    }
}
