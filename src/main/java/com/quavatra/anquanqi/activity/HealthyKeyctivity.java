/*
 * Lists the articles for one keyword, given in the "KEY_WORDS" extra and shown as the title.
 * Paging, loading and empty states, and opening an article are all handled by HealthyPagedList.
 * This activity only supplies the request function and wires the back and reload buttons.
 */
package com.quavatra.anquanqi.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.listener.IHttpCallback;
import com.quavatra.anquanqi.net.HealthyServer;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.umeng.analytics.MobclickAgent;

/**
 * 关键词文章列表：文章详情页点击关键词进入（Bundle "KEY_WORDS"），滑到底部加载下一页
 */
public class HealthyKeyctivity extends BaseSwipeBackActivity {
    private ImageView imgBack;
    private TextView tvTitle, tvReload;
    private HealthyPagedList pagedList;
    /**
     * This stays empty when the extra is missing, and an empty keyword is still requested.
     */
    private String keyWords = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_healthy_key);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvReload = (TextView) findViewById(R.id.tvReload);
        // The paged list takes ownership of the list view, the centered loading text and the
        // reload button.
        pagedList = new HealthyPagedList(this, (ListView) findViewById(R.id.lvHealthy),
                (TextView) findViewById(R.id.tvLoading), tvReload, "正在加载...", "没有相关文章");
        initData();
        bindListener();
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getString("KEY_WORDS") != null) {
            keyWords = bundle.getString("KEY_WORDS");
        }
        tvTitle.setText(keyWords);
        // start clears the list and loads page 1. The page number is supplied by HealthyPagedList,
        // and the keyword is read from the field.
        pagedList.start(new HealthyPagedList.PageRequest() {
            @Override
            public void request(IHttpCallback callback, int page) {
                HealthyServer.getHealthyByKeyOnMainThread(callback, page, keyWords);
            }
        });
    }

    private void bindListener() {
        NoDoubleViewClickListener listener = new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (v == imgBack) {
                    finish();
                } else if (v == tvReload) {
                    // Retries the page that failed. loadPage ignores the tap while a request is
                    // running or after the last page.
                    pagedList.loadPage();
                }
            }
        };
        imgBack.setOnClickListener(listener);
        tvReload.setOnClickListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking is paired with onPause below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
