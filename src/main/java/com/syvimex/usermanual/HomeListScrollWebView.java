/*
 * In phone layout, each touch event is counted, the start point of each gesture is kept, and every
 * move decides whether the parent may intercept: mostly horizontal drags go to the parent and
 * vertical ones stay here. There are two exceptions: when dragging is set, and when the page has
 * just scrolled back to the top while the finger moves down. onScrollChanged records the latest
 * offsets that these checks read. Outside phone layout, only repeated presses are filtered.
 */
package com.syvimex.usermanual;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.home.AppConfig;

/**
 * WebView that decides, per gesture, whether its parent may intercept touches, and reports
 * vertical slide direction and scroll offsets to the OnScrollChangedListener.
 */
public class HomeListScrollWebView extends WebView {
	private ViewGroup viewGroup;
    private FragmentOhaWebCtrl.OnScrollChangedListener scrollCallback;
    
    public final boolean flag =false;    
    public int counter = 0;
        
    private int downX = 0;//按下的点的x坐标
    private int downY = 0;
    /**
     * Horizontal distance in pixels from the down point below which a move counts as vertical,
     * e.g. down at x=200 and move at x=280 gives 80 < 100, so the vertical branch runs.
     */
    public int slopThreshold = 100;
    
    /**
     * When true, a move whose finger went up by more than 50 px releases the gesture to the
     * parent.
     */
    public boolean dragging = false;//是否滑动
    /**
     * Set from t and oldt in onScrollChanged, so onTouchEvent always sees the last reported offset
     * change.
     */
    int scrollTop = 0;
    int prevScrollTop = 0;
    /**
     * Set once touchCount passes five near the top, and cleared by any scroll change or by
     * resetTouchState; while set, the back-to-top release below is skipped.
     */
    public boolean scrollChangeBlocked = false;
    int touchCount = 0;
    
    
	public HomeListScrollWebView(Context context) {
        super(context);
    }
	public HomeListScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	public HomeListScrollWebView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void resetTouchState() {
		scrollChangeBlocked = false;
		touchCount = 0;
	}
	@Override
	public void draw(Canvas canvas) {		
		super.draw(canvas);
	}
	public FragmentOhaWebCtrl.OnScrollChangedListener getOnScrollChangedCallback() {
    	return scrollCallback;
    }
    
