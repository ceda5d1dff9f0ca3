/*
 * Builds the app's main tabbed screen on top of SlideTabView. init creates the page views, adds
 * the shopping and forum pages only when the stored check_info and forum_channel values are
 * non-empty, and registers tab icons and labels in the same order. Each slide to a tab comes back
 * through slideToIndex, which maps the physical tab index to a fixed logical position from 0 to 5
 * and rebuilds the shared header (title, left and right buttons, month arrows) for that page. The
 * stored position then decides which page gets resume, reload and activity-result calls, and exit
 * shows a dialog that can finish the hosting Activity.
 */
package com.quavatra.anquanqi.activity.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.avos.avoscloud.AVUser;
import com.quavatra.addam.ExitAdHelper;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.activity.RhythmMainActivity;
import com.quavatra.anquanqi.activity.SettingsActivity;
import com.quavatra.anquanqi.reader.activity.NovelActivity;
import com.quavatra.anquanqi.shopping.ui.CareView;
import com.quavatra.anquanqi.view.slideview.SlidePositionListener;
import com.quavatra.anquanqi.view.slideview.SlideTabView;
import com.quavatra.anquanqi.vip.VipCenter;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.forum.ForumMainView;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.Locale;

/**
 * 滑动试图适配器
 *
 */
public class SwipBaseView extends SlideTabView implements SlidePositionListener {
    private Context mContext;
    private Resources res;
    private NewRhythmView rhythmView; // 月经周期视图
    private MenstruationAnalyzView mensAnalyzView; // 经期分析视图
    private MoreView moreView; // 更多视图
    private CosmetologyView cosmetologyView; // 美容美妆
    /**
     * Stays null when check_info is empty, so every use below is null-checked.
     */
    private CareView careView; // 购物护理
    /**
     * Stays null when forum_channel is empty; each branch of slideToIndex checks it before
     * touching the forum page.
     */
    private ForumMainView forumView; // 论坛
    // 当前选择的position
    private int selectPosition = 0;
    /**
     * Read once at construction, so the calendar header set in slideToIndex shows the month from
     * when this view was built.
     */
    private Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
    // 是否退出
    private boolean isExit;
    /**
     * Both stay empty until init reads them, and slideToIndex reads them on every call to map tab
     * indexes, so they must be loaded before the first slideToIndex.
     */
    private String check_version = "";
    private String forum_channel = "";
    //  构造方法
    public SwipBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipBaseView(Context context) {
        super(context);
        init();
    }

