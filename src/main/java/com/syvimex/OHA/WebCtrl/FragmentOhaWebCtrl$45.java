package com.syvimex.OHA.WebCtrl;

class FragmentOhaWebCtrl$45 extends FragmentOhaWebCtrl.BaseWebTask {
    final FragmentOhaWebCtrl owner;

    FragmentOhaWebCtrl$45(FragmentOhaWebCtrl ctrl, boolean flag) {
        ctrl.super(flag);
        this.owner = ctrl;
    }

    /**
     * Passes only the stored flag to the owner; nothing else is read.
     */
    public void run() {
        this.owner.setMainWebVisible(this.bValue);
    }
}
