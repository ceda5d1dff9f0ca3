/*
 * Static feature-introduction screen with a fixed title and a back button that closes it.
 */
package com.quavatra.anquanqi.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;

/**
 * 功能介绍（记录页滚动条"功能介绍"点击进入）
 */
public class IntroductActivity extends BaseSwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduct);
        ((TextView) findViewById(R.id.tvTitle)).setText("功能介绍");
        ImageView imgBack = (ImageView) findViewById(R.id.imgBack);
        // The back button only finishes this activity. There is no other state to save.
        imgBack.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
    }
}