    public ViewGroup getViewGroup() {
		return viewGroup;
	}
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    	// Offsets are stored before the listener is called, and clearing scrollChangeBlocked means
    	// any real scroll re-enables the top release.
    	super.onScrollChanged(l, t, oldl, oldt);
    	if (AppConfig.showTips) 
    		Log.d("scrobar", String.format("ScrollWebView.onScrollChanged :%d, %d , %d ,%d ", l,t,oldl,oldt));
    	scrollTop = t;
    	prevScrollTop = oldt;
    	scrollChangeBlocked = false;
        if(scrollCallback != null){
            scrollCallback.onScrollChanged(l, t, oldl, oldt);
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	if (fra_user_manual_main.isPhoneLayout) {
    		// Counts every event of any action, not gestures, so one gesture with a few moves
    		// passes five quickly.
    		touchCount++;
    		// after several touches near the top without scrolling, stop handing the gesture back to the parent
    		if (touchCount>5 && (scrollTop ==0 ||(scrollTop<20 && prevScrollTop <20))) {
    			if(AppConfig.showTips)
            		Log.d("scrobar", String.format("ScrollWebView.onTouchEvent :mbIsNoScrollChangeWeb = true;%d,%d,%d", touchCount, scrollTop, prevScrollTop));
    			scrollChangeBlocked = true;
    		}
	        switch (ev.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	            downX = (int) ev.getX();
	            downY = (int) ev.getY();
	            // Claims the gesture at once so the parent cannot take it before the first move is
	            // judged.
	            this.requestDisallowInterceptTouchEvent(true);
	            break;
	        case MotionEvent.ACTION_MOVE:	           
	            if (AppConfig.showTips) 
            		Log.d("scrobar", String.format("ScrollWebView.onTouchEvent :%d,%d, %f ; %f ", downX,downY,ev.getX(),ev.getY()));
	            int moveX = (int) ev.getX();
	            int moveY = (int) ev.getY();
	            if( Math.abs(moveX - downX) < this.slopThreshold){
	            	//没有x轴方向的拖动,则判断y轴的拖动方向
	            	if(downY < moveY){
	            		//向下滑
	            		if(this.scrollCallback != null){
	            			this.scrollCallback.onScrollLockChanged(true);
	            		}
	            	}else{
	            		//向上滑
	            		if(this.scrollCallback != null){
		                    this.scrollCallback.onScrollLockChanged(false);
		                }
	            	}
	            	//没有x轴方向的拖动,只有y轴拖动的,让父容器不要拦截触摸事件
	            	this.requestDisallowInterceptTouchEvent(true);
	            	if (AppConfig.showTips)
	            		Log.d("scrobar", String.format("ScrollWebView.onTouchEvent :DisallowInterceptTouchEvent(true);%d ", this.slopThreshold));
	            	if (this.dragging) {
	            		
	            		// E.g. down at y=400 and move at y=320 gives 80 > 50, so the parent may
	            		// intercept; any downward move keeps the gesture here.
	            		if (downY - moveY <= 50) {
	            			this.requestDisallowInterceptTouchEvent(true);//向下不放过
	            		}
	            		else {
	            			if (AppConfig.showTips)
	            				Log.d("scrobar", String.format("ScrollWebView.onTouchEvent :DisallowInterceptTouchEvent(false);%d ", this.slopThreshold));
	            			this.requestDisallowInterceptTouchEvent(false);
	            		}
	            	}
	            	else if (!scrollChangeBlocked){
	            		// Only true when the last scroll change came from a positive offset down
	            		// to 0, e.g. 40 to 0, and the finger is moving down, e.g. from 300 to 360.
	            		if (scrollTop == 0 && scrollTop<prevScrollTop && downY < moveY) {
	            			if (AppConfig.showTips)
	            				Log.d("scrobar", String.format("ScrollWebView.onTouchEvent :DisallowInterceptTouchEvent(false);%d(mnScrollTopCurt<mnScrollTopOld) ", this.slopThreshold));
	            			this.requestDisallowInterceptTouchEvent(false);				
	            		}
	            	
	            	}
	                
	            }else{
	            	//有x轴方向的拖动,让父容器拦截事件
	                this.requestDisallowInterceptTouchEvent(false);
	                if (AppConfig.showTips)
	                	Log.d("scrobar", String.format("ScrollWebView.onTouchEvent :DisallowInterceptTouchEvent(false);%d ", this.slopThreshold));
	            }
	            
	            // After every move, a view at or above the top is set to offset 1.
	            if (this.getScrollY()<=0) {
	            	this.scrollTo(0,1);
	            }
	            break;
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_UP:
	        	// Releases on up or cancel so the parent starts the next gesture free to
	        	// intercept.
	        	this.requestDisallowInterceptTouchEvent(false);
	            break;
	        }
	
	        return super.onTouchEvent(ev);
    	}
    	// The time is stored even for a swallowed press, so presses at 0, 250 and 500 ms are all
    	// swallowed after the first.
    	if ((ev.getAction() == MotionEvent.ACTION_DOWN)) {
			long now = System.currentTimeMillis();
			// 计算时间差
			long diff = now - lastTouchTime;
			// swallow a second press that follows within 300 ms
			if (diff < 300) {
				lastTouchTime = now;
				return true;
			}
			lastTouchTime = now;
			requestDisallowInterceptTouchEvent(true);
		}
		return super.onTouchEvent(ev);
    }
    /**
     * Starts at 0, so the first press after creation is far past 300 ms and passes.
     */
    private long lastTouchTime = 0;
    
    public void setOnScrollChangedCallback(final FragmentOhaWebCtrl.OnScrollChangedListener scrollChangedCallback){
        this.scrollCallback = scrollChangedCallback;
    }
    public void setViewGroup(ViewGroup viewGroup) {
		this.viewGroup = viewGroup;
	}
}
