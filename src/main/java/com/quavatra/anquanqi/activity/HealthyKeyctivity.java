package com.quavatra.anquanqi.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
 * 关键词文章列表：文章详情页点击关键词进入（Bundle "KEY_WORDS"），滑到底部加载下一页
 */
public class HealthyKeyctivity extends BaseSwipeBackActivity {
    private Context mContext;
    private ImageView imgBack;
    private TextView tvTitle, tvLoading, tvReload, tvFootLoad;
    private ListView lvHealthy;
    private View footView, layoutFootLoading;
    private BaguaListViewAdapter adapter;
    private List<Object> healthyList = new ArrayList<Object>();
    private String keyWords = "";
    private int page = 1;
    private boolean isLoading = false;
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_healthy_key);
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvLoading = (TextView) findViewById(R.id.tvLoading);
        tvReload = (TextView) findViewById(R.id.tvReload);
        lvHealthy = (ListView) findViewById(R.id.lvHealthy);
        footView = LayoutInflater.from(mContext).inflate(R.layout.view_goods_list_foot, null, false);
        layoutFootLoading = footView.findViewById(R.id.layoutFootLoading);
        tvFootLoad = (TextView) footView.findViewById(R.id.tvFootLoad);
        footView.setVisibility(View.GONE);
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getString("KEY_WORDS") != null) {
            keyWords = bundle.getString("KEY_WORDS");
        }
        tvTitle.setText(keyWords);

        adapter = new BaguaListViewAdapter(mContext);
        adapter.setData(healthyList);
        lvHealthy.addFooterView(footView);
        lvHealthy.setAdapter(adapter);

        loadPage();
    }

    private void bindListener() {
        NoDoubleViewClickListener listener = new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (v == imgBack) {
                    finish();
                } else if (v == tvReload) {
                    loadPage();
                }
            }
        };
        imgBack.setOnClickListener(listener);
        tvReload.setOnClickListener(listener);

        lvHealthy.setOnScrollListener(new AbsListView.OnScrollListener() {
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

        lvHealthy.setOnItemClickListener(new AdapterView.OnItemClickListener() {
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

    /**
     * 请求当前页；"-1" 服务器异常，"-2" 网络异常，空数组表示没有更多
     */
    private void loadPage() {
        if (isLoading || !hasMore) {
            return;
        }
        isLoading = true;
        tvReload.setVisibility(View.GONE);
        if (healthyList.size() == 0) {
            tvLoading.setVisibility(View.VISIBLE);
        } else {
            footView.setVisibility(View.VISIBLE);
            layoutFootLoading.setVisibility(View.VISIBLE);
            tvFootLoad.setVisibility(View.GONE);
        }
        HealthyServer.getHealthyByKeyOnMainThread(new IHttpCallback() {
            @Override
            public void onResponse(Object rs) {
                if (isFinishing()) {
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
                        tvReload.setVisibility(View.GONE);
                        tvLoading.setText("没有相关文章");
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
        }, page, keyWords);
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
