/*
 * Extends the support-library swipe refresh layout in two ways. canChildScrollUp checks every
 * child set through setSwipeableChildren and lets the refresh gesture start once any shown child
 * is at its top. onInterceptTouchEvent disables the whole layout while a drag is below a vertical
 * limit and enables it above that limit or on release. setWebViewSize derives that limit from a
 * given height; until it is called the limit is 200 pixels.
 */
package com.syvimex.OHA.utility;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.syvimex.home.AppConfig;

/**
 * Swipe refresh layout that checks several child views for scrolling and
 * disables the swipe gesture for touches below a vertical threshold.
 */

public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

	private View[] swipeableChildren;

	public MultiSwipeRefreshLayout(Context context) {
		super(context);
	}

	public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private int lastX;
	private int lastY;
	int webViewWidth=0; // width of webview
	int webViewHeight=0; // height of webview
	int swipeThresholdX=0; // 1/3 of webViewWidth
	int maxSwipeX=0; // 2/3*width
	int swipeThresholdY=200; // 1/5 of height
	
	/**
	 * Tells whether the view can still scroll toward its top, that is, whether it is not yet at
	 * the top; before API 14 a list counts as scrolled when its first visible item is past
	 * position 0 or its top child sits above the top padding, and other views use getScrollY.
	 */
	private static boolean isViewScrollingUp(View child) {
		if (AppConfig.showTips)
			Logger.logInfo("MultiSwipe : canViewScrollUp start ");
		if (Build.VERSION.SDK_INT >= 14) {
			return ViewCompat.canScrollVertically(child, -1);
		} else {
			if (child instanceof AbsListView) {
				final AbsListView absListView = (AbsListView) child;
				if (absListView.getChildCount() > 0
						&& (absListView.getFirstVisiblePosition() > 0 || absListView
								.getChildAt(0).getTop() < absListView
								.getPaddingTop())) {
					return true;
				} else {
					return false;
				}
			} else {
				return child.getScrollY() > 0;
			}
		}
	}


	public void setWebViewSize(int w, int h){
		Logger.logInfo("MultiSwipe :SetWebViewSize:"+w+";"+h);
		webViewWidth=w;
		webViewHeight=h;
		// Integer division: w = 1080 and h = 1920 give 360, 720 and a vertical limit of 384.
		swipeThresholdX= webViewWidth/3;
		maxSwipeX=webViewWidth*2/3;
		swipeThresholdY=webViewHeight/5;
		  
		Logger.logInfo("MultiSwipe :SetWebViewSize:"+swipeThresholdX+";"+maxSwipeX+";"+swipeThresholdY);
	}
	
	// returns false as soon as one shown child cannot scroll up
	@Override
	public boolean canChildScrollUp() {
		if (AppConfig.showTips) {
			Logger.logInfo("MultiSwipe : canChildScrollUp start ");
			Logger.logInfo(swipeableChildren == null ? "MultiSwipe : canChildScrollUp start mSwipeableChildren =null": "MultiSwipe : canChildScrollUp start mSwipeableChildren.length "+swipeableChildren.length);
		}
		if (swipeableChildren != null && swipeableChildren.length > 0) {
			// With no children set, or none shown, nothing returns false, and the true below
			// blocks the refresh gesture.
			for (View view : swipeableChildren) {
				if (view != null && view.isShown()) {
					if (!isViewScrollingUp(view)) {
						Logger.logInfo("MultiSwipe : canChildScrollUp return false");
					    return false;
					}
				}
			}
		}
		Logger.logInfo("MultiSwipe : canChildScrollUp return true");
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			Logger.logInfo("MultiSwipe :SetWebViewSize:ACTION_MOVE : "+x+";"+y);
			int deltaX = x - lastX;
			int deltaY = y - lastY;
			// y is relative to this layout: with the limit at 384, a move at y = 500 disables
			// refresh, and a later move at y = 300 re-enables it.
			if (y > swipeThresholdY) { // touch below the threshold: no swipe refresh
				setEnabled(false);
				break;
			}
			// falls through: a touch above the threshold enables swipe refresh
		case MotionEvent.ACTION_UP:
			// Release always re-enables, so the next gesture starts enabled; ACTION_DOWN and other
			// actions leave the state as it is.
			setEnabled(true);
			break;
		}
		lastX = x;
		lastY = y;
		return super.onInterceptTouchEvent(event);
	}

	
	public void setSwipeableChildren(final int... swipeableChildrenIds) {
		assert swipeableChildrenIds != null;
		swipeableChildren = new View[swipeableChildrenIds.length];
		for (int i = 0; i < swipeableChildrenIds.length; i++)
			swipeableChildren[i] = findViewById(swipeableChildrenIds[i]);
	}

	
}
