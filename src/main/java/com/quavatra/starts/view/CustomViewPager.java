/*
 * On each touch-down, asks the parent chain to stop intercepting, then dispatches the event as a
 * normal ViewPager would.
 */
package com.quavatra.starts.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 嵌在可滑动的父布局里的ViewPager：横向拖动时不让父布局拦截
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Set again on every ACTION_DOWN because a parent ViewGroup clears this flag when a new
        // gesture begins.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }
}
