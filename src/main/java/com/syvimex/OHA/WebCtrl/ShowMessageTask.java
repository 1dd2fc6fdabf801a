/*
 * Task that sets the dialog's message text, or clears and hides the text view when the message is
 * null.
 */
package com.syvimex.OHA.WebCtrl;

import android.view.View;

class ShowMessageTask extends ProgressDialog2.MessageTask {

    final ProgressDialog2 dialog;

    ShowMessageTask(ProgressDialog2 dialog, String message) {
        // A qualified superclass constructor call; it is required because MessageTask is an inner
        // class bound to a ProgressDialog2 instance.
        dialog.super(message);
        this.dialog = dialog;
    }
    
    @Override
    public void run() {

       if (message == null) {
           dialog.messageView.setText("");
           dialog.messageView.setVisibility(View.GONE);
       } else {
           dialog.messageView.setText(message);
           dialog.messageView.setVisibility(View.VISIBLE);
       }
    }
}
