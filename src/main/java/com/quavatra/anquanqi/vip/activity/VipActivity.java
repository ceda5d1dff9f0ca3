/*
 * A swipe-back screen opened from VipDialog's positive button; its click handler has an empty
 * body.
 */
package com.quavatra.anquanqi.vip.activity;

import android.view.View;

import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;

public class VipActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    }
}
