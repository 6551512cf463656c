/*
 * A ViewPager that, once given a parent ScrollView, takes every move gesture and scrolls the
 * parent by the finger's movement instead of paging. lastX and lastY hold the previous touch
 * point, seeded on ACTION_DOWN and updated on each move.
 */
package com.avos.minute.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class DisableViewPager extends ViewPager {
	private float lastX, lastY; 
	
	private ScrollView parentScrollView = null;
	
	public void setParentScrollView(ScrollView parentScrollView) {
		this.parentScrollView = parentScrollView;
	}
	
	public DisableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public DisableViewPager(Context context) {
        super(context);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	boolean onInterceptTouchEvent = false;
    	
    	if (ev.getAction() == MotionEvent.ACTION_MOVE && parentScrollView != null) {
    		float currentX = ev.getX();
    		float currentY = ev.getY();
    		// Scrolls by the change since the last point: a finger moving from y=300 to y=280
    		// scrolls the parent 20 px down.
    		parentScrollView.scrollBy((int) (lastX - currentX), (int)(lastY - currentY));
    		lastX = currentX;
    		lastY = currentY;
    		onInterceptTouchEvent = true;
    	} else {
    		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
    			lastX = ev.getX();
    			lastY = ev.getY();
    		}
    		onInterceptTouchEvent = super.onInterceptTouchEvent(ev);
    	}
    	
        return onInterceptTouchEvent;
    }
}
