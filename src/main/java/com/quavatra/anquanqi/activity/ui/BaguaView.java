/*
 * Shows a pull-to-refresh list of feed entries of one type, fetched page by page from BaguaServer.
 * freshList records the type, requests the current page and, on success, either replaces the list
 * (after a pull) or appends to it, then advances the page counter. Scrolling to the bottom loads
 * the next page until the cap is reached. For type 5, the first page gets an extra top entry built
 * from a stored setting. Tapping a row opens the entry either in AdTextActivity or in
 * WebDetailActivity.
 */
package com.quavatra.anquanqi.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.activity.AdTextActivity;
import com.quavatra.anquanqi.activity.RhythmMainActivity;
import com.quavatra.anquanqi.activity.WebDetailActivity;
import com.quavatra.anquanqi.adapter.BaguaListViewAdapter;
import com.quavatra.anquanqi.listener.IHttpCallback;
import com.quavatra.anquanqi.model.BaguaEntity;
import com.quavatra.anquanqi.net.BaguaServer;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.view.XListView;

import java.util.ArrayList;
import java.util.List;

public class BaguaView extends LinearLayout implements XListView.IXListViewListener {
    private Context mContext;
    private TextView tvLoading;// 加载提示
    private XListView lvBagua;
    private BaguaListViewAdapter adapter;
    /**
     * Shared by the adapter and the click handler, which reads it with a one-row offset.
     */
    private List<Object> baguaList = new ArrayList<>();
    /**
     * The type of the most recent request; it is reused by scrolling and refresh and passed on to
     * the detail screen.
     */
    private int type = 0;
    private int page = 1;// 下拉刷新的页码
    /**
     * Bottom-scroll loads stop once page reaches 5, so scrolling fetches at most up to page 4.
     */
    private int total_page = 5;
    /**
     * True after a pull refresh: the next success clears the list first, and a failure writes into
     * the loading text.
     */
    private boolean isPullRefresh = false;

    public BaguaView(Context context) {
        super(context);
        initWithContext(context);
    }

    public BaguaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    public BaguaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWithContext(context);
    }

    private void initWithContext(Context context) {
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.view_bagua_list, this);
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        tvLoading = (TextView) findViewById(R.id.tvLoading);
        lvBagua = (XListView) findViewById(R.id.bagua_list);
    }

    private void initData() {
        adapter = new BaguaListViewAdapter(mContext);
        adapter.setData(baguaList);
        lvBagua.setAdapter(adapter);
        // The loading text stays visible until the first successful response hides it.
        tvLoading.setVisibility(VISIBLE);
    }

    private void bindListener() {
        lvBagua.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is not a data item, so row 3 maps to baguaList index 2.
                if (position > 0) {
                    BaguaEntity bagua = (BaguaEntity) baguaList.get(position - 1);
                    if (bagua != null) {
                        // Entries whose image address contains the book host go to AdTextActivity,
                        // which receives only the URL.
                        if (bagua.contentImg != null && bagua.contentImg.contains("book.vendor.example")) {
                            Intent intent = new Intent(mContext, AdTextActivity.class);
                            intent.putExtra("ad_detail_url", bagua.url);
                            mContext.startActivity(intent);
                        } else {
                            Intent intent = new Intent(mContext, WebDetailActivity.class);
                            intent.putExtra("web_detail", bagua);
                            intent.putExtra("web_detail_type", type);
                            mContext.startActivity(intent);
                        }
                    }
                }
            }
        });
        lvBagua.setXListViewListener(this);
        lvBagua.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // 判断是否已经滑到最后一个Item
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        // A bottom-scroll load must append, so the pull flag is cleared before the
                        // request.
                        isPullRefresh = false;
                        // 加载更多数据
                        if (page < total_page) {
                            freshList(type);
                        } else {
                            ToastTool.showToast("没有更多了...");
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public void freshList(final int type) {
        this.type = type;
        BaguaServer.baguaXmlOnMainThread(new IHttpCallback() {
            @Override
            public void onResponse(Object result) {
                // Ends the pull animation on every response, whether it succeeded or failed.
                lvBagua.stopRefresh();
                if (result == null) {
                    // The failure toast appears only while the main screen's selected index is 3.
                    if (RhythmMainActivity._instance != null
                            && RhythmMainActivity._instance.swipBaseView != null
                            && RhythmMainActivity._instance.swipBaseView.getSelectIndex() == 3) {
                        ToastTool.showToast("网络异常");
                    }
                    if (isPullRefresh) {
                        tvLoading.setText("网络异常");
                    }
                } else {
                    try {
                        List newItems = (List) result;
                        // Only the first page of type 5 gets the extra entry, so later pages and
                        // pull refreshes of other types never add it.
                        if (page == 1 && type == 5) {
                            String splash = RhythmUtil.getValue("self_splash");
                            if (!TextUtils.isEmpty(splash)) {
                                BaguaEntity entity = new BaguaEntity();
                                // The setting is split on '|' and fields 4, 6 and 5 become the
                                // title, image and URL; a value with fewer than seven fields
                                // throws, the catch below absorbs it, and that whole page is
                                // dropped.
                                entity.title = splash.split("\\|")[4];
                                entity.contentImg = "http://book.vendor.example/doukou/" + splash.split("\\|")[6];
                                entity.url = "http://book.vendor.example/doukou/" + splash.split("\\|")[5];
                                newItems.add(0, entity);
                            }
                        }
                        // The page number advances only after a successful response, so a failed
                        // page is requested again next time.
                        page++;
                        if (isPullRefresh) {
                            baguaList.clear();
                        }
                        baguaList.addAll(newItems);
                        tvLoading.setVisibility(GONE);
                        adapter.setData(baguaList);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, type, page);
    }

    @Override
    public void onRefresh() {
        // A pull restarts from page 1 and clears the list once the reply arrives.
        isPullRefresh = true;
        tvLoading.setVisibility(GONE);
        page = 1;
        freshList(type);
    }
}
