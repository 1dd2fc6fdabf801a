package com.syvimex.OHA.WebCtrl;

import android.widget.Toast;

class FragmentOhaWebCtrl$69 extends FragmentOhaWebCtrl.BaseWebTask {
    final FragmentOhaWebCtrl owner;

    FragmentOhaWebCtrl$69(FragmentOhaWebCtrl ctrl, String message) {
        ctrl.super(message);
        this.owner = ctrl;
    }

    public void run() {
        // Toast.makeText needs a thread with a Looper, usually the main thread.
        Toast.makeText(this.owner.context, this.strValue, Toast.LENGTH_SHORT).show();
    }
}
