/*
 * Click listener base that inherits the 500 ms repeat-click filter and hands accepted clicks to
 * the abstract onViewClick.
 */
package com.quavatra.base.listener;

import android.view.View;

/**
 * 点击监听基类：间隔过短的重复点击被丢弃（同 NoDoubleViewClickListener），其余交给 onViewClick。
 */
public abstract class BaseClickListener extends NoDoubleViewClickListener {

    @Override
    public void onNoDoubleClick(View v) {
        onViewClick(v);
    }

    public abstract void onViewClick(View v);
}
