package com.syvimex.OHA.WebCtrl;

class FragmentOhaWebCtrl$68 extends FragmentOhaWebCtrl.BaseWebTask {
    final FragmentOhaWebCtrl owner;

    FragmentOhaWebCtrl$68(FragmentOhaWebCtrl ctrl, int visibility) {
        ctrl.super(visibility);
        this.owner = ctrl;
    }

    public void run() {
        // -1 leaves the visibility as it is; other values go to setVisibility unchanged.
        if (this.owner.mainWebView != null && this.nValue != -1) {
            this.owner.mainWebView.setVisibility(this.nValue);
        }
    }
}
