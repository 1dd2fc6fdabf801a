/*
 * Calls the owner's setMainWebVisible with the flag given at construction, deferring it until the
 * task runs.
 */
package com.syvimex.OHA.WebCtrl;

class MainWebVisibleTask extends FragmentOhaWebCtrl.BaseWebTask {
    final FragmentOhaWebCtrl owner;

    MainWebVisibleTask(FragmentOhaWebCtrl ctrl, boolean flag) {
        ctrl.super(flag);
        this.owner = ctrl;
    }

    public void run() {
        this.owner.setMainWebVisible(this.bValue);
    }
}
