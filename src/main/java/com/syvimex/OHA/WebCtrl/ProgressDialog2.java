/*
 * Shows a full-screen popup over an Activity's content view, with a spinning image, an optional
 * message and an optional cancel button. init builds the popup once. showFor starts the spin and
 * shows the popup, and hide stops the spin and dismisses it; each runs directly on the main thread
 * or posts itself there. setMessage always posts a ShowMessageTask. Cancel clicks and dismissals
 * are forwarded to the current ProgressCallback, which defaults to no-ops.
 */
package com.syvimex.OHA.WebCtrl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dallafen.alpha.R;

public class ProgressDialog2 {

    private Context context = null;
    private View decorView = null;
    private ViewGroup parentView;
    private PopupWindow popup = null;
    private Button cancelButton = null;
    private ImageView spinner = null;
    private AnimationSet animationSet = null;
    private RotateAnimation rotateAnimation = null;
    private Handler handler = null;
    TextView messageView;
    /**
     * No-op default, so clicks and dismissals before setCallback do nothing.
     */
    private ProgressCallback callback = new ProgressCallback() {
        @Override
        public void onCancel() {}
        @Override
        public void onDismiss() {}
    };

    /**
     * Inner (non-static) class, so a subclass outside ProgressDialog2 must pass a dialog instance
     * to its constructor.
     */
    abstract class MessageTask implements Runnable {
        protected String message = null;

        public MessageTask(String message) {
            this.message = message;
        }
    }

    public ProgressDialog2(Context context) {
        this.context = context;
        init();
    }

    private void init () {

        handler = new Handler(Looper.getMainLooper());

        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The context must be an Activity, or this cast throws.
        decorView = ((Activity) context).getWindow().getDecorView();
        parentView = (ViewGroup) decorView.findViewById(android.R.id.content);

        Point displaySize = new Point();
        manager.getDefaultDisplay().getSize(displaySize);

        // The popup is sized to the whole display so that it covers the screen.
        int screenWidth = displaySize.x;
        int screenHeight = displaySize.y;

        View content = LayoutInflater.from(context).inflate(R.layout.oha_progress_bar_new, null);

        animationSet = new AnimationSet(true);
        // One full turn around the image's centre (half its width and height), repeated forever at
        // a constant rate.
        rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setFillAfter(false);
        rotateAnimation.setInterpolator(context,
                android.R.anim.linear_interpolator);
        animationSet.addAnimation(rotateAnimation);
        spinner = (ImageView) content.findViewById(R.id.ohaTagIv);

        messageView = (TextView) content.findViewById(R.id.progTv);
        // The message view stays hidden until setMessage gives it non-null text.
        messageView.setVisibility(View.GONE);

        cancelButton = (Button)content.findViewById(R.id.button1);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                callback.onCancel();
            }
        });
        cancelButton.setVisibility(View.GONE);

        popup = new PopupWindow(context);
        popup.setContentView(content);
        popup.setWidth(screenWidth);
        popup.setHeight(screenHeight);

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                callback.onDismiss();
        }
        });

        // Alpha 64 on the 0 to 255 scale leaves the background mostly transparent.
        popup.getBackground().setAlpha(64);
        popup.setFocusable(true);
        popup.setOutsideTouchable(false);

        if (parentView == null) {
        }
    }
    public void show() {
        // Uses 2000 ms per full turn.
        showFor(2000);
    }
    public void showFor(final int duration) {
        Runnable startSpin = new Runnable() {
            @Override
            public void run() {
                // Duration is the time for one turn; showFor(500) spins four times as fast as
                // show().
                rotateAnimation.setDuration(duration);
                rotateAnimation.setInterpolator(context, android.R.anim.linear_interpolator);
                spinner.startAnimation(rotateAnimation);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            startSpin.run();
        else
            handler.post(startSpin);

        // If the popup is already showing, only the spin is restarted with the new duration; the
        // popup is not shown a second time.
        if (popup.isShowing())
            return;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                popup.showAtLocation(parentView, Gravity.CENTER, 0, 0);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // Off the main thread, showing is posted through the content view.
            parentView.post(new Runnable() {
                @Override
                public void run() {
                    popup.showAtLocation(parentView, Gravity.CENTER, 0, 0);
                }
            });
        }
    }

    public void setCallback(ProgressCallback callback) {

        this.callback = callback;
    }
    public void setMessage(String message) {

        // Always posted, even on the main thread, so the text changes only after the current
        // main-thread work finishes.
        handler.post(new ShowMessageTask(this, message));
    }
    public void setCancelVisible(boolean isVisible) {

        // Changes the view on the calling thread; nothing is posted.
        cancelButton.setVisibility((isVisible) ? View.VISIBLE : View.GONE);
    }
    public void hide() {

        // Runs at once on the main thread, otherwise posted to it, so hide can be called from any
        // thread.
        Runnable hideTask = new Runnable() {
            @Override
            public void run() {
                // Stops the spin before dismissing. Dismissal fires the dismiss listener, which
                // calls callback.onDismiss.
                spinner.clearAnimation();
                if(popup != null && popup.isShowing()){

                    popup.dismiss();
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            hideTask.run();
        else
            handler.post(hideTask);
    }

    public void setDuration(int duration){
        // Changes the turn period now; the next showFor overwrites it.
        rotateAnimation.setDuration(duration);
    }
}
