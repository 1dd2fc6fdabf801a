/*
 * Posted by LoadControllerTask when the options loaded with the controller off; hides bgWebView,
 * but only when mainWebView is non-null.
 */
package com.syvimex.OHA.WebCtrl;

import android.view.View;

class HideWebViewRunnable implements Runnable
{
    final LoadControllerTask parent;

    HideWebViewRunnable(LoadControllerTask parent) {
        this.parent = parent;
    }

    public void run() {
        if (this.parent.webCtrl.mainWebView != null) {
            this.parent.webCtrl.bgWebView.setVisibility(View.INVISIBLE);
        }
    }
}
