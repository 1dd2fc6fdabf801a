/*
 * Shows the USB OTG dialogs for a Home activity and runs a manual OTG check. The status and error
 * dialogs return early unless the initial terms are agreed, and when onlyWhenInitAppEnabled is
 * true they also honour the user's opt-out flag. The status and OK dialogs share
 * statusDialogShown, while the error dialog uses errorDialogShowing; each flag stops a second
 * dialog from opening while it is set. showUsbCheckDialog polls the OTG status on a background
 * thread, then posts to the main thread to show either the OK dialog or the error dialog.
 */
package com.syvimex.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dallafen.alpha.R;
import com.syvimex.OHA.utility.DialogHelper;
import com.syvimex.dialog.MessageDialog;
import com.syvimex.dialog.OtgErrorDialog;
import com.syvimex.dialog.SnErrorDialog;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.osc.othe.ohaAliyunOssCtrl;

public class OtgChecker {
    Context context;
    private boolean errorDialogShowing = false;
    OtgErrorDialog errorDialog;
    Handler handler;
    boolean dialogShown = false;
    boolean statusDialogShown = false;
    SnErrorDialog statusDialog = null;

    /**
     * context must be a Home, because several callbacks cast it. The handler posts work to the
     * main thread.
     */
    OtgChecker(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Cancels the most recent error dialog if it is still visible; the status and OK dialogs are
     * left alone.
     */
    public void dismissDialog() {
        if (errorDialog != null && errorDialog.isShowing())
        {
            errorDialog.cancel();
        }
    }

    void showOtgStatus(boolean onlyWhenInitAppEnabled) {
        if(AppPreferences.initialTermsAgreed == false) {
            return;
        }

        if(onlyWhenInitAppEnabled == true
                && AppPreferences.initAppShowOtgErrorDialog == false) return;

        // statusDialogShown is shared with showOkDialog, so an open OK dialog also blocks this
        // one.
        if(statusDialogShown == false) {
            if(statusDialog == null) {
                // The status dialog is created on the first call and reused on later calls.
                statusDialog = new SnErrorDialog(context, true, R.drawable.otg_warning_gray);
            }

            statusDialog.show(new SnErrorDialog.Listener() {
                @Override
                public void onClosed() {
                    statusDialogShown = false;
                }

                @Override
                public void onConfirmed(boolean drawerOpen) {
                    statusDialogShown = false;
                }

                @Override
                public void onOpenLink() {
                    statusDialog.dismissDialog();
                    ((Home)context).showOtgHelp();
                }

                @Override
                public void onCheckChanged(boolean checked) {
                    // Checking the box stores false in initAppShowOtgErrorDialog, which the
                    // onlyWhenInitAppEnabled checks read.
                    AppPreferences.setInitAppShowOtgErrorDialog(!checked);
                }
            }, context.getString(R.string.USB_OTG_SUPPORT_STATUS),
                    context.getString(R.string.otg_Unknown), context.getString(R.string.open_alert_dsa_msg), true);

            // Set after show; onClosed and onConfirmed clear it again.
            statusDialogShown = true;
        }
    }

    /**
     * Both wrappers end in showHostErrorDialog. A null message selects the default host-error
     * text, and true keeps the hint line.
     */
    void showErrorDialog(boolean openOchLink, boolean onlyWhenInitAppEnabled) {
        showErrorDialogWithMessage(openOchLink, onlyWhenInitAppEnabled, null);
    }

    void showErrorDialogWithMessage(boolean openOchLink, boolean onlyWhenInitAppEnabled, String msg) {
        showHostErrorDialog(openOchLink, onlyWhenInitAppEnabled, msg, true);
    }

    void showHostErrorDialog(boolean openOchLink, boolean onlyWhenInitAppEnabled, String msg, boolean showMessage) {

        // The status is reset to -1 before any guard, so it changes even when no dialog is shown.
        AppPreferences.usbOtgStatus = -1;

        if(AppPreferences.initialTermsAgreed == false) {
            return;
        }

        // Here the opt-out is honoured only when onlyWhenInitAppEnabled is true; when false it is
        // bypassed.
        if(onlyWhenInitAppEnabled == true && AppPreferences.initAppShowOtgErrorDialog == false) return;

        String errorMsg = context.getString(R.string.otg_host_error);

        if(msg != null) {
            errorMsg = msg;
        }

        String hintMsg = context.getString(R.string.open_alert_dsa_msg);
        // With showMessage false the hint line is blank.
        if(showMessage == false) hintMsg = "";

        // No error dialog opens while one is already up or while DialogHelper's progress dialog is
        // showing; the request is dropped, not queued.
        if(errorDialogShowing == false && DialogHelper.isProgressShowing() == false) {
            errorDialogShowing = true;

            ((Home)context).updateDevFragmentAsync(false);

            // A new error dialog is built for each showing and kept in errorDialog for
            // dismissDialog and onOpenLink.
            errorDialog =  new OtgErrorDialog(context, true, R.drawable.otg_warning_red);
            errorDialog.show(new OtgErrorDialog.Listener() {
                @Override
                public void onClosed() {
                    errorDialogShowing = false;
                }

                @Override
                public void onConfirmed(boolean drawerOpen) {
                    // Only when drawerOpen is true does confirming ask a follow-up question. Yes
                    // stores false for host OTG support, then shows a toast and sends the device
                    // info on the main thread.
                    if(drawerOpen) {
                        final AlertDialog alert_dialog = new AlertDialog.Builder(context)
                                .setTitle(R.string.UpdateToServerTitle)
                                .setMessage(R.string.UpdateToServerMsg)
                                .setIcon(R.drawable.warning)
                                .setCancelable(true)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        AppPreferences.setUsbOtgHostOk(false);

                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, "Update to the black list!!", Toast.LENGTH_LONG).show();
                                                ohaAliyunOssCtrl.sendDeviceInfo(context, false);
                                            }
                                        });


                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(context, "Job cancel!!", Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                    }
                                })
                                .create();


                        alert_dialog.show();
                    }

