/*
 * ViewPager that decides during each drag whether sideways movement belongs to the page content or
 * to the pager. On ACTION_DOWN it records the time of day in milliseconds and the raw touch point.
 * On the first move that travels at least 5 pixels sideways, it compares the elapsed time with
 * swipeTimeThreshold; if the finger was held long enough, it asks not to intercept for the rest of
 * the gesture. lockTouch arms a one-shot flag that makes the next move be intercepted.
 */
package com.syvimex.home;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;

import java.util.Calendar;

public class CustomViewPager extends ViewPager {
    /**
     * 上一次触发ACTION_DOWN的時間
     */
    int downTime = 0;
    /**
     * 第一次触发ACTION_MOVE的時間
     */
    int moveTime = 0;
    /**
     * 按下後超過時間門檻才開始水平移動時為true
     */
    boolean webViewTouched = false;
    /**
     * 當前的WebView
     */
    private FragmentOhaWebCtrl webCtrl;
    /**
     * Raw screen coordinates of the last ACTION_DOWN; only downX is compared later.
     */
    int downX, downY;
    
    /**
     * Set by lockTouch and cleared either by the next move that reaches onInterceptTouchEvent or
     * by ACTION_UP. Other gesture ends leave it set.
     */
    private boolean disallowNextMove = false;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 下一次ACTION_MOVE時直接攔截事件
     */
    public void lockTouch() {
        disallowNextMove = true;
        requestDisallowInterceptTouchEvent(true);
    }

    /**
     * 獲取當前的webview
     */
    public FragmentOhaWebCtrl getCurrentPageWebView() {
        return webCtrl;
    }

    private MotionEvent lastMoveEvent = null;

    /**
     * Milliseconds between the down and the first sideways move at or above which the touch counts
     * as held.
     */
    int swipeTimeThreshold = 100;

    private boolean pendingTouch = false;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // These equal MotionEvent.ACTION_MOVE, ACTION_DOWN and ACTION_UP.
        final int actionMove = 2;
        final int actionDown = 0;
        final int actionUp = 1;

        int i_hour;
        int i_min;
        int i_sec;
        int i_ms;

        try {

            Calendar rightNow = Calendar.getInstance();
            i_hour = rightNow.get(Calendar.HOUR_OF_DAY);
            i_min = rightNow.get(Calendar.MINUTE);
            i_sec = rightNow.get(Calendar.SECOND);
            i_ms = rightNow.get(Calendar.MILLISECOND);
            
            if(AppConfig.showTips)
                Log.v("ViewPager", "CustomViewPager - onInterceptTouchEvent");

            switch (MotionEventCompat.getActionMasked(ev)) {
                case actionDown: {
                    if(AppConfig.showTips)
                        Log.v("ViewPager", "CustomViewPager - ACTION_DOWN");
                    webViewTouched = false;
                    moveTime = 0;// 每次按下要初始化
                    // Milliseconds since midnight: 12:00:00.000 gives 43,200,000.
                    downTime = (i_hour * 60 * 60 * 1000)
                            + (i_min * 60 * 1000)
                            + (i_sec * 1000)
                            + i_ms;
                    downX = (int) ev.getRawX();
                    downY = (int) ev.getRawY();

                    if(AppConfig.showTips)
                        Log.v("ViewPager", String.format("CustomViewPager - Position : %d,%d", downX, downY));
                    // 按下的時候記錄時間,用來判斷是否是拖動或者單一點擊事件

                    pendingTouch = false;
                    return super.onInterceptTouchEvent(ev);
                }
                // Lifting the finger clears the timing, the held-touch state and the lockTouch
                // flag, and lets parents intercept again.
                case actionUp:
                    downTime = 0;
                    moveTime = 0;
                    webViewTouched = false;
                    disallowNextMove = false;
                    requestDisallowInterceptTouchEvent(false);

                    if(AppConfig.showTips)
                        Log.v("ViewPager", "CustomViewPager - ACTION_UP");
                    //手指離開
                    return super.onInterceptTouchEvent(ev);
                case actionMove: {
                    lastMoveEvent = MotionEvent.obtain(ev);

                    // Returning true makes the pager take this gesture from its child.
                    if (disallowNextMove) {
                        disallowNextMove = false;
                        requestDisallowInterceptTouchEvent(true);
                        return true;
                    }

                    int moveX = (int) ev.getRawX();
                    int moveY = (int) ev.getRawY();
                    if(AppConfig.showTips)
                        Log.v("ViewPager", String.format("CustomViewPager - Position : %d,%d", moveX, moveY));
                    // Only the first move with at least 5 pixels of horizontal travel sets
                    // moveTime. Once moveTime is non-zero it is not re-evaluated until the next
                    // down, so the held-touch decision is made once per gesture.
                    if (moveTime == 0 && Math.abs(downX - moveX) >= 5) {// 垂直方向不計算,僅水平方向
                        moveTime = (i_hour * 60 * 60 * 1000) + (i_min * 60 * 1000)
                                + (i_sec * 1000) + i_ms;
                        
                        // Example: a down at 43,200,000 and a first sideways move at 43,200,150
                        // differ by 150, which is at least 100, so webViewTouched becomes true. A
                        // move starting 80 ms after the down leaves it false.
                        if ((Math.abs(moveTime - downTime) >= swipeTimeThreshold)) {
                            webViewTouched = true;
                        }

                        if(AppConfig.showTips)
                            Log.v("ViewPager", String.format("CustomViewPager - ACTION_MOVE%d,%d", downTime, moveTime));
                        //获取滑动时间
                    }
                    // Once webViewTouched is set, every later move in the gesture repeats the
                    // request not to intercept.
                    if (webViewTouched) {
                        if(AppConfig.showTips) {
                            Log.v("ViewPager", String.format("CustomViewPager - ACTION_MOVE webview"));
                        }
                        requestDisallowInterceptTouchEvent(true);
                    }

                    if(AppConfig.showTips)
                        Log.v("ViewPager", "CustomViewPager - ACTION_MOVE");
                    return super.onInterceptTouchEvent(ev);
                }
                // Any other action, such as ACTION_CANCEL or a secondary-pointer event, clears the
                // timing and the held-touch state but not the lockTouch flag.
                default:
                    if(AppConfig.showTips)
                        Log.v("ViewPager", "CustomViewPager - default");
                    downTime = 0;
                    moveTime = 0;
                    webViewTouched = false;
                    return super.onInterceptTouchEvent(ev);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when the handling above throws.
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * 设置当前的WebView
     *
     * @param webCtrl 当前WebView
     */
    public void setCurrentPageWebView(FragmentOhaWebCtrl webCtrl) {
        this.webCtrl = webCtrl;
    }
}
