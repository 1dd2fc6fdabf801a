/*
 * Sends OHA_DevOff for the focused page through the owner's runJavaCmd. It uses three arguments:
 * the page id with a D prefix, and the model name and a third value with S prefixes. Failures are
 * only printed.
 */
package com.syvimex.OHA.WebCtrl;

import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;

class DevOffTask extends FragmentOhaWebCtrl.BaseWebTask {
    final FragmentOhaWebCtrl owner;

    DevOffTask(FragmentOhaWebCtrl ctrl, String url) {
        ctrl.super(url);
        this.owner = ctrl;
    }

    public void run() {
        String[] scriptArgs = new String[3];
        scriptArgs[0] = "D" + ((Home) this.owner.context).homeManager.focusedPageId;
        scriptArgs[1] = "S" + this.owner.modelName;
        scriptArgs[2] = "S" + this.strValue;
        // Without sub-device support, the third argument becomes the session key with each double
        // quote escaped, so a"b is sent as a\"b. For & models it becomes the escaped folder of
        // lastSubDevUrl.
        if (!AppConfig.subDevSupport) {
            scriptArgs[2] = "S" + this.owner.sessionKey.replace("\"", "\\\"");
        } else if (this.owner.modelName.startsWith("&")) {
            String subDevUrl = this.owner.lastSubDevUrl;
            scriptArgs[2] = "S" + this.owner.getUrlFolder(subDevUrl).replace("\"", "\\\"");
        }
        try {
            this.owner.runJavaCmd("OHA_DevOff", scriptArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
