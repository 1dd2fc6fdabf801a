/*
 * Callback pair for a progress dialog's cancel action and dismissal.
 */
package com.syvimex.OHA.WebCtrl;

public interface ProgressCallback {

    void onCancel();
    void onDismiss();
}