                    // Cleared whether or not the follow-up question was shown, so a new error
                    // dialog can open while that question is still up.
                    errorDialogShowing = false;
                }

                @Override
                public void onOpenLink() {
                    // The error dialog is cancelled before Home shows the OTG help.
                    errorDialog.cancel();
                    ((Home)context).showOtgHelp();
                }

                @Override
                public void onCheckChanged(boolean checked) {
                    AppPreferences.setInitAppShowOtgErrorDialog(!checked);
                }
            }, context.getString(R.string.USB_OTG_SUPPORT_STATUS),  errorMsg, hintMsg, openOchLink);
        }
    }

    void showOkDialog() {
        // Shares statusDialogShown with showOtgStatus. Unlike the error path, this refreshes the
        // device fragment with true.
        if(statusDialogShown == false) {
            ((Home) context).updateDevFragmentAsync(true);

            MessageDialog dialog = new MessageDialog(context, false, R.drawable.otg_warning_gray);
            dialog.show(new MessageDialog.Listener() {
                @Override
                public void onClosed() {
                    statusDialogShown = false;
                }

                @Override
                public void onConfirmed(boolean drawerOpen) {
                    statusDialogShown = false;
                }

                @Override
                public void onCheckChanged(boolean checked) {

                }
            }, context.getString(R.string.USB_OTG_SUPPORT_STATUS),  context.getString(R.string.otg_OK), "");
            statusDialogShown = true;
        }
    }

    /**
     * Asks whether to run the OTG check: Yes starts polling on a new thread, and No only shows a
     * toast.
     */
    void showUsbCheckDialog() {
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(R.string.UsbOtgCheckTitle)
            .setMessage(R.string.UsbOtgCheckMessage)
            .setIcon(R.drawable.warning)
            .setCancelable(true)
            .setPositiveButton(R.string.yesMsg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showProgressMessage(context, context.getString(R.string.Checking));

                            boolean end = false;
                            int counter = 0;

                            // Each pass re-enables USB on omassCtrl and stops as soon as
                            // usbOtgStatus is 1.
                            while(end == false) {
                                ((Home)context).homeManager.omassCtrl.setUsbEnabled(true);

                                if(AppPreferences.usbOtgStatus == 1) {
                                    end = true;
                                    break;
                                }

                                ++counter;
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // The status is checked before each 200 ms sleep, and counter
                                // reaches 50 after the 50th sleep, so the wait is about 10 seconds
                                // at most.
                                if(counter == 50) end = true;
                            }

                            DialogHelper.dismissProgress();

                            // The status is read again on the main thread, so a value of 1 set
                            // during the last sleep still leads to the OK dialog. Otherwise the
                            // error path runs with onlyWhenInitAppEnabled false.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(AppPreferences.usbOtgStatus == 1) {
                                        showOkDialog();
                                    }
                                    else {
                                        showErrorDialog(false, false);
                                    }
                                }
                            });
                        }
                    }).start();

                    // This runs right after the thread starts, not after the check ends, so the
                    // flag is already clear when showOkDialog tests it.
                    statusDialogShown = false;
                }
            })

            .setNegativeButton(R.string.no_msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.OtgCheckCancel, Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            })
            .create();

        dialog.show();
    }
}
