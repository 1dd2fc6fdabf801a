package com.syvimex.OHA.WebCtrl;

class FragmentOhaWebCtrl$44 extends FragmentOhaWebCtrl.BaseWebTask {
    final FragmentOhaWebCtrl owner;

    FragmentOhaWebCtrl$44(FragmentOhaWebCtrl ctrl, boolean flag) {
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
