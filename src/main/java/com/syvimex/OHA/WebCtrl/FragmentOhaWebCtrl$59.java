package com.syvimex.OHA.WebCtrl;

import com.syvimex.home.AppConfig;

class FragmentOhaWebCtrl$59 extends FragmentOhaWebCtrl.BaseWebTask {
    final FragmentOhaWebCtrl owner;

    FragmentOhaWebCtrl$59(FragmentOhaWebCtrl ctrl, String url) {
        ctrl.super(url);
        this.owner = ctrl;
    }

    public void run() {
        String[] scriptArgs = new String[3];
        scriptArgs[0] = "D" + this.owner.devNo;
        scriptArgs[1] = "S" + this.owner.devId;
        // strValue is the default third argument; it is overwritten when subDevSupport is off or
        // devId starts with "&".
        scriptArgs[2] = "S" + this.strValue;
        if (!AppConfig.subDevSupport) {
            scriptArgs[2] = "S" + this.owner.devInfo.userId.replace("\"", "\\\"");
        } else if (this.owner.devId.startsWith("&")) {
            // The user id comes from lastSubDevUrl, not from strValue.
            String subDevUrl = this.owner.lastSubDevUrl;
            scriptArgs[2] = "S" + this.owner.getSubDevUserId(subDevUrl).replace("\"", "\\\"");
        }
        try {
            this.owner.runScript("OHA_DevOff", scriptArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
