/*
 * Shows a paged, pull-to-refresh list of HealthyEntity items for one category, fed by
 * HealthyServer with the current page number and category. refresh sends the request. Its callback
 * passes the three error strings to buildGoodsError and any other reply to buildGoodsList, which
 * parses a JSON array into goodsList and advances page. A scroll listener asks for the next page
 * when the list rests on its last row and no request is running; it enables swipe refresh only
 * while the first row sits at the very top. showLocal first tries a cached JSON string for the
 * category, and a row click opens HealthyDetailActivity with the entity and category.
 */
package com.quavatra.anquanqi.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.activity.HealthyDetailActivity;
import com.quavatra.anquanqi.activity.RhythmMainActivity;
import com.quavatra.anquanqi.adapter.BaguaListViewAdapter;
import com.quavatra.anquanqi.listener.IHttpCallback;
import com.quavatra.anquanqi.model.HealthyEntity;
import com.quavatra.anquanqi.net.HealthyServer;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ToastTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class HealthyView extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener{

    private Context mContext;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView lvGoodsList;
    private TextView tvLoading,tvReload,tvFootLoad;
    private LinearLayout layoutFootLoading;
    private BaguaListViewAdapter adapter;
    private View footView;
    /**
     * Next page to request: starts at 1, is reset to 1 by onRefresh and goes up by one after each
     * non-empty batch.
     */
    private int page = 1;
    /**
     * Handed to the adapter in initData; batches are added here and then announced with
     * notifyDataSetChanged.
     */
    private List<Object> goodsList = new ArrayList<Object>();
    /**
     * Category of the last load or cached display; sent with each request and passed to the detail
     * screen.
     */
    private int category = 0;
    /**
     * When true, buildGoodsList clears the list before adding, so a pull refresh replaces rows; a
     * bottom load sets it false so the new rows are appended.
     */
    private boolean isPullRefresh =false;
    /**
     * True from a request until its response, so a second rest at the bottom asks for no page.
     */
    private boolean isLoading = false;
    /**
     * Posts the delayed footer changes; created with the constructing thread's looper.
     */
    private Handler handler = new Handler();

    public HealthyView(Context context) {
        super(context);
        mContext = context;
        onCreateView();
    }

    public HealthyView(Context context, AttributeSet atrs) {
        super(context, atrs);
        mContext = context;
        onCreateView();
    }

    public void onCreateView() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View layout = layoutInflater.inflate(R.layout.view_goods_list, this);

        LayoutInflater footInflater = LayoutInflater.from(mContext);
        // Inflated with no parent so it can be passed to addFooterView; hidden until a bottom load
        // starts on a non-empty list.
        footView = footInflater.inflate(R.layout.view_goods_list_foot, null, false);

        layoutFootLoading = (LinearLayout)footView.findViewById(R.id.layoutFootLoading);
        tvFootLoad = (TextView)footView.findViewById(R.id.tvFootLoad);
        footView.setVisibility(GONE);

        swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.title_bg_color);

        lvGoodsList = (ListView) layout.findViewById(R.id.goods_list);
        tvLoading = (TextView) layout.findViewById(R.id.tvLoading);
        tvReload = (TextView) layout.findViewById(R.id.tvReload);
        initData();
        bindListener();
    }

    private void initData(){
        adapter = new BaguaListViewAdapter(mContext);
        // The footer is added before setAdapter, which older Android versions require.
        lvGoodsList.addFooterView(footView);
        lvGoodsList.setAdapter(adapter);
        adapter.setData(goodsList);
    }

    private void bindListener(){
        swipeRefreshLayout.setOnRefreshListener(this);
        lvGoodsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            //当滚动状态发生改变时触发
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // getCount includes the footer row, so with 20 entries the count is 21 and the
                // load starts once position 20 is the last visible one while scrolling has
                // stopped.
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1 && !isLoading) {
                    layoutFootLoading.setVisibility(VISIBLE);
                    tvFootLoad.setVisibility(GONE);
                    // On an empty list tvLoading shows progress instead, so the footer stays
                    // hidden.
                    if (adapter.getCount() > 0) {
                        footView.setVisibility(VISIBLE);
                    }
                    // Marks this as a next-page load, so the response is appended rather than
                    // replacing the list.
                    isPullRefresh = false;
                    refresh(category);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // If there are no child views, isTop stays false and swipe refresh is disabled.
                boolean isTop  = false;
                if (lvGoodsList != null && lvGoodsList.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean isFirstViewVisible = lvGoodsList.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean isTopFirstVisible = lvGoodsList.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    isTop = isFirstViewVisible && isTopFirstVisible;
                }
                // Pull-to-refresh works only when the first row's top edge is at 0; otherwise a
                // downward drag scrolls the list.
                swipeRefreshLayout.setEnabled(isTop);
            }
        });

        tvReload.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                onRefresh();
            }
        });

        lvGoodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows at or past the end of goodsList, such as the footer, open nothing.
                if (position < goodsList.size()) {
                    HealthyEntity item_detail = (HealthyEntity) goodsList.get(position);
                    Intent intent = new Intent(mContext, HealthyDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("healthy_detail", item_detail);
                    bundle.putInt("type",category);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            }
        });
    }

    /**
     * The cache key is "last_healthy_" plus the category. On a hit, the list is built without a
     * request, and category is set only here; on a miss, refresh sets it. A non-empty cached array
     * also advances page, so the next request asks for the following page.
     */
    public void showLocal(final int category) {
        String healthyData = RhythmUtil.getValue("last_healthy_"+category);
        if (!TextUtils.isEmpty(healthyData)){
            this.category = category;
            buildGoodsList(healthyData);
        }else {
            refresh(category);
        }
    }

    /**
     * tvLoading appears only while the adapter is empty, and tvReload is hidden until a failure
     * with nothing to show brings it back.
     */
    public void refresh(final int category){
        this.category = category;

        tvReload.setVisibility(GONE);
        if (adapter.getCount() == 0){
            tvLoading.setVisibility(VISIBLE);
        }

        isLoading = true;
        HealthyServer.getHealthyOnMainThread( new IHttpCallback() {
            @Override
            public void onResponse(Object message) {
                isLoading = false;
                swipeRefreshLayout.setRefreshing(false);
                String json = message.toString();
                tvLoading.setVisibility(GONE);
                // The exact replies "1", "-1" and "-2" are error codes handled by buildGoodsError;
                // any other text is treated as a JSON array.
                if (json.equals("1")){
                    buildGoodsError(json);
                }else if (json.equals("-1")){
                    buildGoodsError(json);
                }else if (json.equals("-2")){
                    buildGoodsError(json);
                }else {
                    // Once data arrives, the bottom-load footer is hidden again.
                    if (lvGoodsList.getFooterViewsCount()>0) {
                        footView.setVisibility(GONE);
                    }
                    buildGoodsList(json);
                }
            }
        } , page,this.category);
    }

    /**
     * Number of entries loaded so far across all pages.
     */
    public int getGoodsCount(){
        if (goodsList !=null) {
            return goodsList.size();
        }
        return 0;
    }

    /**
     * For the first page of category 0, rows cached under "first_load_goods" are shown as a
     * fallback. If the list is still empty, the reload button appears. Otherwise, after 500 ms the
     * footer swaps its spinner for text. A toast naming the error (data, server or network)
     * appears only while the main activity's swipBaseView has index 3 selected.
     */
    private void buildGoodsError(String errorCode){
        if (page == 1&& category == 0) {
            String json = RhythmUtil.getValue("first_load_goods");
            if (!TextUtils.isEmpty(json)) {
                buildGoodsList(json);
            }
        }
        if (adapter.getCount() == 0) {
            tvReload.setVisibility(VISIBLE);
        }else {
           handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                   tvFootLoad.setVisibility(VISIBLE);
                   layoutFootLoading.setVisibility(GONE);
               }
           },500);

        }

        if (RhythmMainActivity._instance != null && RhythmMainActivity._instance.swipBaseView != null
                && RhythmMainActivity._instance.swipBaseView.getSelectIndex() == 3) {
            if (errorCode.equals("1")){
                ToastTool.showToast("数据异常");
            }else if (errorCode.equals("-1")){
                ToastTool.showToast("服务器异常");
            }else if (errorCode.equals("-2")) {
                ToastTool.showToast("网络异常");
            }
        }
    }


    /**
     * A non-empty batch drops older entries with the same id before appending, so a repeated item
     * moves to the end. For example, ids 1,2,3 plus a batch 3,4 give 1,2,3,4 with the new copy of
     * 3. An empty array hides the footer after 500 ms and shows a "no more" toast without changing
     * page. A parse failure is only printed, leaving the list and page as they were.
     */
    private void buildGoodsList(String json) {
        try {
            JSONArray items = new JSONArray(json);
            if (items.length()>0) {
                if (isPullRefresh){
                    goodsList.clear();
                }
                List<HealthyEntity> entitys = new ArrayList<HealthyEntity>();
                List<HealthyEntity> newList = JSONObject.parseArray(items.toString(), HealthyEntity.class);
                for (int i = 0; i < newList.size(); i++) {
                    HealthyEntity entity = newList.get(i);

                    for (int j = 0; j < goodsList.size();j++){
                        if (((HealthyEntity) goodsList.get(j)).id == entity.id) {
                            goodsList.remove(j);
                        }
                    }
                    entitys.add(entity);
                }
                page++;
                goodsList.addAll(entitys);
                adapter.notifyDataSetChanged();

            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        footView.setVisibility(GONE);
                    }
                },500);
                ToastTool.showToast("没有更多了...");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        // Also run by the reload button; starting again from page 1 with isPullRefresh set makes
        // the response replace the current rows.
        isPullRefresh = true;
        page=1;
        refresh(category);
    }
}
