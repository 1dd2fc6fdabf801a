/*
 * Shows a full-screen, translucent popup with an optional message over an Activity's content view,
 * and dismisses it, from any thread. All state is static, so there is one overlay per process.
 * show either updates the message of a popup that is already visible or builds a new one, and
 * dismiss closes whichever popup was built last. Work that touches the window runs directly on the
 * main thread and is otherwise posted to the content view's queue.
 */
package com.syvimex.oha_api.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvimex.oha_api.R2;

public class ProgressOverlay {

    // CORE
    private static View rootView = null;
    private static PopupWindow popup = null;

    // EXTRA
    private static TextView messageView = null;

    /**
     * context must be an Activity, because it is cast to one to find the content view and to check
     * isFinishing.
     */
    public static void show(final Context context, String message) {

        // A visible popup is reused: only its message text and visibility change, and a null
        // message hides the text view.
        if (popup != null && popup.isShowing()) {
            if (message != null) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(message);
            } else if (messageView != null) {
                messageView.setVisibility(View.GONE);
            }
            return;
        }

        // CORE
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        rootView = (ViewGroup) ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);

        Display disp = wm.getDefaultDisplay();

        Point size = new Point();
        disp.getSize(size);
        final int width = size.x;
        final int height = size.y;

        View viewProg = LayoutInflater.from(context).inflate(R2.layout.progress_dialog_generic, null);


        // EXTRA
        messageView = (TextView) viewProg.findViewById(R2.id.progTv);

        if (message != null) {
            // Initialise with the same message.
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        } else {
            messageView.setText("");
            messageView.setVisibility(View.GONE);
        }

        popup = new PopupWindow(context);
        popup.setContentView(viewProg);
        popup.setWidth(width);
        popup.setHeight(height);
        // An alpha of 0x40 is 64 out of 255, so the background is roughly a quarter opaque and the
        // content behind shows through.
        popup.getBackground().setAlpha(0x40);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);

        // Without a content view the popup is built but never shown, so isShowing stays false.
        if (rootView == null) {
            return;
        }

        // Off the main thread, the show is posted to rootView and skipped if the Activity is
        // finishing by the time it runs. Until then, isShowing reports false.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                popup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
            }
            catch (Exception ex) {
                Log.e("showProgressing", "showAtLocation", ex);
            }
        }
        else {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    if (rootView != null){
                        if(!((Activity)(context)).isFinishing())
                        popup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                    }
                    else{
                        Log.d("tag", "rootView==null");
                    }
                }
            });
        }

    }

    public static boolean isShowing() {

        if (popup != null)
            return popup.isShowing();
        else
            return false;
    }

    /**
     * Uses the same thread dispatch as show; off the main thread with no rootView, nothing is
     * dismissed.
     */
    public static void dismiss() {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (popup != null && popup.isShowing())
                    popup.dismiss();
            }
            else if (rootView != null) {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (popup != null && popup.isShowing())
                            popup.dismiss();
                    }
                });
            }
        }
        catch (Exception ex) {
            Log.e("dismissProgressing","dismissProgressing", ex);
        }

    }

    //////////////////////////////////////
    // UNUSED STATE
    //////////////////////////////////////
    static String message = "";
    static boolean active = false;
    static byte[] bufferA = null;
    static byte[] bufferB = null;
    static int pendingId = -1;
    static String pendingText = "";
    static int pendingCount = 0;
    static boolean ready = false;
    static int bufferSize = 128;

}
