/*
 * Shows the same paged, pull-to-refresh HealthyEntity list as a RecyclerView, but with a footer
 * outside the list and with native express ads placed among the rows. refresh sends the page and
 * category to HealthyServer. Its callback passes the three error strings to buildGoodsError and
 * any other reply to buildGoodsList, which filters titles, appends or replaces rows and advances
 * page. When check_info is non-empty and VipCenter.isVip returns non-zero, the first qualifying
 * batch requests ads from mADManager. onADLoaded places them at fixed offsets and records each
 * ad's position in mAdViewPositionMap, which onADClosed uses to remove that ad. Later batches
 * reuse the stored ads, placed at offsets within the new batch. Footer visibility, not a flag,
 * decides whether a bottom load may start.
 */
package com.quavatra.anquanqi.activity.ui;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVUser;
import com.quavatra.addam.AdHelper;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.activity.RhythmMainActivity;
import com.quavatra.anquanqi.adapter.BaguaRecycleViewAdapter;
import com.quavatra.anquanqi.listener.IHttpCallback;
import com.quavatra.anquanqi.model.HealthyEntity;
import com.quavatra.anquanqi.net.HealthyServer;
import com.quavatra.anquanqi.vip.VipCenter;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ToastTool;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class HealthyView1 extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener{

    private Context mContext;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView lvGoodsList;
    private TextView tvLoading,tvReload,tvFootLoad;
    private LinearLayoutManager mLinearLayoutManager;
    private LinearLayout footView,layoutFootLoading;
    private BaguaRecycleViewAdapter adapter;
    private int page = 1;
    private List<Object> goodsList = new ArrayList<Object>();
    private int category = 0;
    private boolean isPullRefresh =false;
    private Handler handler = new Handler();
    /**
     * Ads kept from an ad load for reuse in later batches; onADLoaded replaces them only while
     * fewer than 4 are stored.
     */
    private List<NativeExpressADView> mAdDataList = new ArrayList<>();
    /**
     * Adapter position each ad view was inserted at; read back when that ad is closed.
     */
    private Map<NativeExpressADView, Integer> mAdViewPositionMap = new HashMap<NativeExpressADView, Integer>();
    private NativeExpressAD mADManager;
    /**
     * Offset of the first ad: 3 when the batch was the first page, 1 for later pages.
     */
    private int FIRST_AD_POSITION = 3;
    /**
     * Ads are spaced ITEMS_PER_AD + 1 = 6 positions apart, leaving 5 rows between them.
     */
    private final int ITEMS_PER_AD = 5;
    /**
     * Read once at setup; ads are placed only when it is non-empty.
     */
    private String check_info;

    public HealthyView1(Context context) {
        super(context);
        mContext = context;
        onCreateView();
    }

    public HealthyView1(Context context, AttributeSet atrs) {
        super(context, atrs);
        mContext = context;
        onCreateView();
    }

    public void onCreateView() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View layout = layoutInflater.inflate(R.layout.view_goods_list1, this);

        swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.title_bg_color);

        lvGoodsList = (RecyclerView) layout.findViewById(R.id.goods_list);
        // Tells RecyclerView its own size does not change with adapter contents, so content
        // changes need no relayout of the list itself.
        lvGoodsList.setHasFixedSize(true);

        // The footer comes from the inflated layout, not from the adapter, so it adds no row to
        // the item count.
        footView = (LinearLayout) findViewById(R.id.layoutFoot);
        layoutFootLoading = (LinearLayout)findViewById(R.id.layoutFootLoading);
        tvFootLoad = (TextView)findViewById(R.id.tvFootLoad);
        footView.setVisibility(GONE);

        mLinearLayoutManager = new LinearLayoutManager(mContext);
        lvGoodsList.setLayoutManager(mLinearLayoutManager);

        tvLoading = (TextView) layout.findViewById(R.id.tvLoading);
        tvReload = (TextView) layout.findViewById(R.id.tvReload);
        initData();
        bindListener();
    }

    private void initData(){
        adapter = new BaguaRecycleViewAdapter(mContext);
        adapter.setData(goodsList);
        lvGoodsList.setAdapter(adapter);

        check_info = RhythmUtil.getValue("check_info");
        // Creates mADManager, which buildGoodsList calls loadAD on, so it must exist before any
        // batch is built.
        initNativeExpressAD2();
    }

    private void bindListener(){
        swipeRefreshLayout.setOnRefreshListener(this);

        lvGoodsList.addOnScrollListener(new RecyclerView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // A load starts only while no load is running: the footer becomes visible with its
                // spinner when a load starts, is hidden again after a successful response, and
                // shows its text instead after a failed one.
                if ((footView.getVisibility() == View.GONE || tvFootLoad.getVisibility() == View.VISIBLE) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    //获取最后一个可见的ItemPosition
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                    // The load starts only if at least one child is laid out and the last visible
                    // index reaches the final item. With 12 items, index 11 being visible starts
                    // it; an empty list starts nothing here.
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    int totalItemCount = layoutManager.getItemCount();

                    // 判断是否滚动到底部
                    boolean isBottom = layoutManager.getChildCount() > 0 && lastVisibleItem >= (totalItemCount - 1);
                    if (isBottom) {
                        // Next-page load, so the response is appended rather than replacing the
                        // rows.
                        isPullRefresh = false;
                        footView.setVisibility(VISIBLE);
                        layoutFootLoading.setVisibility(VISIBLE);
                        tvFootLoad.setVisibility(GONE);
                        refresh(category);
                    }
                }
            }
        });

        tvReload.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                onRefresh();
            }
        });

    }

    /**
     * On a cache hit, both category and the adapter's category are set here before building from
     * the cached JSON. On a miss, refresh sets them.
     */
    public void showLocal(final int category) {
        String healthyData = RhythmUtil.getValue("last_healthy_"+category);
        if (!TextUtils.isEmpty(healthyData)){
            this.category = category;
            adapter.setCategory(category);
            buildGoodsList(healthyData);
        }else {
            refresh(category);
        }
    }

    /**
     * Unlike HealthyView, nothing else blocks a second request; the footer check in the scroll
     * listener is the only guard.
     */
    public void refresh(final int category){
        this.category = category;
        adapter.setCategory(category);

        tvReload.setVisibility(GONE);
        if (adapter.getItemCount() == 0){
            tvLoading.setVisibility(VISIBLE);
        }

        HealthyServer.getHealthyOnMainThread( new IHttpCallback() {
            @Override
            public void onResponse(Object message) {
                swipeRefreshLayout.setRefreshing(false);
                String json = message.toString();
                tvLoading.setVisibility(GONE);
                if (json.equals("1")){
                    buildGoodsError(json);
                }else if (json.equals("-1")){
                    buildGoodsError(json);
                }else if (json.equals("-2")){
                    buildGoodsError(json);
                }else {
                    // Hiding the footer on success reopens the scroll listener's gate for the next
                    // bottom load.
                    if (footView.getVisibility() == VISIBLE) {
                        footView.setVisibility(GONE);
                    }
                    buildGoodsList(json);
                }
            }
        } , page,this.category);
    }

    /**
     * Size of goodsList, the list given to the adapter.
     */
    public int getGoodsCount(){
        if (goodsList !=null) {
            return goodsList.size();
        }
        return 0;
    }

    /**
     * Same fallback as the list version: cached "first_load_goods" rows for page 1 of category 0,
     * then the reload button if still empty. Here the footer switches to its text at once, which
     * also reopens the scroll gate so a later rest at the bottom retries. A toast naming the error
     * appears only while swipBaseView has index 3 selected.
     */
    private void buildGoodsError(String errorCode){
        if (page == 1&& category == 0) {
            String json = RhythmUtil.getValue("first_load_goods");
            if (!TextUtils.isEmpty(json)) {
                buildGoodsList(json);
            }
        }
        if (adapter.getItemCount() == 0) {
            tvReload.setVisibility(VISIBLE);
        } else {
            // 底部加载条换成"没有更多了"
            layoutFootLoading.setVisibility(GONE);
            tvFootLoad.setVisibility(VISIBLE);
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
     * Parses a JSON array; entries in goodsList that are not HealthyEntity are left out of the id
     * check. A parse failure is only printed and leaves list and page unchanged, and an empty
     * array only shows a "no more" toast.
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
                        if (goodsList.get(j) instanceof HealthyEntity) {
                            if (((HealthyEntity) goodsList.get(j)).id == entity.id) {
                                goodsList.remove(j);
                            }
                        }
                    }
                    // The older copy with the same id has already been removed above, so an entity
                    // whose title contains one of these three strings drops out of the list
                    // entirely.
                    if (!entity.title.contains("性")&&!entity.title.contains("阴茎")
                            &&!entity.title.contains("阴道")) {
                        entitys.add(entity);
                    }
                }
                // page advances even when every entity in the batch was filtered out.
                page++;
                goodsList.addAll(entitys);
                adapter.notifyDataSetChanged();

                if (!TextUtils.isEmpty(check_info)){
                    if (VipCenter.isVip( AVUser.getCurrentUser()) != 0) {

                        // The first time, four ads are requested asynchronously; they are placed
                        // later in onADLoaded rather than here.
                        if (mAdDataList.size() == 0) {
                            mADManager.loadAD(4);
                        } else {
                            // startPos is the index of the first new row when the batch sits at
                            // the end. Example: 30 items after a 10-row later page gives startPos
                            // 20 and FIRST_AD_POSITION 1, so ads go to 21 and 27; i=2 gives 33,
                            // placed only if the item count then exceeds 33.
                            int startPos = adapter.getItemCount() - entitys.size();
                            // page was just incremented, so 2 here means this batch was the first
                            // page.
                            if (page == 2) {
                                FIRST_AD_POSITION = 3;
                            } else {
                                FIRST_AD_POSITION = 1;
                            }
                            for (int i = 0; i < mAdDataList.size(); i++) {
                                // Each ad i lands at first offset + batch start + 6·i; positions
                                // at or past the current item count are skipped.
                                int position = FIRST_AD_POSITION + startPos + i * ITEMS_PER_AD + i;
                                if (position < adapter.getItemCount()) {
                                    NativeExpressADView adView = mAdDataList.get(i);
                                    mAdViewPositionMap.put(adView, position);
                                    adapter.addADViewToPosition(position, mAdDataList.get(i));
                                    adapter.notifyItemInserted(position);
                                }
                            }
                        }

                    }
                }

            } else {

                ToastTool.showToast("没有更多了...");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        isPullRefresh = true;
        page=1;
        refresh(category);
    }

    /**
     * 加载广告
     *
     */
    private void initNativeExpressAD2() {

        // Ads span the full width, and the SDK chooses their height.
        ADSize adSize = new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);

        mADManager = new NativeExpressAD( mContext, adSize, AdHelper.gdt_banner_id,
                new NativeExpressAD.NativeExpressADListener() {
                    @Override
                    public void onNoAD(AdError error) {
                    }

                    @Override
                    public void onADLoaded(List<NativeExpressADView> adList) {

                        // Logs a Umeng analytics event for each ad load.
                        MobclickAgent.onEvent( mContext, "gdt_native_show");

                        if (mAdDataList != null && mAdDataList.size() < 4) {
                            mAdDataList.clear();
                            mAdDataList.addAll(adList);
                        }

                        // Uses the same first offset rule as buildGoodsList but counts from
                        // position 0, so on the first page ads go to 3, 9, 15 and 21, each only if
                        // below the item count.
                        if (page == 2) {
                            FIRST_AD_POSITION = 3;
                        } else {
                            FIRST_AD_POSITION = 1;
                        }

                        for (int i = 0; i < adList.size(); i++) {
                            int position = FIRST_AD_POSITION + i * ITEMS_PER_AD + i;
                            if (position < adapter.getItemCount()) {
                                NativeExpressADView adView = adList.get(i);
                                mAdViewPositionMap.put(adView, position);
                                adapter.addADViewToPosition(position, adList.get(i));
                                adapter.notifyItemInserted(position);
                            }
                        }
                    }

                    @Override
                    public void onRenderFail(NativeExpressADView adView) {
                    }

                    @Override
                    public void onRenderSuccess(NativeExpressADView adView) {

                    }

                    @Override
                    public void onADExposure(NativeExpressADView adView) {
                    }

                    @Override
                    public void onADClicked(NativeExpressADView adView) {

                        // Logs a Umeng analytics event for an ad click.
                        MobclickAgent.onEvent( mContext, "gdt_native_click");
                    }

                    @Override
                    public void onADClosed(NativeExpressADView adView) {

                        MobclickAgent.onEvent( mContext, "gdt_native_close");
                        if (adapter != null) {
                            // Looks up the position recorded when this ad was inserted and removes
                            // the ad from the adapter at that spot.
                            int removedPosition = mAdViewPositionMap.get(adView);
                            adapter.removeADView(removedPosition, adView);
                        }
                    }

                    @Override
                    public void onADLeftApplication(NativeExpressADView adView) {
                    }

                    @Override
                    public void onADOpenOverlay(NativeExpressADView adView) {
                    }

                    @Override
                    public void onADCloseOverlay(NativeExpressADView adView) {
                    }
                });
    }



}
