/*
 * Runs a stored command with its arguments through the background web view controller's
 * runJavaCmd, doing nothing while that controller is null; any exception is printed and swallowed.
 */
package com.syvimex.OHA.WebCtrl;

class BgJavaCmdTask extends FragmentOhaWebCtrl.CommandTask {
    final FragmentOhaWebCtrl owner;

    BgJavaCmdTask(FragmentOhaWebCtrl ctrl, String str, String[] strArr) {
        ctrl.super(str, strArr);
        this.owner = ctrl;
    }

    public void run() {
        try {
            if (this.owner.bgWebView_ctrl != null) {
                this.owner.bgWebView_ctrl.runJavaCmd(this.command, this.args);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
