package com.quavatra.anquanqi.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.adapter.BaguaListViewAdapter;
import com.quavatra.anquanqi.listener.IHttpCallback;
import com.quavatra.anquanqi.model.HealthyEntity;
import com.quavatra.anquanqi.net.HealthyServer;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.ToastTool;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索文章：美容页顶部的搜索图标进入，输入词搜索，结果分页，点击进入文章详情
 */
public class HealthySearchActivity extends BaseSwipeBackActivity {
    private Context mContext;
    private ImageView imgSearchBack;
    private EditText etSearch;
    private TextView tvSearch, tvLoading, tvReload, tvFootLoad;
    private ListView lvSearch;
    private View footView, layoutFootLoading;
    private BaguaListViewAdapter adapter;
    private InputMethodManager imm;
    private List<Object> healthyList = new ArrayList<Object>();
    private String inputWord = "";
    private int page = 1;
    private boolean isLoading = false;
    private boolean hasMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_healthy_search);
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        imgSearchBack = (ImageView) findViewById(R.id.imgSearchBack);
        etSearch = (EditText) findViewById(R.id.etSearch);
        tvSearch = (TextView) findViewById(R.id.tvSearch);
        tvLoading = (TextView) findViewById(R.id.tvLoading);
        tvReload = (TextView) findViewById(R.id.tvReload);
        lvSearch = (ListView) findViewById(R.id.lvSearch);
        footView = LayoutInflater.from(mContext).inflate(R.layout.view_goods_list_foot, null, false);
        layoutFootLoading = footView.findViewById(R.id.layoutFootLoading);
        tvFootLoad = (TextView) footView.findViewById(R.id.tvFootLoad);
        footView.setVisibility(View.GONE);
    }

    private void initData() {
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        adapter = new BaguaListViewAdapter(mContext);
        adapter.setData(healthyList);
        lvSearch.addFooterView(footView);
        lvSearch.setAdapter(adapter);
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
                    loadPage();
                }
            }
        };
        imgSearchBack.setOnClickListener(listener);
        tvSearch.setOnClickListener(listener);
        tvReload.setOnClickListener(listener);

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                    doSearch();
                }
                return true;
            }
        });

        lvSearch.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1
                        && healthyList.size() > 0) {
                    loadPage();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < healthyList.size()) {
                    HealthyEntity item_detail = (HealthyEntity) healthyList.get(position);
                    Intent intent = new Intent(mContext, HealthyDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("healthy_detail", item_detail);
                    bundle.putInt("type", item_detail.loreclass);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            }
        });
    }

    private void doSearch() {
        String word = etSearch.getText().toString().trim();
        if (TextUtils.isEmpty(word)) {
            ToastTool.showToast("请输入搜索关键词");
            return;
        }
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0); // 隐藏软键盘
        MobclickAgent.onEvent(mContext, "healthy_search");
        inputWord = word;
        page = 1;
        hasMore = true;
        isLoading = false;
        healthyList.clear();
        adapter.notifyDataSetChanged();
        loadPage();
    }

    /**
     * 请求当前搜索词的当前页；"-1" 服务器异常，"-2" 网络异常，空数组表示没有更多
     */
    private void loadPage() {
        if (isLoading || !hasMore) {
            return;
        }
        isLoading = true;
        final String word = inputWord;
        tvReload.setVisibility(View.GONE);
        if (healthyList.size() == 0) {
            tvLoading.setText("正在搜索...");
            tvLoading.setVisibility(View.VISIBLE);
        } else {
            footView.setVisibility(View.VISIBLE);
            layoutFootLoading.setVisibility(View.VISIBLE);
            tvFootLoad.setVisibility(View.GONE);
        }
        HealthyServer.getHealthyByWordOnMainThread(new IHttpCallback() {
            @Override
            public void onResponse(Object rs) {
                // 搜索词已变，丢弃旧的结果
                if (isFinishing() || !word.equals(inputWord)) {
                    return;
                }
                isLoading = false;
                tvLoading.setVisibility(View.GONE);
                String json = rs.toString();
                if (json.equals("-1") || json.equals("-2")) {
                    footView.setVisibility(View.GONE);
                    if (healthyList.size() == 0) {
                        tvReload.setVisibility(View.VISIBLE);
                    }
                    ToastTool.showToast(json.equals("-2") ? "网络异常" : "服务器异常");
                    return;
                }
                List<HealthyEntity> newList = JSONObject.parseArray(json, HealthyEntity.class);
                if (newList == null || newList.size() == 0) {
                    hasMore = false;
                    if (healthyList.size() == 0) {
                        footView.setVisibility(View.GONE);
                        tvLoading.setText("没有找到相关文章");
                        tvLoading.setVisibility(View.VISIBLE);
                    } else {
                        footView.setVisibility(View.VISIBLE);
                        layoutFootLoading.setVisibility(View.GONE);
                        tvFootLoad.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                footView.setVisibility(View.GONE);
                page++;
                healthyList.addAll(newList);
                adapter.notifyDataSetChanged();
            }
        }, page, word);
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
