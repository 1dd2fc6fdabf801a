/*
 * Reads an alpha value from the part after the first underscore of the stored string and applies
 * it through the owner's setAlpha, printing any failure.
 */
package com.syvimex.OHA.WebCtrl;

import android.util.Log;
import com.syvimex.home.AppConfig;

class SetAlphaTask extends FragmentOhaWebCtrl.BaseWebTask {
    final FragmentOhaWebCtrl owner;

    SetAlphaTask(FragmentOhaWebCtrl ctrl, String url) {
        ctrl.super(url);
        this.owner = ctrl;
    }

    public void run() {
        // For "a_0.5" the parts are a and 0.5, giving alpha 0.5. With no underscore there is one
        // part, and the task returns.
        String[] strInfoArray = this.strValue.split("_");
        if (strInfoArray.length < 2) {
            return;
        }
        // A non-numeric part is ignored.
        float alpha;
        try {
            alpha = Float.parseFloat(strInfoArray[1]);
        } catch (NumberFormatException e) {
            return;
        }
        if (AppConfig.debugMode) {
            Log.i("TENS", "strUrlClickInfo SetAlpha(" + strInfoArray[1] + ")");
        }
        try {
            this.owner.setAlpha(alpha);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
