/*
 * A paged article list shared by the keyword and search screens. start installs a PageRequest and
 * resets state, and loadPage asks for the current page, either from start, from scrolling to the
 * bottom, or from the reload button. The response callback turns the result string into error,
 * empty or appended rows. A generation counter makes responses from an earlier start be ignored,
 * and isLoading keeps requests to one at a time. The list, footer and centered loading text are
 * updated only from these methods, because they touch views, so they must run on the UI thread.
 */
package com.quavatra.anquanqi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.adapter.BaguaListViewAdapter;
import com.quavatra.anquanqi.listener.IHttpCallback;
import com.quavatra.anquanqi.model.HealthyEntity;
import com.quavatra.base.util.ToastTool;

import java.util.ArrayList;
import java.util.List;

/**
 * 文章分页列表（关键词列表与搜索共用）：滑到底部加载下一页，点击进入文章详情
 */
class HealthyPagedList {

    /**
     * The implementation must eventually call the callback with "-1", "-2" or a JSON array of
     * articles. Its onResponse changes views, so it has to be called on the UI thread.
     */
    interface PageRequest {
        void request(IHttpCallback callback, int page);
    }

    private final Activity activity;
    private final TextView tvLoading, tvReload, tvFootLoad;
    private final String loadingText, emptyText;
    private final View footView, layoutFootLoading;
    private final BaguaListViewAdapter adapter;
    /**
     * The adapter holds this same list, so it is changed in place and followed by
     * notifyDataSetChanged. Items are cast to HealthyEntity on click.
     */
    private final List<Object> healthyList = new ArrayList<Object>();
    private PageRequest request;
    /**
     * The 1-based page to request next. It advances only after a non-empty page arrives, so a
     * failed page is requested again.
     */
    private int page = 1;
    /**
     * Bumped by every start. Each loadPage captures it, and a response is dropped if the value has
     * changed since.
     */
    private int generation = 0;
    private boolean isLoading = false;
    /**
     * This starts as false, so loadPage does nothing before the first start, when request is still
     * null.
     */
    private boolean hasMore = false;

    HealthyPagedList(Activity activity, ListView listView, TextView tvLoading, TextView tvReload,
                     String loadingText, String emptyText) {
        this.activity = activity;
        this.tvLoading = tvLoading;
        this.tvReload = tvReload;
        this.loadingText = loadingText;
        this.emptyText = emptyText;
        footView = LayoutInflater.from(activity).inflate(R.layout.view_goods_list_foot, null, false);
        layoutFootLoading = footView.findViewById(R.id.layoutFootLoading);
        tvFootLoad = (TextView) footView.findViewById(R.id.tvFootLoad);
        footView.setVisibility(View.GONE);
        adapter = new BaguaListViewAdapter(activity);
        adapter.setData(healthyList);
        // The footer is added before setAdapter, as older platform versions require. It stays
        // hidden until a later page loads.
        listView.addFooterView(footView);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the footer, so this fires when the footer row is the last
                // visible one. The non-empty check leaves the first load to start and reload.
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1
                        && healthyList.size() > 0) {
                    loadPage();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the data size belong to the footer and are ignored.
                if (position < healthyList.size()) {
                    HealthyEntity item_detail = (HealthyEntity) healthyList.get(position);
                    Intent intent = new Intent(HealthyPagedList.this.activity, HealthyDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("healthy_detail", item_detail);
                    bundle.putInt("type", item_detail.loreclass);
                    intent.putExtras(bundle);
                    HealthyPagedList.this.activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * 换一个请求（新的关键词或搜索词），从第一页重新加载；旧请求的结果不再显示
     */
    void start(PageRequest request) {
        this.request = request;
        // Bumping the generation first makes any response still in flight from the previous
        // request be discarded.
        generation++;
        page = 1;
        hasMore = true;
        // This is cleared so a new search can load even while an old request is pending.
        isLoading = false;
        healthyList.clear();
        adapter.notifyDataSetChanged();
        loadPage();
    }

    /**
     * 请求当前页；"-1" 服务器异常，"-2" 网络异常，空数组表示没有更多
     */
    void loadPage() {
        // Only one request runs at a time, and nothing is requested after an empty page.
        if (isLoading || !hasMore) {
            return;
        }
        isLoading = true;
        final int requested = generation;
        tvReload.setVisibility(View.GONE);
        // The first page shows the centered loading text. Later pages show the footer spinner
        // under the rows already loaded.
        if (healthyList.size() == 0) {
            tvLoading.setText(loadingText);
            tvLoading.setVisibility(View.VISIBLE);
        } else {
            footView.setVisibility(View.VISIBLE);
            layoutFootLoading.setVisibility(View.VISIBLE);
            tvFootLoad.setVisibility(View.GONE);
        }
        request.request(new IHttpCallback() {
            @Override
            public void onResponse(Object rs) {
                // Stale responses return without clearing isLoading, which is safe because start
                // already reset it for the new generation.
                if (activity.isFinishing() || requested != generation) {
                    return;
                }
                isLoading = false;
                tvLoading.setVisibility(View.GONE);
                String json = rs.toString();
                // On a server error ("-1") or a network error ("-2"), page is left unchanged so
                // the next attempt repeats it. The reload button appears only when nothing is
                // shown yet.
                if (json.equals("-1") || json.equals("-2")) {
                    footView.setVisibility(View.GONE);
                    if (healthyList.size() == 0) {
                        tvReload.setVisibility(View.VISIBLE);
                    }
                    ToastTool.showToast(json.equals("-2") ? "网络异常" : "服务器异常");
                    return;
                }
                List<HealthyEntity> newList = JSONObject.parseArray(json, HealthyEntity.class);
                // An empty or missing array ends paging. If no rows were ever loaded, the empty
                // text replaces the loading text. Otherwise the footer switches to its end
                // message.
                if (newList == null || newList.size() == 0) {
                    hasMore = false;
                    if (healthyList.size() == 0) {
                        footView.setVisibility(View.GONE);
                        tvLoading.setText(emptyText);
                        tvLoading.setVisibility(View.VISIBLE);
                    } else {
                        footView.setVisibility(View.VISIBLE);
                        layoutFootLoading.setVisibility(View.GONE);
                        tvFootLoad.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                footView.setVisibility(View.GONE);
                // The page advances before the rows are appended. For example, after page 1
                // arrives, the next scroll requests page 2.
                page++;
                healthyList.addAll(newList);
                adapter.notifyDataSetChanged();
            }
        }, page);
    }
}
