/*
 * Filters rapid repeat clicks on a view: a click is passed to onNoDoubleClick only if enough time
 * has passed since the last accepted click.
 */
package com.quavatra.base.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * 防止重复点击：两次点击间隔小于 MIN_CLICK_DELAY_TIME 时，后一次不响应。
 */
public abstract class NoDoubleViewClickListener implements View.OnClickListener {

    public static final int MIN_CLICK_DELAY_TIME = 500;

    /**
     * Updated only when a click is accepted, so the interval is always measured from the last
     * click that went through, not from the last tap.
     */
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long currentTime = SystemClock.uptimeMillis();
        // lastClickTime 为 0 表示还没点过
        if (lastClickTime == 0 || currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            onNoDoubleClick(v);
        }
    }

    public abstract void onNoDoubleClick(View v);
}