    /**
     * Builds the pages in tab order, then picks the matching icon and label arrays, then selects
     * tab 0. Each addBodyView call must line up with the same index in the setParamters arrays.
     */
    private void init() {
        //初始化自身的值
        this.setStatus(false);
        mContext = getContext();
        res = mContext.getResources();
        this.setSlideListener(this);

        rhythmView = new NewRhythmView(mContext);
        rhythmView.setOnRhythmChangeListener(new NewRhythmView.IRhythmChange() {
            @Override
            public void RhythmChange(String showTitle, String showSubTitle) {
                // The rhythm view can report title changes while another tab is shown; this guard
                // keeps those updates from overwriting that tab's header.
                if (selectPosition !=0)
                    return;

                tvTitle.setText(showTitle);
                imgRight.setVisibility(View.VISIBLE);
                imgPreMonth.setVisibility(View.VISIBLE);
                imgNextMonth.setVisibility(View.VISIBLE);
                imgRight.setImageResource(R.drawable.icon_rhythm_settings);
            }
        });
        rhythmView.setTodatView(tvLeft);
        this.addBodyView(rhythmView); // 添加月经周期视图
        mensAnalyzView = new MenstruationAnalyzView(mContext);
        this.addBodyView(mensAnalyzView); // 经期分析
        // An empty value drops its page and its tab, giving four, five or six tabs in all.
        check_version = RhythmUtil.getValue("check_info");
        forum_channel = RhythmUtil.getValue("forum_channel");//论坛频道名称
        if (!TextUtils.isEmpty(check_version)) {
            careView = new CareView(mContext);
            this.addBodyView(careView); // 购物护理
        }

        if(!TextUtils.isEmpty(forum_channel)){
            forumView = new ForumMainView(mContext);
            forumView.showForumTop(false);
            forumView.setDefultIcon(R.drawable.default_user_icon1);
            forumView.queryCondition(CommonData.PACKAGENAME);
            this.addBodyView(forumView); // 论坛
        }
        // Cosmetology and more are always added last, so their physical index depends on how many
        // optional pages came before.
        cosmetologyView = new CosmetologyView(mContext);
        this.addBodyView(cosmetologyView); // 添加美容美妆

        moreView = new MoreView(mContext);
        this.addBodyView(moreView); // 渲染更多视图


        // 设置参数
        if (!TextUtils.isEmpty(check_version) && !TextUtils.isEmpty(forum_channel)) {

            // Both optional pages are present, so the six tabs line up one to one with logical
            // positions 0 to 5.
            this.setParamters(new int[]{
                            R.drawable.jilu_normal, R.drawable.fenxi_normal, R.drawable.gouwu_normal,
                            R.drawable.quanzi_normal,
                            R.drawable.meirong_normal, R.drawable.more_normal},
                    new int[]{
                            R.drawable.jilu_choose, R.drawable.fenxi_click, R.drawable.gouwu_choose, R.drawable.quanzi_choose,
                            R.drawable.meirong_choose, R.drawable.more_choose},
                    new String[]{res.getString(R.string.tab_rhythm_dcalander), "分析", res.getString(R.string.tab_shopping),
                            res.getString(R.string.tab_forum),
                            res.getString(R.string.tab_cosmetology), res.getString(R.string.tab_more)});
        }
        else if (!TextUtils.isEmpty(check_version) && TextUtils.isEmpty(forum_channel)){

            // Shopping only: five tabs, and the forum slot (position 3) is skipped.
            this.setParamters(new int[]{
                            R.drawable.jilu_normal, R.drawable.fenxi_normal, R.drawable.gouwu_normal,
                            R.drawable.meirong_normal, R.drawable.more_normal},
                    new int[]{
                            R.drawable.jilu_choose, R.drawable.fenxi_click, R.drawable.gouwu_choose,
                            R.drawable.meirong_choose, R.drawable.more_choose},
                    new String[]{res.getString(R.string.tab_rhythm_dcalander), "分析", res.getString(R.string.tab_shopping),
                            res.getString(R.string.tab_cosmetology), res.getString(R.string.tab_more)});

        }else if(TextUtils.isEmpty(check_version) && !TextUtils.isEmpty(forum_channel)){

            // Forum only: five tabs, and the shopping slot (position 2) is skipped.
            this.setParamters(new int[]{
                            R.drawable.jilu_normal, R.drawable.fenxi_normal, R.drawable.quanzi_normal,
                            R.drawable.meirong_normal, R.drawable.more_normal},
                    new int[]{
                            R.drawable.jilu_choose, R.drawable.fenxi_click, R.drawable.quanzi_choose,
                            R.drawable.meirong_choose, R.drawable.more_choose},
                    new String[]{res.getString(R.string.tab_rhythm_dcalander), "分析",
                            res.getString(R.string.tab_forum), res.getString(R.string.tab_cosmetology),
                            res.getString(R.string.tab_more)});

        }else{
            // Neither optional page: four tabs, calendar, analysis, cosmetology and more.
            this.setParamters(new int[]{
                            R.drawable.jilu_normal, R.drawable.fenxi_normal,
                            R.drawable.meirong_normal, R.drawable.more_normal},
                    new int[]{
                            R.drawable.jilu_choose, R.drawable.fenxi_click, R.drawable.meirong_choose,
                            R.drawable.more_choose},
                    new String[]{res.getString(R.string.tab_rhythm_dcalander), "分析",
                            res.getString(R.string.tab_cosmetology), res.getString(R.string.tab_more)});
        }
        // Runs the position 0 header setup once the pages and both stored values are ready.
        this.slideToIndex(0);
        this.setTouchFliterEnable(false);
    }

