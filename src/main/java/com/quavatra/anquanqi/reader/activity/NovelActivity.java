/*
 * Hosts a NovelView for a fixed reading home page inside a FrameLayout, with a back image that
 * closes the screen. The back key first steps back through NovelView's history when canGoBack
 * allows. Only when no history is left does it fall through to the default handling that leaves
 * the activity. MobclickAgent receives the resume and pause calls.
 */
package com.quavatra.anquanqi.reader.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.reader.ui.NovelView;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.umeng.analytics.MobclickAgent;

public class NovelActivity extends BaseSwipeBackActivity {

    private ImageView imgBack;
    private FrameLayout layoutNovel;
    private NovelView novelView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novel);

        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        layoutNovel = (FrameLayout) findViewById(R.id.layoutNovel);

        // The NovelView is built in code and added to layoutNovel instead of being declared in the
        // layout, so it receives its start URL at construction.
        novelView = new NovelView(this, "http://read.doukouxiaoshuo.com/home");
        layoutNovel.addView(novelView);
    }

    private void bindListener() {
        imgBack.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
    }

    /**
     * Empty, because the start URL is already given when initHolder builds the NovelView.
     */
    private void initData() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Returning false after goBack keeps the activity open while the web history has pages
            // left.
            if (novelView.canGoBack()) {
                novelView.goBack();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
