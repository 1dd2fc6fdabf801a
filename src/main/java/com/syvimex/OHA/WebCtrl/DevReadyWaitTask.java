/*
 * Waits for the owner's page UI, pauses, then sends OHA_DevReady for the focused page through
 * runJavaCmd. Once past the readiness check, the finally block wakes one thread waiting on
 * subUiLock and sets devReadySent and bgDevReady even when the command throws. The early return
 * skips that block entirely.
 */
package com.syvimex.OHA.WebCtrl;

import com.syvimex.OHA.logging.Logger;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;

class DevReadyWaitTask extends FragmentOhaWebCtrl.BaseWebTask {
    final FragmentOhaWebCtrl owner;

    DevReadyWaitTask(FragmentOhaWebCtrl ctrl, boolean flag) {
        ctrl.super(flag);
        this.owner = ctrl;
    }

    public void run() {
        String subDevUserId;
        String[] args;
        // Waits up to 20 s for the page UI; a focusing call gives up while it is still not ready.
        for (int n = 0; n < 200 && !this.owner.uiReady; n++) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (this.bValue && !this.owner.uiReady) {
            return;
        }
        try {
            // A fixed 800 ms pause follows the wait, so the earliest send comes about 0.8 s after
            // start and the latest about 20.8 s.
            Thread.sleep(800);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The array has two slots only when sub-device support is on and the model name lacks the
        // leading &; every other case fills a third slot below.
        if (AppConfig.subDevSupport && !this.owner.modelName.startsWith("&")) {
            args = new String[2];
        } else {
            args = new String[3];
        }
        args[0] = "D" + ((Home) this.owner.context).homeManager.focusedPageId;
        // A set sub-device model name replaces the main model name in the second argument.
        if (this.owner.subDevModelName != null) {
            args[1] = "S" + this.owner.subDevModelName;
        } else {
            args[1] = "S" + this.owner.modelName;
        }
        if (!AppConfig.subDevSupport) {
            args[2] = "S" + this.owner.sessionKey.replace("\"", "\\\"");
        } else if (this.owner.modelName.startsWith("&")) {
            // For & models the third argument is the folder of the sub-device URL, falling back to
            // softUrl's folder when that URL is null.
            if (this.owner.subDevSoftUrl != null) {
                subDevUserId = this.owner.getUrlFolder(this.owner.subDevSoftUrl);
            } else {
                subDevUserId = this.owner.getUrlFolder(this.owner.softUrl);
            }
            args[2] = "S" + subDevUserId.replace("\"", "\\\"");
        }
        try {
            this.owner.runJavaCmd("OHA_DevReady", args);
        } catch (Exception e3) {
            e3.printStackTrace();
        } finally {
            synchronized (this.owner.subUiLock) {
                Logger.info("FragmentOhaWebCtrl subUiDoneSync.notify cp0");
                this.owner.subUiLock.notify();
            }
            this.owner.devReadySent = true;
            this.owner.bgDevReady = true;
        }
    }
}