    @Override
// 触屏滑动
    public void slideToIndex(int index) {
        // selectPosition starts as the physical index and is shifted below into the logical
        // position (0 calendar, 1 analysis, 2 shopping, 3 forum, 4 cosmetology, 5 more).
        selectPosition = index;
        // 清理掉所有的事件
        imgRight.setOnClickListener(null);
        tvLeft.setOnClickListener(null);
        imgPreMonth.setOnClickListener(null);
        imgNextMonth.setOnClickListener(null);
        rgGirl.setOnCheckedChangeListener(null);
        tvTitle.setVisibility(View.VISIBLE);
        // Forum without shopping: physical 2, 3 and 4 become 3, 4 and 5, skipping shopping.
        if(TextUtils.isEmpty(check_version) && !TextUtils.isEmpty(forum_channel)){
            if(index>1) {
                selectPosition = index + 1;
            }
        }else if(TextUtils.isEmpty(check_version) && TextUtils.isEmpty(forum_channel)){
            if(index>1) {
                selectPosition = index + 2;
            }
        }else if(!TextUtils.isEmpty(check_version) && TextUtils.isEmpty(forum_channel)){
            if(index>2) {
                selectPosition = index + 1;
            }
        }
        if (selectPosition == 0) { // 第一个的时候
            imgLeft.setVisibility(View.GONE);
            MobclickAgent.onEvent(mContext, "tab_anquanqi");
            // The header arrows and settings button are wired only when a saved RHYTHM value
            // exists. When it is empty, their listeners stay cleared.
            String saveDate = RhythmUtil.getValue("RHYTHM");
            tvLeft.setText("今天");
            // The hongbao view is shown only when check_info is set and VipCenter.isVip returns
            // non-zero for the current user.
            if(!TextUtils.isEmpty(check_version) && VipCenter.isVip(AVUser.getCurrentUser())!=0){
                webHongbao.setVisibility(View.VISIBLE);
            }else
                webHongbao.setVisibility(View.GONE);
            if(forumView!=null) forumView.setForumSelect(false);
            if (!TextUtils.isEmpty(saveDate)) {
                imgPreMonth.setVisibility(View.VISIBLE);
                imgNextMonth.setVisibility(View.VISIBLE);
                // Calendar.MONTH is zero-based, so a stored month of 2 is shown as 3月.
                tvTitle.setText(dateAndTime.get(Calendar.YEAR) + "年" + (dateAndTime.get(Calendar.MONTH) + 1) + "月");
                imgRight.setVisibility(View.VISIBLE);
                imgRight.setImageResource(R.drawable.icon_rhythm_settings);
                imgRight.setOnClickListener(new NoDoubleViewClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        Intent intent = new Intent(mContext, SettingsActivity.class);
                        mContext.startActivity(intent);
                    }
                });
                imgPreMonth.setOnClickListener(new NoDoubleViewClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        rhythmView.leftClick();


                    }
                });
                imgNextMonth.setOnClickListener(new NoDoubleViewClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        rhythmView.rightClick();
                    }
                });
                if (rhythmView != null) {
                    rhythmView.onResume(true);
                }
            }
        } else if (selectPosition == 1) { // 第1个的时候：分析
            MobclickAgent.onEvent(mContext, "tab_shopping");
            tvTitle.setText("分析");
            imgRight.setVisibility(View.GONE);
            imgLeft.setVisibility(View.GONE);
            tvLeft.setVisibility(View.GONE);
            webHongbao.setVisibility(View.GONE);
            imgPreMonth.setVisibility(View.GONE);
            imgNextMonth.setVisibility(View.GONE);
            if(forumView!=null) forumView.setForumSelect(false);
            if (mensAnalyzView != null) {
                mensAnalyzView.onResume();
            }
        } else if (selectPosition == 2) { // 第2个的时候：购物
            MobclickAgent.onEvent(mContext, "tab_shopping");
            tvTitle.setText(res.getString(R.string.tab_shopping));
            imgRight.setVisibility(View.VISIBLE);
            imgRight.setImageResource(R.drawable.icon_shopping_cart);
            imgLeft.setVisibility(View.GONE);
            tvLeft.setVisibility(View.GONE);
            webHongbao.setVisibility(View.GONE);
            imgPreMonth.setVisibility(View.GONE);
            imgNextMonth.setVisibility(View.GONE);
            if(forumView!=null) forumView.setForumSelect(false);
            // careView is handed the right header button while the shopping page is shown.
            if (careView != null) {
                careView.doAction1(imgRight);
            }
        } else if (selectPosition == 3) { // 第3个的时候：论坛
            MobclickAgent.onEvent(mContext, "tab_forum");
            tvTitle.setText("圈子");
            imgLeft.setVisibility(View.VISIBLE);
            imgLeft.setImageResource(R.drawable.post_email);
            imgRight.setVisibility(View.GONE);
            imgRight.setImageResource(R.drawable.bg_button_menu);
            tvLeft.setVisibility(View.GONE);
            imgPreMonth.setVisibility(View.GONE);
            imgNextMonth.setVisibility(View.GONE);
            webHongbao.setVisibility(View.GONE);
            // The forum page is marked selected here; every other branch marks it unselected, so
            // only this tab has it set. Its callback opens NovelActivity.
            if(forumView!=null) {
                forumView.setLeft(imgLeft);
                forumView.setRight(null);
                forumView.setForumSelect(true);
                forumView.getUnReadFromNet();
                forumView.bindCallback(new ForumMainView.IRhythmListener() {
                    @Override
                    public void onCallback() {
                        Intent intent = new Intent(mContext, NovelActivity.class);
                        mContext.startActivity(intent);
                    }
                });
            }
        } else if (selectPosition == 4) { // 第4个的时候：美容美妆
            MobclickAgent.onEvent(mContext, "tab_daren");
            tvTitle.setText(res.getString(R.string.tab_cosmetology));
            tvLeft.setVisibility(View.GONE);
            imgLeft.setVisibility(View.GONE);
            imgPreMonth.setVisibility(View.GONE);
            imgNextMonth.setVisibility(View.GONE);
            webHongbao.setVisibility(View.GONE);
            // 搜索
            if (cosmetologyView != null) {
                // The search button is handed to the cosmetology page before its icon is set to
                // the search image.
                cosmetologyView.setSearch(imgRight);
            }
            imgRight.setImageResource(R.drawable.icon_search);
            if(forumView!=null) forumView.setForumSelect(false);
        } else if (selectPosition == 5) { // 第5个的时候：更多的时候
            MobclickAgent.onEvent(mContext, "tab_more");
            tvTitle.setText("更多");
            imgRight.setVisibility(View.GONE);
            tvLeft.setVisibility(View.GONE);
            imgLeft.setVisibility(View.GONE);
            imgPreMonth.setVisibility(View.GONE);
            imgNextMonth.setVisibility(View.GONE);
            webHongbao.setVisibility(View.GONE);

            if(forumView!=null) forumView.setForumSelect(false);
        }
    }

    @Override
