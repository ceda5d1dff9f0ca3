/*
 * A ViewPager whose pages change only from code, never by swiping, and always without the slide
 * animation.
 */
package com.quavatra.anquanqi.analyz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 不响应滑动的ViewPager，只能通过setCurrentItem切换页面
 */
public class NoTouchViewPager extends ViewPager {

    public NoTouchViewPager(Context context) {
        super(context);
    }

    public NoTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false in both touch hooks leaves every event to the children, so the pager never
     * starts a drag.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public void setCurrentItem(int item) {
        // Forces smoothScroll off, so the one-argument call jumps straight to the page.
        super.setCurrentItem(item, false);
    }
}
