/*
 * Shows the stored message as a short toast in the owner's context; run must execute on a Looper
 * thread, such as the main thread.
 */
package com.syvimex.OHA.WebCtrl;

import android.widget.Toast;

class ToastTask extends FragmentOhaWebCtrl.BaseWebTask {
    final FragmentOhaWebCtrl owner;

    ToastTask(FragmentOhaWebCtrl ctrl, String message) {
        ctrl.super(message);
        this.owner = ctrl;
    }

    public void run() {
        Toast.makeText(this.owner.context, this.strValue, Toast.LENGTH_SHORT).show();
    }
}
