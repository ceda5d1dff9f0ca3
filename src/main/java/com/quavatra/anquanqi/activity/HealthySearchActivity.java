/*
 * Article search screen: the search button or the keyboard's search or Enter key reads the trimmed
 * text, hides the keyboard and starts a new paged request in HealthyPagedList. Each search
 * replaces the previous results and ignores responses still pending from an older search. Reload
 * retries the failed page of the current search.
 */
package com.quavatra.anquanqi.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.listener.IHttpCallback;
import com.quavatra.anquanqi.net.HealthyServer;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.ToastTool;
import com.umeng.analytics.MobclickAgent;

/**
 * 搜索文章：美容页顶部的搜索图标进入，输入词搜索，结果分页，点击进入文章详情
 */
public class HealthySearchActivity extends BaseSwipeBackActivity {
    private ImageView imgSearchBack;
    private EditText etSearch;
    private TextView tvSearch, tvReload;
    private InputMethodManager imm;
    private HealthyPagedList pagedList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_healthy_search);
        imgSearchBack = (ImageView) findViewById(R.id.imgSearchBack);
        etSearch = (EditText) findViewById(R.id.etSearch);
        tvSearch = (TextView) findViewById(R.id.tvSearch);
        tvReload = (TextView) findViewById(R.id.tvReload);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Nothing loads until the first search, because HealthyPagedList.loadPage returns early
        // before start.
        pagedList = new HealthyPagedList(this, (ListView) findViewById(R.id.lvSearch),
                (TextView) findViewById(R.id.tvLoading), tvReload, "正在搜索...", "没有找到相关文章");
        bindListener();
    }

    private void bindListener() {
        NoDoubleViewClickListener listener = new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (v == imgSearchBack) {
                    finish();
                } else if (v == tvSearch) {
                    doSearch();
                } else if (v == tvReload) {
                    // Retries the current page of the latest search. Before any search it does
                    // nothing.
                    pagedList.loadPage();
                }
            }
        };
        imgSearchBack.setOnClickListener(listener);
        tvSearch.setOnClickListener(listener);
        tvReload.setOnClickListener(listener);

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter sends both a down and an up event, so checking ACTION_UP runs
                // the search once per press. Returning true consumes every editor action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                    doSearch();
                }
                return true;
            }
        });
    }

    private void doSearch() {
        // The trimmed word is captured in the request, so later pages of this search use it even
        // if the field is edited afterwards.
        final String word = etSearch.getText().toString().trim();
        if (TextUtils.isEmpty(word)) {
            ToastTool.showToast("请输入搜索关键词");
            return;
        }
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0); // 隐藏软键盘
        // Analytics counts only searches that were actually sent, since empty input returns above.
        MobclickAgent.onEvent(this, "healthy_search");
        // Starting again resets to page 1 and drops responses from the previous search.
        pagedList.start(new HealthyPagedList.PageRequest() {
            @Override
            public void request(IHttpCallback callback, int page) {
                HealthyServer.getHealthyByWordOnMainThread(callback, page, word);
            }
        });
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
}