// 触屏滑动位置
    public void slideToPosition(float position) {

    }

    /**
     * Returns the logical position, not the physical tab index. With no optional pages, physical
     * tab 3 returns 5, so this value cannot be passed back to doSlidingToIndex as-is.
     */
    public int getSelectIndex() {
        return selectPosition;
    }

    /**
     * Takes a physical tab index and forwards it to the body view.
     */
    public void doSlidingToIndex(int mSelectIndex) {
        bodyView.slideToIndex(mSelectIndex);
    }

    public View getBodyView() {
        return bodyView;
    }

    /**
     * Refreshes the calendar only while it is the shown page.
     */
    public void onResume() {
        if (rhythmView != null && selectPosition == 0) {
            rhythmView.onResume(true);
        }
    }

    /**
     * Re-renders the calendar whatever tab is shown, unlike onResume.
     */
    public void loadDB() {
        if (rhythmView != null) {
            rhythmView.renderCalendar(true);
        }
    }

    /**
     * Reloads saved data only while the calendar page is shown.
     */
    public void loadSave() {
        if (rhythmView != null && selectPosition == 0) {
            rhythmView.loadSave();
        }
    }

    /**
     * These calls pass straight to the rhythm view at any position.
     */
    public void loadIllSave() {
        if (rhythmView != null) {
            rhythmView.loadIllSave();
        }
    }

    public void loadStars() {
        if (rhythmView != null) {
            rhythmView.loadStars();
        }
    }

    public void stopScroll() {
        if (rhythmView != null) {
            rhythmView.stopScroll();
        }
    }

    public void startScroll() {
        if (rhythmView != null) {
            rhythmView.startScroll();
        }
    }

    /**
     * Builds the calendar's extra content only while the calendar page is shown.
     */
    public void showOnes() {
        if (rhythmView != null && selectPosition == 0) {
            rhythmView.buildOnes();
        }
    }

    public MoreView getMoreView() {
        return moreView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the view whose position is selected: moreView for position 5,
        // rhythmView for position 0. Other positions drop the result.
        if (selectPosition == 5) {
            if (moreView != null) {
                moreView.onActivityResult(requestCode, resultCode, data);
            }
        }
        if (selectPosition == 0) {
            if (rhythmView != null) {
                rhythmView.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void onDestroy() {
    }

    public void scrollToTop() {
    }

    /**
     * Requires the context to be an Activity, since it is cast for the dialog and for finish. The
     * callback clears the static main-activity reference before finishing.
     */
    public int exit() {
        ExitAdHelper.popExitDialog((Activity) getContext(),
                () -> {
                    if (RhythmMainActivity._instance != null)
                        RhythmMainActivity._instance = null;
                    ((Activity) mContext).finish();
                });
        // Always returns 1, the value onKeyDown compares against.
        return 1;
    }

    /**
     * Any message it handles resets isExit to false.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }

    }
            ;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key always triggers exit's dialog. With exit returning 1, the comparison with 2
        // never holds, so the method returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (exit() == 2) {
                return super.onKeyDown(keyCode, event);
            }
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

}
