/*
 * Applies the stored visibility value to the main web view; a value of -1 or a null view leaves
 * everything unchanged.
 */
package com.syvimex.OHA.WebCtrl;

class MainWebVisibilityTask extends FragmentOhaWebCtrl.BaseWebTask {
    final FragmentOhaWebCtrl owner;

    MainWebVisibilityTask(FragmentOhaWebCtrl ctrl, int visibility) {
        ctrl.super(visibility);
        this.owner = ctrl;
    }

    public void run() {
        if (this.owner.mainWebView != null && this.nValue != -1) {
            this.owner.mainWebView.setVisibility(this.nValue);
        }
    }
}
