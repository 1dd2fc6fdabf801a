/*
 * Loads a sub-device page locally, waits up to 1 s for a signal, then releases the owner's load
 * gates and starts the background load. waitLock covers the first phase, and subDevPlugLock
 * carries the short wait. subUiLock is notified only when an exception escapes the inner handler.
 * The semaphores and timeout callbacks are cleared after waitLock is released, before the
 * background load is posted.
 */
package com.syvimex.OHA.WebCtrl;

import android.util.Log;
import com.syvimex.OHA.logging.Logger;
import com.syvimex.home.AppConfig;

class SubDevPageLoadTask extends FragmentOhaWebCtrl.BaseWebTask {
    final FragmentOhaWebCtrl owner;

    SubDevPageLoadTask(FragmentOhaWebCtrl ctrl, String url, boolean flag) {
        ctrl.super(url, flag);
        this.owner = ctrl;
    }

    public void run() {
        try {
            // waitLock is held across reset, load and wait, so two such loads never overlap.
            synchronized (this.owner.waitLock) {
                if (AppConfig.debugMode) {
                    Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "FragmentOhaWebCtrl.runSubDevUrlLoadLocal sub cpxxx load mohaLoadSemaphore.release()");
                }
                try {
                    this.owner.mwebView_ctrl.ResetPageFinished();
                    this.owner.runUrlLoadLocal(this.strValue, false, true);
                    synchronized (this.owner.subDevPlugLock) {
                        // The timeout callback is posted for the same 1000 ms as the wait and
                        // removed after it. wait releases subDevPlugLock but keeps waitLock held.
                        this.owner.mainHandler.postDelayed(this.owner._timeOutSubDevPlug, 1000);
                        Logger.info("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,_WebViewController subDevPlugLoadPage wait begin cp2");
                        // Returns on a notify or after 1000 ms, whichever comes first; with no
                        // loop around it, either one ends the wait.
                        this.owner.subDevPlugLock.wait(1000);
                        Logger.info("FragmentOhaWebCtrl.runSubDevUrlLoadLocal,_WebViewController subDevPlugLoadPage wait end cp3");
                        this.owner.mainHandler.removeCallbacks(this.owner._timeOutSubDevPlug);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure, wakes any thread waiting on subDevPlugLock so it is not left
                    // blocked.
                    synchronized (this.owner.subDevPlugLock) {
                        Logger.error("FragmentOhaWebCtrl.runSubDevUrlLoadLocal subDevPlugLoadPage.notify cp2 Exception" + e.toString());
                        this.owner.subDevPlugLock.notify();
                    }
                }
                // The call runs only when bValue is false, so it always passes false.
                if (!this.bValue) {
                    this.owner.setDevReady(this.bValue);
                }
            }
            // Interrupts a background URL thread that is still running; a null or finished thread
            // is left alone.
            if (this.owner.bgUrlThread != null && this.owner.bgUrlThread.isAlive()) {
                this.owner.bgUrlThread.interrupt();
            }
            if (this.owner._timeOutR_bg != null) {
                this.owner.mainHandler.removeCallbacks(this.owner._timeOutR_bg);
            }
            // Each release adds one permit, letting one thread blocked in acquire continue; a null
            // semaphore is skipped.
            if (this.owner.mohaLoadSemaphore != null) {
                if (AppConfig.debugMode) {
                    Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "FragmentOhaWebCtrl.runSubDevUrlLoadLocal sub load mohaLoadSemaphore.release()");
                }
                this.owner.mohaLoadSemaphore.release();
            }
            if (this.owner._timeOutR_ctrl2 != null) {
                this.owner.mainHandler.removeCallbacks(this.owner._timeOutR_ctrl2);
            }
            if (this.owner.mohaLoadCtrlWebViewSemaphore != null) {
                if (AppConfig.debugMode) {
                    Log.i(com.syvimex.oha_api.API.AppConfig.logTag, "FragmentOhaWebCtrl.runSubDevUrlLoadLocal sub load mohaLoadCtrlWebViewSemaphore.release()");
                }
                this.owner.mohaLoadCtrlWebViewSemaphore.release();
            }
            // bValue picks the resolved sub-device URL when true and the main URL when false.
            // Posted to the main thread, where the background view is loaded.
            this.owner.loadUrlAsync("", this.bValue ? this.owner.resolveUrl(this.owner.subDevSoftUrl) : this.owner.resolveBgUrl());
        } catch (Exception e2) {
            e2.printStackTrace();
            // An exception that escapes the inner handler skips the remaining steps, including the
            // background load, and wakes one subUiLock waiter instead.
            synchronized (this.owner.subUiLock) {
                Logger.error("FragmentOhaWebCtrl.runSubDevUrlLoadLocal subUiDoneSync.notify cp2 Exception" + e2.toString());
                this.owner.subUiLock.notify();
            }
        }
    }
}
