/*
 * Shows a confirmation dialog with a custom layout and reports the user's choices to a Listener
 * supplied by the caller. show stores the listener and the texts, then showDialog inflates a new
 * view, fills it in, builds and shows an AlertDialog, and attaches the handlers. A short OK tap
 * confirms with false and three long presses confirm with true. The cancel button, a cancel or any
 * dismissal report onClosed through notifyClosed, which lets it fire only once per display.
 */
package com.syvimex.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallafen.alpha.R;
import com.dallafen.alpha.oMassageApp;

public class MessageDialog {

    AlertDialog dialog = null;
    Context context;
    ImageView titleIcon;
    boolean cancelable;
    oMassageApp app;

    private LayoutInflater inflater;
    private TextView messageView, titleView;
    private Button okButton;
    private Button cancelButton;
    private CheckBox checkBox;
    private Listener listener;
    /**
     * Counts long presses on OK during one display. showDialog and a short OK tap reset it to 0.
     */
    private int longClickCount = 0;
    /**
     * Keeps onClosed to at most one call per display. showDialog clears it after showing a new
     * dialog.
     */
    private boolean closedNotified = false;
    private String title = "", message = "";
    private String checkText = "";
    /**
     * -1 means no icon. showDialog then hides the title image with INVISIBLE, which keeps its
     * layout space, and loads no drawable.
     */
    int iconResId = -1;

    /**
     * Each callback is called directly on the stored listener, so show must be given a non-null
     * listener before any button, cancel or dismiss event.
     */
    public interface Listener {
        void onConfirmed(boolean isHardwarefactoryRest);
        void onClosed();
        void onCheckChanged(boolean isChecked);
    }

    /**
     * The application context is cast to oMassageApp, so construction throws ClassCastException if
     * the application is of another class.
     */
    public MessageDialog(Context context, boolean cancelable, int iconId) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.cancelable = cancelable;
        this.app = (oMassageApp) context.getApplicationContext();
        iconResId = iconId;
    }

    @SuppressLint("NewApi")
    public void showDialog() {
        // A new view tree is inflated on every call, so the widget fields always point at the
        // latest dialog's views.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_msg,null);

        messageView = (TextView)dialogView.findViewById(R.id.msg_tv);
        titleView = (TextView) dialogView.findViewById(R.id.tvTitle);
        okButton = (Button)dialogView.findViewById(R.id.btnOk);
        cancelButton = (Button)dialogView.findViewById(R.id.btnCancel);
        checkBox = (CheckBox)dialogView.findViewById(R.id.cb1);
        titleIcon = (ImageView)dialogView.findViewById(R.id.title_iv);

        titleView.setText(title);
        messageView.setText(message);
        // checkText must not be null because equals is called on it. An empty string leaves the
        // check box with the layout's own visibility and text.
        if (!checkText.equals("")) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setText(checkText);
        }
        // A non-cancelable dialog only loses its cancel button here. setCancelable is not called
        // on the dialog.
        if (!cancelable) {
            cancelButton.setVisibility(View.GONE);
        }
        if (iconResId == -1) {
            titleIcon.setVisibility(View.INVISIBLE);
        } else {
            titleIcon.setVisibility(View.VISIBLE);
            titleIcon.setImageDrawable(context.getResources().getDrawable(iconResId));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.dialog);
        builder.setView(dialogView);
        dialog = builder.create();
        // Sets the custom view again with zero spacing on each side of it.
        dialog.setView(dialogView, 0, 0, 0, 0);
        dialog.show();
        longClickCount = 0;
        closedNotified = false;

        // Cancel and dismiss both lead to notifyClosed. A cancel is followed by a dismiss, and the
        // flag keeps onClosed to a single call.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                notifyClosed();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                notifyClosed();
            }
        });

        // Dismissing also reaches the dismiss listener, so one tap gives the caller
        // onConfirmed(false) and onClosed.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                longClickCount = 0;
                dialog.dismiss();
                listener.onConfirmed(false);
            }
        });

        okButton.setLongClickable(true);
        // The third long press confirms with the flag set
        okButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // For example, the first press reads 0 and leaves 1, and the second reads 1 and
                // leaves 2. The third reads 2 and confirms. Later presses read 3 or more and do
                // nothing.
                if (longClickCount == 2) {
                    dialog.dismiss();
                    listener.onConfirmed(true);
                }
                longClickCount++;
                // Returning true consumes the long press, so releasing the button does not also
                // run the short-click handler.
                return true;
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notifyClosed runs both here and through the dismiss listener. Whichever call
                // comes first reports onClosed, and the flag skips the other.
                dialog.dismiss();
                notifyClosed();
            }
        });

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCheckChanged(checkBox.isChecked());
            }
        });
    }

    /**
     * The texts and the listener are stored before showDialog reads them.
     */
    public void show(Listener listener, String title, String message, String checkText) {
        this.listener = listener;

        this.title = title;
        this.message = message;
        this.checkText = checkText;
        showDialog();
    }

    private void notifyClosed() {
        if (!closedNotified) {
            closedNotified = true;
            listener.onClosed();
        }
    }
}
