/*
 * Shows a dialog with a custom layout, an optional open-link button and a check box preset from a
 * stored preference, and reports choices to a Listener. show stores the texts and the listener,
 * and calls display only when the Home activity is not finishing; any exception from display is
 * printed and swallowed. display inflates a new view, fills it in, shows an AlertDialog and
 * attaches handlers. OK taps, three long presses on OK, the cancel button, cancel, dismiss and the
 * link button each map to one callback. notifyClosed lets onClosed fire only once per display.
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
import com.syvimex.home.Home;
import com.syvimex.oha_api.bluetooth.AppPreferences;

public class OtgErrorDialog {

    AlertDialog dialog = null;
    Context context;
    ImageView iconView;
    boolean cancelable;
    oMassageApp app;

    private LayoutInflater inflater;
    private TextView messageView, titleView;
    private Button okButton;
    private Button openLinkButton;
    private Button cancelButton;
    private CheckBox checkBox;
    private Listener listener;
    /**
     * Counts long presses on OK during one display. display and a short OK tap reset it to 0.
     */
    private int clickCount = 0;
    private boolean closedNotified = false;
    private String title = "", message = "";
    private String checkText = "";
    int iconResId = -1;
    /**
     * Decides whether display shows the link button (VISIBLE) or removes it from the layout
     * (GONE).
     */
    boolean showOpenLink = true;
    /**
     * Holds the builder from the latest display call. Each call replaces it.
     */
    AlertDialog.Builder builder;


    public interface Listener {
        void onConfirmed(boolean isHardwarefactoryRest);
        void onClosed();
        void onCheckChanged(boolean isChecked);
        /**
         * Called when the link button is tapped. The dialog stays open.
         */
        void onOpenLink();
    }

    /**
     * The application context must be an oMassageApp, or the cast throws ClassCastException.
     */
    public OtgErrorDialog(Context context, boolean cancelable, int iconId) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.cancelable = cancelable;
        this.app = (oMassageApp) context.getApplicationContext();

        iconResId = iconId;
    }

    /**
     * The context must be a Home activity for this cast. Because exceptions are printed and
     * dropped, the caller gets no sign when the dialog fails to appear.
     */
    public void show(Listener listener, String title, String message, String checkText, boolean showOpenLink) {
        this.listener = listener;

        this.title = title;
        this.message = message;
        this.checkText = checkText;
        this.showOpenLink = showOpenLink;
        if (!((Home) context).isFinishing()) {
            try {
                display();
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns false before the first display and when a dialog was never created.
     */
    public boolean isShowing() {
        return (dialog != null) ? dialog.isShowing() : false;
    }

    @SuppressLint("NewApi")
    public void display() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_msg_otg_error,null);

        messageView = (TextView)dialogView.findViewById(R.id.msg_tv);
        titleView = (TextView) dialogView.findViewById(R.id.tvTitle);
        okButton = (Button)dialogView.findViewById(R.id.btnOk);
        cancelButton = (Button)dialogView.findViewById(R.id.btnCancel);
        openLinkButton = (Button)dialogView.findViewById(R.id.btnOpenLink);
        checkBox = (CheckBox)dialogView.findViewById(R.id.cb1);
        iconView = (ImageView)dialogView.findViewById(R.id.title_iv);

        titleView.setText(title);
        messageView.setText(message);
        if (showOpenLink) {
            openLinkButton.setVisibility(View.VISIBLE);
        } else {
            openLinkButton.setVisibility(View.GONE);
        }
        // checkText must not be null because equals is called on it. The check box is preset to
        // the inverse of the preference, so a true flag leaves it unchecked and a false flag
        // checks it.
        if (!checkText.equals("")) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setText(checkText);
            checkBox.setChecked(!AppPreferences.initAppShowOtgErrorDialog);
        }
        if (!cancelable) {
            cancelButton.setVisibility(View.GONE);
        }
        if (iconResId == -1) {
            iconView.setVisibility(View.INVISIBLE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(context.getResources().getDrawable(iconResId));
        }

        builder = new AlertDialog.Builder(context,R.style.dialog);
        builder.setView(dialogView);
        dialog = builder.create();
        // Sets the custom view again with zero spacing on each side of it.
        dialog.setView(dialogView, 0, 0, 0, 0);
        dialog.show();
        // Reset after show so that a reused instance starts each display with no long presses
        // counted and onClosed not yet reported.
        clickCount = 0;
        closedNotified = false;

        // Cancel and dismiss both lead to notifyClosed, and the flag lets only the first call
        // report onClosed.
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
                clickCount = 0;
                dialog.dismiss();
                listener.onConfirmed(false);
            }
        });

        okButton.setLongClickable(true);
        // The third long press confirms with the flag set
        okButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // For example, presses one and two read 0 and 1, and the third reads 2 and
                // confirms. Later presses read 3 or more and do nothing.
                if (clickCount == 2) {
                    dialog.dismiss();
                    listener.onConfirmed(true);
                }
                clickCount++;
                // Consuming the long press keeps the short-click handler from also running on
                // release.
                return true;
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notifyClosed runs both here and through the dismiss listener, and the flag skips
                // whichever call comes second.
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

        openLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOpenLink();
            }
        });
    }

    /**
     * Requires that display has already created a dialog, or this throws NullPointerException.
     * Cancelling goes through the cancel listener to notifyClosed.
     */
    public void cancel() {
        this.dialog.cancel();
    }

    /**
     * Reports onClosed once, then ignores further calls until display clears the flag.
     */
    private void notifyClosed() {
        if (!closedNotified) {
            closedNotified = true;
            listener.onClosed();
        }
    }

}
