package com.syvimex.OHA.WebCtrl;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that forwards scroll-position changes to an optional listener and drops touch-downs that
 * arrive in quick succession.
 */
public class ScrollWebView extends WebView {
    /**Default constructor
     */
    public ScrollWebView(Context context) {
        super(context);
    }

    /**Constructor with additional set parameters
     */
    public ScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**Constructor with additional set parameters and default style
     */
    public ScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final boolean lockScroll = false;
    public int scrollStep = 0;
    private int touchCount = 0;
    private int touchDownCount = 0;
    public boolean scrollEnabled = false;
    public int scrollLimit = 100;
    int lastX = 0;
    int lastY = 0;
    public boolean pendingScroll = false;
    int scrollState = 0;

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    private FragmentOhaWebCtrl.OnScrollChangedListener scrollCallback;

    /**
     * Getter for the on-scroll change callback
     * @return the OnScrollChangedListener object (null if not defined)
     */
    public FragmentOhaWebCtrl.OnScrollChangedListener getOnScrollChangedCallback(){
        return scrollCallback;
    };

    /**
     * Event handler to handle on-scroll changes
     * @param l New horizontal position of the viewport
     * @param t New vertical position of the viewport
     * @param ol Previous horizontal position of the viewport
     * @param ot Previous vertical position of the viewport
     */
    @Override
    protected void onScrollChanged(int l, int t, int ol, int ot) {
        super.onScrollChanged(l, t, ol, ot);
        // The listener is optional. Without one, only the WebView's own scroll handling runs.
        if(scrollCallback!=null){
            scrollCallback.onScrollChanged(l,t,ol,ot);
        };
    }

    public void setOnScrollChangedCallback(FragmentOhaWebCtrl.OnScrollChangedListener _scrollCallbackl){
        scrollCallback=_scrollCallbackl;
    }

    /**
     * Wall-clock time of the last ACTION_DOWN, whether it was passed on or swallowed. It starts at
     * 0, so the first touch always passes.
     */
    private long lastTouchTime = 0;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Swallow a touch-down that follows the previous one within 300 ms
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            long currentTime = System.currentTimeMillis();
            
            if (currentTime - lastTouchTime < 300) {
                // The timestamp advances even for a swallowed tap, so each tap restarts the
                // window. With taps at 0, 200 and 400 ms, only the first reaches the WebView.
                lastTouchTime = currentTime;
                return true;
            }
            lastTouchTime = currentTime;
        }

        return super.onTouchEvent(event);
    }
}
