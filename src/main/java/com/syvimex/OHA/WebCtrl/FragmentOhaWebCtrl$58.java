package com.syvimex.OHA.WebCtrl;

import com.syvimex.OHA.logging.Logger;
import com.syvimex.home.AppConfig;

class FragmentOhaWebCtrl$58 extends FragmentOhaWebCtrl.BaseWebTask {
    final FragmentOhaWebCtrl owner;

    FragmentOhaWebCtrl$58(FragmentOhaWebCtrl ctrl, boolean flag) {
        ctrl.super(flag);
        this.owner = ctrl;
    }

    public void run() {
        String subDevUserId;
        String[] args;
        try {
            // Pauses 800 ms first; an interrupt is only printed and the task goes on.
            Thread.sleep(800);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Length 2 only where no branch below fills args[2]; otherwise all three slots are set.
        if (AppConfig.subDevSupport && !this.owner.devId.startsWith("&")) {
            args = new String[2];
        } else {
            args = new String[3];
        }
        args[0] = "D" + this.owner.devNo;
        if (this.owner.subDevId != null) {
            args[1] = "S" + this.owner.subDevId;
        } else {
            args[1] = "S" + this.owner.devId;
        }
        if (!AppConfig.subDevSupport) {
            // Double quotes in the user id are escaped with a backslash.
            args[2] = "S" + this.owner.devInfo.userId.replace("\"", "\\\"");
        } else if (this.owner.devId.startsWith("&")) {
            if (this.owner.subDevSoftUrl != null) {
                subDevUserId = this.owner.getSubDevUserId(this.owner.subDevSoftUrl);
            } else {
                subDevUserId = this.owner.getSubDevUserId(this.owner.softUrl);
            }
            args[2] = "S" + subDevUserId.replace("\"", "\\\"");
        }
        try {
            this.owner.runScript("OHA_DevReady", args);
        } catch (Exception e3) {
            e3.printStackTrace();
        } finally {
            synchronized (this.owner.subUiDoneSync) {
                Logger.info("FragmentOhaWebCtrl subUiDoneSync.notify cp0");
                this.owner.subUiDoneSync.notify();
            }
            this.owner.devReadySent = true;
        }
    }
}
