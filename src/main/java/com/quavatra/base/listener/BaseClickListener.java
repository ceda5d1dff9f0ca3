package com.quavatra.base.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * 点击监听基类：间隔过短的重复点击被丢弃，其余交给 onViewClick。
 */
public abstract class BaseClickListener implements View.OnClickListener {

    private static final int MIN_CLICK_DELAY_TIME = 500;

    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long currentTime = SystemClock.uptimeMillis();
        // lastClickTime 为 0 表示还没点过
        if (lastClickTime == 0 || currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            onViewClick(v);
        }
    }

    public abstract void onViewClick(View v);
}
