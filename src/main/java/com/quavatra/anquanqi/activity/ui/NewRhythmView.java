/*
 * Hosts a month calendar (MonthDateView) and the panel for the day picked on it, reading and
 * writing per-date DateModel and WeightModel rows through CommDao. The constructor runs init,
 * which inflates view_rhythm_detail, parses the RHYTHM setting, loads stored marks and wires
 * listeners. After that, the calendar's description callback sets clickDate, and the panel
 * handlers read and save against that date. Two maps, monthLove and monthDiary, keyed "year-month"
 * with day strings as values, record which days carry marks and are handed to the calendar for
 * drawing, so an edit updates both the stored row and the map. Month navigation moves dateAndTime
 * and resizes the calendar rows, while a daily text-and-image block, an optional ad and an
 * optional web page fill the rest of the layout.
 */
package com.quavatra.anquanqi.activity.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.quavatra.addam.AdHelper1;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.RhythmApp;
import com.quavatra.anquanqi.activity.IllActivity;
import com.quavatra.anquanqi.activity.OneActivity;
import com.quavatra.anquanqi.activity.RhythmMainActivity;
import com.quavatra.anquanqi.activity.SaveActivity;
import com.quavatra.anquanqi.common.RhythmUserCenter;
import com.quavatra.anquanqi.model.DateModel;
import com.quavatra.anquanqi.model.HistoryModel;
import com.quavatra.anquanqi.model.RhythmRecord;
import com.quavatra.anquanqi.net.OneServer;
import com.quavatra.anquanqi.view.MonthDateView;
import com.quavatra.anquanqi.view.MonthDateViewHelper;
import com.quavatra.anquanqi.view.ScrollBanner;
import com.quavatra.anquanqi.view.WeekDateView;
import com.quavatra.anquanqi.vip.VipCenter;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.db.WeightModel;
import com.quavatra.base.eventbus.MessageEvent;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.permission.PermissionsActivity;
import com.quavatra.base.permission.PermissionsChecker;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DateUtils;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.FileUtils;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.WeightSelect;
import com.quavatra.base.view.CustomScrollView;
import com.quavatra.base.view.WeekDayView;
import com.quavatra.base.view.anim.ViewExpandAnimation;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

public class NewRhythmView extends RelativeLayout {
    public MonthDateView monthDateView;
    private WeekDateView weekDateView;
    /**
     * Month on screen. leftClick, rightClick and initRhythmRows move it, and onResume replaces it.
     * CURRENT_YEAR, CURRENT_MONTH and CURRENT_DAY are copied from it once, at construction, and
     * are not reassigned, so they keep the construction date. Calendar.MONTH is zero-based, which
     * is why map keys and date strings add one to it.
     */
    private Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
    private int CURRENT_YEAR = dateAndTime.get(Calendar.YEAR);
    private int CURRENT_MONTH = dateAndTime.get(Calendar.MONTH);
    private int CURRENT_DAY = dateAndTime.get(Calendar.DATE);
    private TextView tvDescription, tvLunar, tvProbability, tvIll, tvSave, tvWeight, tvOneContent;
    private ImageView imgDes;
    /**
     * Selected day as year-month-day with month and day unpadded, so the fifth of March reads
     * Y-3-5 (built in onDataDescription). It stays empty until the calendar reports a day, which
     * is why the save and ill handlers check for a dash first.
     */
    private String clickDate = "";
    /**
     * Cycle length in days, passed as the first argument of setRhythmData. initData sets it to 28
     * unless RHYTHM has five parts, and onResume takes it from MonthDateViewHelper.getRhythmZhoqi.
     * Gap counts are reduced modulo this value, and getNextTime's threshold subtracts XJQ from it.
     */
    private int YJ_TIME;//月经周期
    /**
     * Duration in days paired with YJ_TIME. It is 5 by default in initData, RHYTHM's fifth part
     * when one exists, or MonthDateViewHelper.getRhythmDuration after onResume. getNextTime steps
     * back by it and sortList1 pads short runs up to it.
     */
    private int XJQ;
    private Context mContext;
    private String description = "";
    private TextView todayView;
    private AnimationSet animationSet;
    private CustomScrollView scrollView;
    private ScrollBanner instroduct, instroduct1;
    private LinearLayout layoutIll, layoutSave, rgRecordEnjoy, layoutWeight, layoutStars, layoutRhythmAmount;
    /**
     * A single map shared by getCondition: every call overwrites a_dateStr, and the map is then
     * passed to createOrUpdateModel. Save handlers therefore call getRecordByDate(clickDate) just
     * before saving, so that the condition names the same date as the model.
     */
    HashMap<String, Object> condition;
    private CheckBox cbJingStart, cbJingEnd, cbLove;
    private LinearLayout layoutAmount;
    private StarFrameView starView;
    private IRhythmChange iRhythmChange;
    private String nextTime = "";
    private WeekDayView week;
    private RhythmRecord lastRecord;
    /**
     * Days with d_love "1", keyed by "year-month" such as Y-3, with unpadded day strings such as
     * "5". The key format must match CURRENT_YEAR + "-" + (month + 1), or lookups return null and
     * the calendar shows no marks.
     */
    private HashMap<String, ArrayList<String>> monthLove = new HashMap<>();
    /**
     * Days having a note, an enjoy choice, ills or a weight, in the same key and value format as
     * monthLove; handlers add and remove days here as the records change.
     */
    private HashMap<String, ArrayList<String>> monthDiary = new HashMap<>();
    private RelativeLayout layoutOne, layoutnewAd;
    private ImageView imgOne, imgF5;
    private String check_version;
    /**
     * Static page address read once, by showBottomWebView during construction; when it is empty
     * then, the web view is hidden.
     */
    public static String home_book_url;

    /**
     * Hides and stops the scrolling of banner instroduct1; startScroll shows and restarts it.
     * initData makes the same choice from the login state.
     */
    public void stopScroll() {
        if (instroduct1 != null) {
            instroduct1.showScroll(false);
            instroduct1.stopScroll();
        }
    }


    public void startScroll() {
        if (instroduct1 != null) {
            instroduct1.showScroll(true);
            instroduct1.startScroll();
        }
    }

    /**
     * Fills the daily block from the cached values "forward" and "img_url". If either is empty, a
     * worker thread fetches fresh values; otherwise the cached text and image are shown at once on
     * the calling thread.
     */
    public void buildOnes() {
        final String  forward=RhythmUtil.getTodayValue("forward");
         String  _imgUrl=RhythmUtil.getTodayValue("img_url");
        if (TextUtils.isEmpty(forward)||TextUtils.isEmpty(_imgUrl)){
            // Network work runs on ThreadPool. View updates are posted back with
            // RhythmApp.runOnUiThread, because views may only be touched on the main thread.
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // The cache is cleared before downloading; values read after a download that
                    // returns "0" are taken as the new day's content.
                    RhythmUtil.clearToday();
                    // A result of "0" counts as success here. Any other result leads to the second
                    // attempt below, which passes true instead of false; if that also fails, the
                    // block keeps its current contents.
                    if ("0".equals(OneServer.download(false))) {
                        final String title=RhythmUtil.getTodayValue("forward");
                        final String imgUrl=RhythmUtil.getTodayValue("img_url");
                        String tempStr=title;
                        // Text is cut after its first full-width stop, keeping the stop: "ab。cd。"
                        // becomes "ab。". Text without one is shown whole.
                        if (title.contains("。")){
                            tempStr=title.substring(0,title.indexOf("。")+1);
                        }
                        final String finalStr = tempStr;
                        RhythmApp.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvOneContent.setText(finalStr);
                                ImageLoader.getInstance().displayImage(imgUrl, imgOne);
                            }
                        });
                    } else {
                        if ("0".equals(OneServer.download(true))) {
                            final String title=RhythmUtil.getTodayValue("forward");
                            final String imgUrl =RhythmUtil.getTodayValue("img_url");
                            String tempStr=title;
                            if (title.contains("。")){
                                tempStr=title.substring(0,title.indexOf("。")+1);
                            }
                            final String finalStr = tempStr;
                            RhythmApp.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tvOneContent.setText(finalStr);
                                    ImageLoader.getInstance().displayImage(imgUrl, imgOne);
                                }
                            });
                        }
                    }
                }
            });
        }else {
            // The cached path sets views directly, so buildOnes must be called on the main thread
            // when the cache is filled.
            String tempStr=forward;
            if (forward.contains("。")){
                tempStr=forward.substring(0,forward.indexOf("。")+1);
            }
            tvOneContent.setText(tempStr);
            ImageLoader.getInstance().displayImage(_imgUrl, imgOne);
        }

    }

    /**
     * Dispatches on view identity across the registered views. week is registered in bindListener
     * but matches no branch, so its clicks do nothing here.
     */
    private class MyClickListener extends NoDoubleViewClickListener {
        @Override
        public void onNoDoubleClick(View view) {
            if (view == layoutOne) {
                Intent i = new Intent(mContext, OneActivity.class);
                mContext.startActivity(i);
            } else if (view == imgF5){
                // Refresh first checks the storage write permission. If it is missing,
                // showFileDialog explains it and routes to PermissionsActivity, and
                // onActivityResult calls buildOnes once access is granted; otherwise the block is
                // refreshed right away.
                mPermissionsChecker = new PermissionsChecker(mContext);
                if (mPermissionsChecker.lacksPermissions(permissions)) {
                    showFileDialog();
                }else {
                    buildOnes();
                }
            } else if (view == layoutSave) {
                // The dash test means a day has been reported by the calendar; with clickDate
                // still empty the tap is ignored.
                if (!TextUtils.isEmpty(clickDate) && clickDate.contains("-")) {
                    Intent i = new Intent(mContext, SaveActivity.class);
                    i.putExtra("_date", clickDate);
                    mContext.startActivity(i);
                }
            } else if (view == layoutIll) {
                if (!TextUtils.isEmpty(clickDate) && clickDate.contains("-")) {
                    Intent i = new Intent(mContext, IllActivity.class);
                    i.putExtra("_date", clickDate);
                    i.putExtra("_des", description);
                    mContext.startActivity(i);
                }
            } else if (view == layoutWeight) {
                // selectWeight receives clickDate and reports the chosen text. The stored weight
                // is then queried again, and only if it is non-empty is the day added to
                // monthDiary and the calendar redrawn.
                WeightSelect.getInstance().selectWeight(mContext, clickDate, true, new WeightSelect.IWeightCallback() {
                    @Override
                    public void onCallback(String data) {
                        tvWeight.setText(data);
                        if (!TextUtils.isEmpty(getWeightByDate(clickDate).b_weight)) {
                            // md serves only to carry clickDate through the same split used
                            // elsewhere: Y-3-5 gives month key Y-3 and day "5".
                            WeightModel md = new WeightModel();
                            md.a_dateStr = clickDate;
                            if (!TextUtils.isEmpty(md.a_dateStr) && md.a_dateStr.contains("-")) {
                                String ym = md.a_dateStr.substring(0, md.a_dateStr.lastIndexOf("-"));
                                String d = md.a_dateStr.substring(md.a_dateStr.lastIndexOf("-") + 1, md.a_dateStr.length());
                                ArrayList<String> temp = new ArrayList<>();
                                if (monthDiary.containsKey(ym)) {
                                    temp = monthDiary.get(ym);
                                } else {
                                    monthDiary.put(ym, temp);
                                }
                                if (!temp.contains(d)) {
                                    temp.add(d);
                                }
                                loadDiaryRecord(temp);
                                onLoad();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Created by a field initializer, so it exists before the constructor body calls init and
     * bindListener attaches it.
     */
    private MyClickListener clickListener = new MyClickListener();

    public NewRhythmView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public NewRhythmView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }


    /**
     * Order matters: initHolder must find the views first, because initData, buildRhythmAmount,
     * bindListener and showAd all use the fields it sets.
     */
    private void init() {
        initHolder();
        initData();
        buildRhythmAmount();
        bindListener();
        showAd();
    }

    private AdHelper1.IAdCallback iAdCallback;
    /**
     * Hides the ad container and releases the native ad when check_info is empty or
     * VipCenter.isVip returns 0. Otherwise one of two ad calls is picked at random, weighted by
     * the two channel values.
     */
    private void showAd() {
        check_version = RhythmUtil.getValue("check_info");
        if (TextUtils.isEmpty(check_version) || VipCenter.isVip(AVUser.getCurrentUser())==0){
            layoutnewAd.setVisibility(GONE);
            AdHelper1.getInstance().releaseNative();
            return;
        }
        int gdt_banner = 0;
        int tou_banner = 0;
        String gdt_banner_channel = RhythmUtil.getValue("gdt_banner_channel");
        // Only the first character of a channel value is parsed as its weight. An empty value
        // counts as 0; a first character that is not a digit throws NumberFormatException out of
        // the constructor.
        if (!TextUtils.isEmpty(gdt_banner_channel)) {
            gdt_banner = Integer.parseInt(gdt_banner_channel.substring(0, 1));
        }
        String tou_banner_channel = RhythmUtil.getValue("tou_banner_channel");
        if (!TextUtils.isEmpty(tou_banner_channel)) {
            tou_banner = Integer.parseInt(tou_banner_channel.substring(0, 1));
        }
        int total = gdt_banner + tou_banner;
        if (total != 0) {
            Random random = new Random();
            // The draw is uniform over 1..total*10. With weights 3 and 1, total is 4 and the draw
            // is 1..40, so 1..30 (three quarters) pick showNative and 31..40 pick
            // showToutiaoBanner. With both weights 0 nothing is requested and the container keeps
            // its visibility.
            int ramdom = random.nextInt(total * 10) + 1;
            if (ramdom <= gdt_banner * 10) {
                AdHelper1.getInstance().showNative(layoutnewAd, iAdCallback);
            } else {
                AdHelper1.getInstance().showToutiaoBanner(layoutnewAd, 50);
            }
        }
    }
    {
        // Set in an instance initializer, which Java runs after super() and before the constructor
        // body, so iAdCallback is ready when init reaches showAd. A data value of "show" reveals
        // the container; any other value empties it, releases the native ad and hides it.
        iAdCallback = (new AdHelper1.IAdCallback() {
            @Override
            public void onCallback(String ad_action, Object data, int ad_type) {
                if ("show".equals(data.toString())){
                    layoutnewAd.setVisibility(VISIBLE);
                }else {
                    layoutnewAd.removeAllViews();
                    AdHelper1.getInstance().releaseNative();
                    layoutnewAd.setVisibility(GONE);
                }
            }
        });
    }
    private void initHolder() {
        // Inflating with this as the root attaches the layout's views to this RelativeLayout, so
        // the findViewById calls below search that content.
        LayoutInflater.from(mContext).inflate(R.layout.view_rhythm_detail, this);
        monthDateView = this.findViewById(R.id.monthDateView);
        tvDescription = this.findViewById(R.id.tvDescription);
        tvLunar = this.findViewById(R.id.tvLunar);
        tvLunar.setVisibility(GONE);
        tvProbability = this.findViewById(R.id.tvProbability);
        imgDes = this.findViewById(R.id.imgDes);
        cbJingStart = this.findViewById(R.id.cbJingStart);
        cbJingEnd = this.findViewById(R.id.cbJingEnd);
        cbLove = this.findViewById(R.id.cbLove);
        layoutIll = this.findViewById(R.id.layoutIll);
        layoutSave = this.findViewById(R.id.layoutSave);
        tvSave = this.findViewById(R.id.tvSave);
        rgRecordEnjoy = this.findViewById(R.id.rgRecordEnjoy);
        tvIll = this.findViewById(R.id.tvIllDes);
        layoutWeight = this.findViewById(R.id.layoutWeight);
        tvWeight = this.findViewById(R.id.tvWeight);
        layoutStars = this.findViewById(R.id.layoutStars);
        scrollView = this.findViewById(R.id.scroll);
        week = this.findViewById(R.id.week);
        weekDateView = this.findViewById(R.id.weekDate);
        instroduct1 = this.findViewById(R.id.instroduct1);
        instroduct = this.findViewById(R.id.instroduct);
        // The month view gets the scroll view, week header, week strip and banner so that it can
        // coordinate with them while it scrolls.
        monthDateView.setParentScrollView(scrollView, week, weekDateView, instroduct);
        layoutOne = this.findViewById(R.id.layoutOne);
        tvOneContent = this.findViewById(R.id.tvOneContent);
        imgOne = this.findViewById(R.id.imgOne);

        layoutAmount = this.findViewById(R.id.layoutAmount);
        layoutAmount.setVisibility(GONE);
        layoutRhythmAmount = this.findViewById(R.id.layoutRhythmAmount);

        layoutnewAd=this.findViewById(R.id.layout_Ad);
        imgF5= this.findViewById(R.id. img_f5);
    }


    private void initData() {
        // The banner scrolls only for users who are not logged in; logged-in users see it without
        // scrolling.
        if (!RhythmUserCenter.getInstance().isLogin()){
            instroduct1.showScroll(true);
            instroduct1.startScroll();
        }else {
            instroduct1.showScroll(false);
        }

        instroduct.showScroll(false);
        // 绑定动画
        animationSet = new AnimationSet(true);
        // Shrinks to half size around the view's centre over 300 ms. The single AnimationSet is
        // reused by the amount and enjoy check boxes as tap feedback.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(300);
        animationSet.addAnimation(scaleAnimation);

        // Sizes the calendar rows for the construction month before any data is drawn.
        initRhythmRows(CURRENT_YEAR, CURRENT_MONTH);

        starView = new StarFrameView(mContext);
        layoutStars.addView(starView);

        buildOnes();

        // Fills monthLove and monthDiary from storage; fromtime is false, so it does not redraw,
        // which happens below after the rhythm data is set.
        renderCalendar(false);

        // Defaults used when RHYTHM has only three parts: cycle 28 and duration 5.
        int _year, _month, _day, jingqi = 28, shuangxingqi = 5;
        String rhythm = RhythmUtil.getValue("RHYTHM");
        // RHYTHM is "&"-separated "name=value" parts read by position: year, one-based month, day,
        // cycle, duration. For example "a=Y&b=3&c=5&d=30&e=4" gives start Y-3-5, cycle 30 and
        // duration 4.
        String[] arr = rhythm.split("&");
        try {
            if (arr.length >= 5) {
                _year = Integer.parseInt(arr[0].split("=")[1]);
                _month = Integer.parseInt(arr[1].split("=")[1]);
                _day = Integer.parseInt(arr[2].split("=")[1]);
                // jingqi is assigned only after the fifth part parses, so a bad fifth part leaves
                // the cycle at 28.
                int _jingqi = Integer.parseInt(arr[3].split("=")[1]);
                shuangxingqi = Integer.parseInt(arr[4].split("=")[1]);
                jingqi = _jingqi;
            } else {
                _year = Integer.parseInt(arr[0].split("=")[1]);
                _month = Integer.parseInt(arr[1].split("=")[1]);
                _day = Integer.parseInt(arr[2].split("=")[1]);
            }
        } catch (Exception e) {
            // Any parse failure, including an empty RHYTHM where arr[1] does not exist, falls back
            // to today's date. The month fallback adds one because RHYTHM months are one-based.
            _year = CURRENT_YEAR;
            _month = CURRENT_MONTH + 1;
            _day = CURRENT_DAY;
        }
        monthDateView.setRhythmData(jingqi, shuangxingqi, _year, _month, _day, true);
        YJ_TIME = jingqi;
        XJQ = shuangxingqi;
        // Needs YJ_TIME and XJQ set first, because its thresholds are built from them.
        getNextTime(_year, _month, _day);
        MobclickAgent.onEvent(mContext, "anquanqi_view");

        // Marks for the construction month; the key format matches the one renderCalendar builds
        // from stored dates.
        ArrayList<String> dateList = monthLove.get(CURRENT_YEAR + "-" + (CURRENT_MONTH + 1));

        ArrayList<String> dateList1 = monthDiary.get(CURRENT_YEAR + "-" + (CURRENT_MONTH + 1));

        loadLoveRecord(dateList);
        loadDiaryRecord(dateList1);
        monthDateView.invalidate();
        showBottomWebView();
    }


    private void showBottomWebView(){
        // The web view is looked up here rather than in initHolder and is only shown when
        // home_book_url is set.
        WebView book_webView =(WebView) findViewById(R.id.book_webView);
        if (!TextUtils.isEmpty(home_book_url)){
            book_webView.setVisibility(VISIBLE);
            final WebSettings webSettings = book_webView.getSettings();
            // A cached copy is used whenever one exists, even if it has expired; the network is
            // used only when there is no cached copy.
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webSettings.setJavaScriptEnabled(true);
            book_webView.loadUrl(home_book_url);
        }else {
            book_webView.setVisibility(GONE);
        }
    }

    public void renderCalendar(boolean fromtime) {
        // Rebuilds the mark maps from every stored DateModel and WeightModel row and hands the
        // lists for the construction month to the calendar.
        List<DateModel> list = CommDao.queryAll(DateModel.class);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                DateModel model = list.get(i);
                String date = model.a_dateStr;
                if (!TextUtils.isEmpty(date) && date.contains("-")) {
                    // Splits at the last dash: Y-3-5 gives month key Y-3 and day "5". Rows whose
                    // date has no dash are skipped.
                    String ym = date.substring(0, date.lastIndexOf("-"));
                    String d = date.substring(date.lastIndexOf("-") + 1, date.length());
                    if (!TextUtils.isEmpty(model.d_love)) {
                        if ("1".equals(model.d_love)) {
                            if (!monthLove.containsKey(ym)) {
                                ArrayList<String> temp = new ArrayList<>();
                                monthLove.put(ym, temp);
                            }
                            monthLove.get(ym).add(d);
                        }
                    }

                    // A day counts for monthDiary if any of note, enjoy or ills is non-empty; love
                    // marks go to monthLove separately.
                    if (!TextUtils.isEmpty(model.e_dictionary) || !TextUtils.isEmpty(model.f_enjoy) || !TextUtils.isEmpty(model.g_ills)) {
                        if (!monthDiary.containsKey(ym)) {
                            ArrayList<String> temp = new ArrayList<>();
                            monthDiary.put(ym, temp);
                        }
                        monthDiary.get(ym).add(d);
                    }
                }
            }
        }

        List<WeightModel> listWeight = CommDao.queryAll(WeightModel.class);
        if (listWeight != null) {
            for (int i = 0; i < listWeight.size(); i++) {
                WeightModel model = listWeight.get(i);
                String date = model.a_dateStr;
                if (!TextUtils.isEmpty(date) && date.contains("-")) {
                    String ym = date.substring(0, date.lastIndexOf("-"));
                    String d = date.substring(date.lastIndexOf("-") + 1, date.length());
                    if (!TextUtils.isEmpty(model.b_weight)) {
                        if (!monthDiary.containsKey(ym)) {
                            ArrayList<String> temp = new ArrayList<>();
                            monthDiary.put(ym, temp);
                        }
                        // Weight days are added only when absent, so a day that already has a
                        // diary entry appears once.
                        if (!monthDiary.get(ym).contains(d)) {
                            monthDiary.get(ym).add(d);
                        }
                    }
                }
            }
        }

        ArrayList<String> dateList = monthLove.get(CURRENT_YEAR + "-" + (CURRENT_MONTH + 1));
        ArrayList<String> dateList1 = monthDiary.get(CURRENT_YEAR + "-" + (CURRENT_MONTH + 1));

        loadLoveRecord(dateList);
        loadDiaryRecord(dateList1);
        // Redraw is optional, so initData can set the rhythm data before the first draw.
        if (fromtime) {
            onLoad();
        }
    }

    private void buildRhythmAmount() {
        // Each amount box is tagged with its index. A tap sets the amount level for clickDate and
        // saves it in h_amount.
        for (int i = 0; i < layoutRhythmAmount.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) layoutRhythmAmount.getChildAt(i);
            checkBox.setTag(i);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int _count = 0;
                    DateModel model = getRecordByDate(clickDate);
                    // Relies on clickDate holding a dash-separated date, because getRecordByDate
                    // copies it into a_dateStr.
                    String ym = model.a_dateStr.substring(0, model.a_dateStr.lastIndexOf("-"));
                    String d = model.a_dateStr.substring(model.a_dateStr.lastIndexOf("-") + 1, model.a_dateStr.length());
                    ArrayList<String> temp = new ArrayList<>();
                    if (monthDiary.containsKey(ym)) {
                        temp = monthDiary.get(ym);
                    } else {
                        monthDiary.put(ym, temp);
                    }
                    if (!temp.contains(d)) {
                        temp.add(d);
                    }
                    int currentTag = (int) v.getTag();
                    // A CheckBox toggles itself before its click listener runs. With five boxes,
                    // tapping unchecked index 2 checks 0..2 and saves "3"; tapping index 2 again
                    // unchecks it, leaves 0..1 checked and saves "2".
                    if (checkBox.isChecked()) {
                        for (int j = 0; j < layoutRhythmAmount.getChildCount(); j++) {
                            if (j <= currentTag) {
                                ((CheckBox) layoutRhythmAmount.getChildAt(j)).setChecked(true);
                                layoutRhythmAmount.getChildAt(j).startAnimation(animationSet);
                            } else {
                                ((CheckBox) layoutRhythmAmount.getChildAt(j)).setChecked(false);
                            }
                        }
                        _count = currentTag + 1;
                    } else {
                        for (int j = 0; j < layoutRhythmAmount.getChildCount(); j++) {
                            if (j < currentTag) {
                                ((CheckBox) layoutRhythmAmount.getChildAt(j)).setChecked(true);
                                layoutRhythmAmount.getChildAt(j).startAnimation(animationSet);
                            } else {
                                ((CheckBox) layoutRhythmAmount.getChildAt(j)).setChecked(false);
                            }
                        }
                        _count = currentTag;
                    }
                    model.h_amount = "" + _count;
                    model.i_hasUpLoaded = false;
                    // getRecordByDate just set condition to clickDate, so the save targets that
                    // date. Clearing i_hasUpLoaded flags the changed row as not uploaded.
                    CommDao.createOrUpdateModel(model, condition);
                }
            });
        }
    }

    private void bindListener() {
        // The calendar reports the picked day with a zero-based month, hence the plus one when
        // clickDate is built. An empty description ignores the tap, and picking the same day again
        // returns before any work is done.
        monthDateView.setiDataimpl(new MonthDateView.IDateDescriptionimpl() {
            @Override
            public void onDataDescription(String des, String year, String month, String day) {
                if (TextUtils.isEmpty(des)) {
                    return;
                }
                description = des;
                String _date = year + "-" + (Integer.parseInt(month) + 1) + "-" + day;
                if (clickDate.equals(_date)) {
                    return;
                }
                clickDate = year + "-" + (Integer.parseInt(month) + 1) + "-" + day;
                // 判断是否可以点击开始和结束经期
                showJingStartOrEnd();
                // The today button is managed only while the first page of the main activity's
                // swipe view is showing. It is hidden when the picked day is the construction
                // date; otherwise tapping it calls onResume(true).
                if (RhythmMainActivity._instance != null && RhythmMainActivity._instance.swipBaseView != null && RhythmMainActivity._instance.swipBaseView.getSelectIndex() == 0) {
                    if (year.equals(String.valueOf(CURRENT_YEAR)) && month.equals(String.valueOf(CURRENT_MONTH)) && day.equals(String.valueOf(CURRENT_DAY))) {
                        if (todayView != null) {
                            todayView.setVisibility(GONE);
                            todayView.setOnClickListener(null);
                        }
                    } else {
                        if (todayView != null) {
                            todayView.setVisibility(VISIBLE);
                            todayView.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onResume(true);
                                }
                            });
                        }
                    }
                }
                // Descriptions containing "记录" are recorded days; controlRhythm then loads the
                // saved data for that day. The period case passes the bare label "月经期" rather than
                // des.
                if (des.contains("记录")) {
                    if (des.contains("安全期")) {
                        imgDes.setImageResource(R.drawable.icon_des_an);
                        tvProbability.setText("怀孕几率低");
                        tvDescription.setText("安全期");
                        controlRhythm(des, 0);
                    } else if (des.contains("月经期")) {
                        imgDes.setImageResource(R.drawable.icon_des_jing);
                        tvProbability.setText("月经期间不能同房");
                        tvDescription.setText("月经期");
                        controlRhythm("月经期", 0);
                    } else if (des.contains("排卵日")) {
                        imgDes.setImageResource(R.drawable.icon_des_luan);
                        tvProbability.setText("怀孕几率很高");
                        tvDescription.setText("排卵日");
                        controlRhythm(des, 1);
                    } else if (des.contains("易孕期")) {
                        imgDes.setImageResource(R.drawable.icon_dex_yun);
                        tvProbability.setText("怀孕几率高");
                        tvDescription.setText("易孕期");
                        controlRhythm(des, 0);
                    } else {
                        // 无经期数据点击无记录
                        imgDes.setImageBitmap(null);
                        tvDescription.setText("无记录");
                        tvProbability.setText("");
                    }
                } else {
                    int _num = DateUtils.getGapCount(year + "-" + (Integer.parseInt(month) + 1) + "-" + day, nextTime) % YJ_TIME;
                    if (_num == 0) {
                        _num = YJ_TIME;
                    } else if (_num < 0) {
                        _num = YJ_TIME;
                    }
                    // Other descriptions are predictions and get a "-预测" suffix. A description
                    // matching none of the four labels leaves the image and texts unchanged.
                    if ("安全期".equals(des)) {
                        imgDes.setImageResource(R.drawable.icon_des_an);
                        tvProbability.setText("怀孕几率低");
                        tvDescription.setText(des + "-预测");
                    } else if ("月经期".equals(des)) {
                        imgDes.setImageResource(R.drawable.icon_des_jing);
                        tvProbability.setText("月经期间不能同房");
                        tvDescription.setText(des + "-预测");
                    } else if ("排卵日".equals(des)) {
                        imgDes.setImageResource(R.drawable.icon_des_luan);
                        tvProbability.setText("怀孕几率很高");
                        tvDescription.setText(des + "-预测");
                    } else if ("易孕期".equals(des)) {
                        imgDes.setImageResource(R.drawable.icon_dex_yun);
                        tvProbability.setText("怀孕几率高");
                        tvDescription.setText(des + "-预测");
                    }
                }
                // Runs for both recorded and predicted days, so the note and weight rows follow
                // the selection.
                loadSave();
            }
        });
        // Swipes from the calendar map 0 to the previous month and 1 to the next; other values are
        // ignored.
        monthDateView.setITouch(new MonthDateView.ITouchListener() {
            @Override
            public void changeMonth(int which) {
                switch (which) {
                    case 0:
                        leftClick();
                        break;
                    case 1:
                        rightClick();
                        break;
                }
            }
        });

        layoutSave.setOnClickListener(clickListener);
        layoutWeight.setOnClickListener(clickListener);
        week.setOnClickListener(clickListener);
        layoutIll.setOnClickListener(clickListener);
        layoutOne.setOnClickListener(clickListener);
        imgF5.setOnClickListener(clickListener);
    }

    private void showJingStartOrEnd() {
        // clickDate's month is one-based, so one is subtracted for MonthDateViewHelper.
        String[] arr = clickDate.split("-");
        int year = Integer.parseInt(arr[0]);
        int month = Integer.parseInt(arr[1]) - 1;
        int day = Integer.parseInt(arr[2]);
        // Listeners are detached before the boxes are cleared, so that resetting them does not
        // open the dialog or cancel a stored mark.
        cbJingStart.setOnCheckedChangeListener(null);
        cbJingEnd.setOnCheckedChangeListener(null);
        cbJingStart.setChecked(false);
        cbJingEnd.setChecked(false);

        int position = -1;
        position = MonthDateViewHelper.innerCalcuRhythmResult(year, month, day);

        cbJingStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking only opens the confirm dialog. Unchecking runs cancelOperatorJing.
                if (cbJingStart.isChecked()) {
                    showTipsJing();
                } else {
                    MonthDateViewHelper.cancelOperatorJing(NewRhythmView.this);
                    findViewById(R.id.layoutAmount).setVisibility(GONE);
                    onLoad();
                }
            }
        });

        // Checking the end box ends the period at clickDate and hides the amount row; unchecking
        // cancels and shows the row again. Both paths redraw the calendar.
        cbJingEnd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (cbJingEnd.isChecked()) {
                    endJing();
                    findViewById(R.id.layoutAmount).setVisibility(GONE);
                } else {
                    MonthDateViewHelper.cancelOperatorJing(NewRhythmView.this);
                    findViewById(R.id.layoutAmount).setVisibility(VISIBLE);
                }
                onLoad();
            }
        });

        // A position in 0..duration-1 means clickDate falls inside the current period, so only the
        // end box is offered; any other position offers only the start box.
        if (position >= 0 && position < MonthDateViewHelper.getRhythmDuration()) {
            ((ViewGroup) cbJingStart.getParent()).setVisibility(GONE);
            ((ViewGroup) cbJingEnd.getParent()).setVisibility(VISIBLE);
        } else {
            ((ViewGroup) cbJingStart.getParent()).setVisibility(VISIBLE);
            ((ViewGroup) cbJingEnd.getParent()).setVisibility(GONE);
        }

    }

    /**
     * Splits a sorted day list into runs of consecutive numbers and returns endDateStr's index
     * inside its run. Runs that start at day 1 and are shorter than the expected length have their
     * index pushed forward. A non-numeric endDateStr throws before the try block.
     */
    private synchronized int sortList1(List<Integer> _list, String endDateStr, String type) {
        CopyOnWriteArrayList<List<Integer>> list = new CopyOnWriteArrayList<>();
        int position = _list.indexOf(Integer.parseInt(endDateStr));
        try {
            List<Integer> intermittentlist = new ArrayList<>();
            // Gaps are recorded as the index before each break. Lists of two or fewer items, or
            // lists without gaps, yield no runs, and the plain index in _list (or -1) is returned.
            if (_list.size() > 2) {
                for (int i = 0; i < _list.size() - 1; i++) {
                    if ((_list.get(i + 1) - _list.get(i)) != 1) {
                        intermittentlist.add(i);
                    }
                }
            }

            // For [1,2,3,10,11,20] the gaps are at 2 and 4. The first pass adds the first run
            // [1,2,3] and the last run [20], and later passes add the middle runs such as [10,11];
            // the runs are subList views of _list.
            for (int m = 0; m < intermittentlist.size(); m++) {
                if (list.size() == 0) {
                    list.add(_list.subList(0, intermittentlist.get(m) + 1));
                    list.add(_list.subList(intermittentlist.get(intermittentlist.size() - 1) + 1, _list.size()));
                } else {
                    list.add(_list.subList(intermittentlist.get(m - 1) + 1, intermittentlist.get(m) + 1));
                }
            }
            for (int i = 0; i < list.size(); i++) {
                for (int i1 = 0; i1 < list.get(i).size(); i1++) {
                    if (list.get(i).contains(Integer.parseInt(endDateStr))) {
                        position = list.get(i).indexOf(Integer.parseInt(endDateStr));
                        // With XJQ 5, "2" sits at index 1 of [1,2,3]; that run holds day 1 and has
                        // three items, so 1 + (5 - 3) = 3 is returned. For "luan" the padding
                        // target is 10, giving 1 + 7 = 8.
                        if ("jing".equals(type)) {
                            if (list.get(i).size() < XJQ) {
                                if (list.get(i).contains(1)) {
                                    position += XJQ - list.get(i).size();
                                }
                            }
                        } else if ("luan".equals(type)) {
                            if (list.get(i).contains(1) && list.get(i).size() < 10) {
                                position += 10 - list.get(i).size();
                            }
                        }
                        return position;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return position;
    }

    /**
     * Stores the button that returns to today; onDataDescription shows or hides it and tolerates
     * it being unset.
     */
    public void setTodatView(TextView todatView) {
        todayView = todatView;
    }

    public void leftClick() {
        int currentYear = dateAndTime.get(Calendar.YEAR);
        int currentMonth = dateAndTime.get(Calendar.MONTH);
        // Day is set to 1 before the month changes. A lenient Calendar on day 31, moved into a
        // 30-day month, would otherwise roll over into the month after.
        dateAndTime.set(Calendar.DAY_OF_MONTH, 1);
        if (currentMonth > 0) {
            currentMonth--;
            dateAndTime.set(Calendar.MONTH, currentMonth);
        } else if (currentMonth == 0) {
            currentYear--;
            currentMonth = 11;
            dateAndTime.set(Calendar.YEAR, currentYear);
            dateAndTime.set(Calendar.MONTH, 11);
        }
        // Sets the row count and height for the new month before the calendar moves, and the
        // listener receives the new title.
        initRhythmRows(currentYear, currentMonth);
        if (iRhythmChange != null) {
            iRhythmChange.RhythmChange(currentYear + "年" + (currentMonth + 1) + "月", "view_rhythm_detail");
        }
        if (monthLove != null) {
            // A month without marks yields null from the map, which is passed on to the calendar
            // unchanged.
            monthDateView.setDaysHasLoveList(monthLove.get(currentYear + "-" + (currentMonth + 1)));
        }
        if (monthDiary != null) {
            monthDateView.setDaysHasDiaryList(monthDiary.get(currentYear + "-" + (currentMonth + 1)));
        }
        monthDateView.onLeftClick();
    }

    /**
     * Mirror of leftClick: day set to 1 first, and December steps forward to January of the next
     * year.
     */
    public void rightClick() {
        int currentYear = dateAndTime.get(Calendar.YEAR);
        int currentMonth = dateAndTime.get(Calendar.MONTH);
        dateAndTime.set(Calendar.DAY_OF_MONTH, 1);
        if (currentMonth < 11) {
            currentMonth++;
            dateAndTime.set(Calendar.MONTH, currentMonth);
        } else if (currentMonth == 11) {
            currentYear++;
            currentMonth = 0;
            dateAndTime.set(Calendar.YEAR, currentYear);
            dateAndTime.set(Calendar.MONTH, 0);
        }
        initRhythmRows(currentYear, currentMonth);
        if (iRhythmChange != null) {
            iRhythmChange.RhythmChange(currentYear + "年" + (currentMonth + 1) + "月", "view_rhythm_detail");
        }
        if (monthLove != null) {
            monthDateView.setDaysHasLoveList(monthLove.get(currentYear + "-" + (currentMonth + 1)));
        }
        if (monthDiary != null) {
            monthDateView.setDaysHasDiaryList(monthDiary.get(currentYear + "-" + (currentMonth + 1)));
        }
        monthDateView.onRightClick();
    }

    /**
     * Works out how many week rows the month needs and animates the calendar's height from its
     * current layout height to that many cell heights.
     */
    private void initRhythmRows(int currentYear, int currentMonth) {
        dateAndTime.set(Calendar.YEAR, currentYear);
        dateAndTime.set(Calendar.MONTH, currentMonth);
        int days = dateAndTime.getActualMaximum(Calendar.DAY_OF_MONTH);
        int first = DateUtils.getFirstDayWeek(currentYear, currentMonth);
        ViewExpandAnimation va;
        // Cell width is one seventh of the screen width less 20 dp, divided by the screen density
        // (its integer part when that exceeds 2) so that dip2px can scale it back up per row.
        int width = (int) (((CommonData.screenWidth - DisplayUtil.dip2px(20)) / 7)
                / ((int) CommonData.screenDesiny > 2 ? (int) CommonData.screenDesiny : CommonData.screenDesiny));
        // days % 7 - 1 + first decides the rows. For 31 days with first 6: 3 - 1 + 6 = 8, so 4 + 2
        // = 6 rows. For 30 days with first 3: 4 gives 5 rows. For 28 days with first 1: 0 gives 4
        // rows.
        if ((days % 7 - 1 + first) > 7) {
            va = new ViewExpandAnimation(monthDateView, monthDateView.getLayoutParams().height,
                    DisplayUtil.dip2px(width * (days / 7 + 2)));
            monthDateView.setRows(days / 7 + 2);
            monthDateView.startAnimation(va);
        } else if ((days % 7 - 1 + first) > 0 && (days % 7 - 1 + first) <= 7) {
            va = new ViewExpandAnimation(monthDateView, monthDateView.getLayoutParams().height,
                    DisplayUtil.dip2px(width * (days / 7 + 1)));
            monthDateView.setRows(days / 7 + 1);
            monthDateView.startAnimation(va);

        } else {
            va = new ViewExpandAnimation(monthDateView, monthDateView.getLayoutParams().height,
                    DisplayUtil.dip2px(width * (days / 7)));
            monthDateView.setRows(days / 7);
            monthDateView.startAnimation(va);

        }
        // After the height animation ends the calendar is asked to scroll smoothly, so the scroll
        // happens at the final size.
        va.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                monthDateView.smoothScroll();
            }
        });
    }

    /**
     * 根据最后一次选择的经期时间计算下一次经期时间
     */
    private void getNextTime(int _year, int _month, int _day) {
        // Reads the single newest RhythmRecord by record_time. When none exists, nextTime is the
        // RHYTHM start plus YJ_TIME days, padded as yyyy-MM-dd, with the month taken as one-based.
        try {
            List<RhythmRecord> all = CommDao.queryWhere(RhythmRecord.class).orderBy("record_time", false).limit(1).query();
            if (all != null && all.size() > 0) {
                lastRecord = all.get(0);
                // Once YJ_TIME - XJQ days have passed since the last record (23 days for 28 and
                // 5), nextTime becomes today. Before that it is set from the record as below.
                if ((System.currentTimeMillis() - lastRecord.record_time) >= (YJ_TIME - XJQ) * 24L * 60L * 60L * 1000L) {
                    nextTime = DateUtils.longToDate(System.currentTimeMillis());
                } else {
                    // This goes back (XJQ - 1) days from the last record. A result later than now
                    // is clamped to today.
                    nextTime = DateUtils.longToDate(lastRecord.record_time - ((XJQ - 1) * 24L * 60L * 60L * 1000L));
                    if ((lastRecord.record_time - ((XJQ - 1) * 24L * 60L * 60L * 1000L)) > System.currentTimeMillis()) {
                        nextTime = DateUtils.longToDate(System.currentTimeMillis());
                    }
                }
            } else {
                // Also reached on any exception, so nextTime is set from RHYTHM and YJ_TIME even
                // when the query fails.
                SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Calendar c = Calendar.getInstance();
                c.set(_year, _month - 1, _day);
                c.add(Calendar.DATE, YJ_TIME);// 经期开始日期
                nextTime = _dateFormat.format(c.getTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
            SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Calendar c = Calendar.getInstance();
            c.set(_year, _month - 1, _day);
            c.add(Calendar.DATE, YJ_TIME);// 经期开始日期
            nextTime = _dateFormat.format(c.getTime());
        }
    }


    public void setOnRhythmChangeListener(IRhythmChange iRhythmChange) {
        this.iRhythmChange = iRhythmChange;
    }

    /**
     * The listener receives a title such as "Y年3月" and the layout name "view_rhythm_detail" each
     * time the shown month changes.
     */
    public interface IRhythmChange {
        void RhythmChange(String text, String layoutStr);
    }

    /**
     * Redraws the calendar so that changed mark lists and rhythm data show.
     */
    public void onLoad() {
        if (monthDateView != null) {
            monthDateView.invalidate();
        }
    }

    /**
     * Re-reads RHYTHM and moves the view back to the current month; with currentDate true the
     * calendar is reset as well.
     */
    public void onResume(boolean currentDate) {
        String rhythm = RhythmUtil.getValue("RHYTHM");
        dateAndTime.clear();
        dateAndTime = Calendar.getInstance(Locale.CHINA);
        if (currentDate) {
            monthDateView.reset();
        }
        initRhythmRows(dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH));
        if (iRhythmChange != null) {
            // The title is built from the construction date in CURRENT_YEAR and CURRENT_MONTH, not
            // from the freshly replaced dateAndTime.
            iRhythmChange.RhythmChange(CURRENT_YEAR + "年" + (CURRENT_MONTH + 1) + "月", "view_rhythm_detail");
        }
        // A RHYTHM of three parts keeps the default cycle (28) and period (5), as in initData.
        if (!TextUtils.isEmpty(rhythm)) {
            monthDateView.setNoRhythmData(false);
            String[] arr = rhythm.split("&");
            int year = Integer.parseInt(arr[0].split("=")[1]);
            int month = Integer.parseInt(arr[1].split("=")[1]);
            int day = Integer.parseInt(arr[2].split("=")[1]);
            // Unlike initData, cycle and duration come from MonthDateViewHelper rather than
            // RHYTHM's fourth and fifth parts. There is no try block here, so a RHYTHM with fewer
            // than three parts throws.
            int _jingqi = MonthDateViewHelper.getRhythmZhoqi();
            int _shuangxingqi = MonthDateViewHelper.getRhythmDuration();
            monthDateView.setRhythmData(_jingqi, _shuangxingqi, year, month, day, true);
            YJ_TIME = _jingqi;
            XJQ = _shuangxingqi;
            getNextTime(year, month, day);
        }
    }

    private Dialog noticeDialog;

    /**
     * Keeps at most one notice open, dismissing any earlier one. The "today" tag keeps the
     * layout's text and resets to the current month on OK; any other tag shows the re-estimate
     * message and only dismisses.
     */
    public void showTodayDialog(String tag) {
        if (noticeDialog != null) {
            noticeDialog.dismiss();
            noticeDialog = null;
        }
        noticeDialog = new Dialog(mContext, R.style.MyDialog);
        noticeDialog.setContentView(R.layout.view_today_dialog);
        TextView tvTodayContent = (TextView) noticeDialog.findViewById(R.id.tvTodayContent);
        TextView tvNoticeOk = (TextView) noticeDialog.findViewById(R.id.tvNoticeOk);
        if ("today".equals(tag)) {
            tvNoticeOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noticeDialog.dismiss();
                    onResume(true);
                }
            });
        } else {
            tvTodayContent.setText("小主,已经重新为您推算了周期^_^...");
            tvNoticeOk.setText("确定");
            tvNoticeOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noticeDialog.dismiss();
                }
            });
        }
        noticeDialog.setCancelable(true);
        // mContext must be an Activity for this cast; nothing is shown while it is finishing.
        if (!noticeDialog.isShowing() && !((Activity) mContext).isFinishing()) {
            noticeDialog.show();
        }
    }


    /**
     * Cycle data for the selected day. It comes from RHYTHM and is overridden by that month's
     * HistoryModel if one exists.
     */
    private int year, monthOfYear, dayOfMonth, yjtime, xjq;

    /**
     * Fills the panel for a recorded day: the rhythm fields, the amount row for period days, and
     * the ills, note, love, enjoy and amount controls from clickDate's DateModel, rebinding their
     * listeners.
     */
    private void controlRhythm(String des, int pos) {
        // A RHYTHM of three parts keeps the default cycle (28) and period (5).
        String rhythm = RhythmUtil.getValue("RHYTHM");
        // Requires RHYTHM to hold at least three parts; fewer throws at arr[1] or arr[2].
        String[] arr = rhythm.split("&");
        // 获取开始日期周期数据
        year = Integer.parseInt(arr[0].split("=")[1]);
        monthOfYear = Integer.parseInt(arr[1].split("=")[1]);
        dayOfMonth = Integer.parseInt(arr[2].split("=")[1]);
        yjtime = MonthDateViewHelper.getRhythmZhoqi();
        xjq = MonthDateViewHelper.getRhythmDuration();
        int _num = DateUtils.getGapCount(clickDate, nextTime) % YJ_TIME;
        // 获取当前选择日期的历史数据
        String ymStr = clickDate.substring(0, clickDate.lastIndexOf("-"));
        Map<String, Object> map = new HashMap<>();
        map.put("a_monthStr", DateUtils.formatDate(ymStr));
        // The month key is formatted by DateUtils.formatDate. The first HistoryModel row found
        // replaces the start date, cycle and duration read from RHYTHM; its b_rhythm_start must be
        // a three-part date.
        List<HistoryModel> historyArr = CommDao.query(map, HistoryModel.class);
        if (historyArr != null && historyArr.size() > 0) {
            year = Integer.parseInt(historyArr.get(0).b_rhythm_start.split("-")[0]);
            monthOfYear = Integer.parseInt(historyArr.get(0).b_rhythm_start.split("-")[1]);
            dayOfMonth = Integer.parseInt(historyArr.get(0).b_rhythm_start.split("-")[2]);
            yjtime = Integer.parseInt(historyArr.get(0).d_rhythm_cycle);
            xjq = Integer.parseInt(historyArr.get(0).c_rhythm_days);
            int _num1 = DateUtils.getGapCount(clickDate, historyArr.get(0).b_rhythm_start) % yjtime;
        }
        // The amount row shows only when the description names the period.
        if (des.contains("月经期")) {
            layoutAmount.setVisibility(View.VISIBLE);
        } else {
            layoutAmount.setVisibility(GONE);
        }
        // The listener is removed first so that restoring the saved value does not write it back.
        cbLove.setOnCheckedChangeListener(null);

        DateModel model = getRecordByDate(clickDate);
        String _ill = model.g_ills;
        if (!TextUtils.isEmpty(_ill)) {
            // Ills are shown with "self_" and dashes removed: "self_a-b" becomes "ab".
            tvIll.setText(_ill.replaceAll("self_", "").replaceAll("-", ""));
        } else {
            tvIll.setText("");
        }
        String _save = model.e_dictionary;
        if (!TextUtils.isEmpty(_save)) {
            tvSave.setText(_save);
        } else {
            tvSave.setText("");
        }
        String _love = model.d_love;
        if (!TextUtils.isEmpty(_love) && "1".equals(_love)) {
            cbLove.setChecked(true);
        } else {
            cbLove.setChecked(false);
        }
        // A toggle records d_love as "1" or "0", adds or removes the day in monthLove, saves and
        // redraws the calendar.
        cbLove.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DateModel model = getRecordByDate(clickDate);
                String ym = model.a_dateStr.substring(0, model.a_dateStr.lastIndexOf("-"));
                String d = model.a_dateStr.substring(model.a_dateStr.lastIndexOf("-") + 1, model.a_dateStr.length());
                ArrayList<String> temp = new ArrayList<>();
                if (monthLove.containsKey(ym)) {
                    temp = monthLove.get(ym);
                } else {
                    monthLove.put(ym, temp);
                }
                if (isChecked) {
                    if (!temp.contains(d)) {
                        temp.add(d);
                    }
                    model.d_love = "1";
                } else {
                    if (temp.contains(d)) {
                        temp.remove(d);
                    }
                    model.d_love = "0";
                }
                model.i_hasUpLoaded = false;
                CommDao.createOrUpdateModel(model, condition);
                loadLoveRecord(temp);
                monthDateView.invalidate();
            }
        });

        // f_enjoy stores the chosen box index as text; the boxes behave as a single choice.
        // setChecked in this loop does not fire the click listeners, so no detaching is needed
        // here.
        String _type = model.f_enjoy;
        for (int i = 0; i < rgRecordEnjoy.getChildCount(); i++) {
            CheckBox check = (CheckBox) rgRecordEnjoy.getChildAt(i);
            check.setTag(i);
            if (!TextUtils.isEmpty(_type) && _type.equals("" + i)) {
                check.setChecked(true);
            } else {
                check.setChecked(false);
            }
            final int position = i;
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.startAnimation(animationSet);
                    DateModel model = getRecordByDate(clickDate);
                    String ym = model.a_dateStr.substring(0, model.a_dateStr.lastIndexOf("-"));
                    String d = model.a_dateStr.substring(model.a_dateStr.lastIndexOf("-") + 1, model.a_dateStr.length());
                    ArrayList<String> temp = new ArrayList<>();
                    if (monthDiary.containsKey(ym)) {
                        temp = monthDiary.get(ym);
                    } else {
                        monthDiary.put(ym, temp);
                    }
                    String type = "";
                    // The box has already toggled. Checking clears the others and stores the
                    // index; unchecking stores an empty choice and removes the day from
                    // monthDiary.
                    if (check.isChecked()) {
                        for (int j = 0; j < rgRecordEnjoy.getChildCount(); j++) {
                            if (j == position) {
                                ((CheckBox) rgRecordEnjoy.getChildAt(j)).setChecked(true);
                                if (!temp.contains(d)) {
                                    temp.add(d);
                                }
                            } else {
                                ((CheckBox) rgRecordEnjoy.getChildAt(j)).setChecked(false);
                            }
                        }
                        type = position + "";
                    } else {
                        ((CheckBox) rgRecordEnjoy.getChildAt(position)).setChecked(false);
                        if (temp.contains(d)) {
                            temp.remove(d);
                        }
                    }
                    model.f_enjoy = type;
                    model.i_hasUpLoaded = false;
                    CommDao.createOrUpdateModel(model, condition);
                    loadDiaryRecord(temp);
                    onLoad();
                }
            });
        }

        // 加载经期数量数据
        String _count = model.h_amount;
        // h_amount "3" checks boxes 0..2; an empty or "0" value clears them all. A non-numeric
        // value throws.
        int count = TextUtils.isEmpty(_count) ? 0 : Integer.parseInt(_count);
        if (!TextUtils.isEmpty(_count) && count > 0) {
            for (int j = 0; j < layoutRhythmAmount.getChildCount(); j++) {
                if (j < count) {
                    ((CheckBox) layoutRhythmAmount.getChildAt(j)).setChecked(true);
                } else {
                    ((CheckBox) layoutRhythmAmount.getChildAt(j)).setChecked(false);
                }
            }
        } else {
            for (int j = 0; j < layoutRhythmAmount.getChildCount(); j++) {
                ((CheckBox) layoutRhythmAmount.getChildAt(j)).setChecked(false);
            }
        }
    }

    /**
     * Asks for confirmation before marking a period start at clickDate. The dialog cannot be
     * cancelled by back or outside taps, so one of the two buttons decides the checkbox state.
     */
    private void showTipsJing() {
        final Dialog startJingDialog = new Dialog(mContext, R.style.MyDialog);
        startJingDialog.setContentView(R.layout.dialog_start_jing);
        TextView tvNoticeOk = (TextView) startJingDialog.findViewById(R.id.tvNoticeOk);
        TextView tvNoticeCancel = (TextView) startJingDialog.findViewById(R.id.tvNoticeCancel);
        tvNoticeCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startJingDialog.dismiss();
                // Nothing was marked for this day: the box is cleared without undoing the last mark.
                showJingStartOrEnd();
            }
        });
        // Confirming starts the period and redraws the calendar; NoDoubleViewClickListener guards
        // the start against a quick second tap.
        tvNoticeOk.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                startJingDialog.dismiss();
                startJing();
                onLoad();
            }
        });
        startJingDialog.setCancelable(false);
        // Relies on RhythmMainActivity._instance being set; the dialog is skipped while that
        // activity is finishing.
        if (!startJingDialog.isShowing() && !RhythmMainActivity._instance.isFinishing()) {
            startJingDialog.show();
        }
    }

    private void startJing() {
        findViewById(R.id.layoutAmount).setVisibility(VISIBLE);
        // clickDate's one-based month is converted to zero-based for MonthDateViewHelper.
        String[] arr = clickDate.split("-");
        MonthDateViewHelper.startJingFrom(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]) - 1, Integer.parseInt(arr[2]), this);
        // Posts MessageEvent(999) on the default EventBus so that subscribers elsewhere can react
        // to the change.
        EventBus.getDefault().post(new MessageEvent(999));
    }

    private void endJing() {
        String[] arr = clickDate.split("-");
        int year = Integer.parseInt(arr[0]);
        int month = Integer.parseInt(arr[1]) - 1;
        int day = Integer.parseInt(arr[2]);
        // Passes the day's position within the cycle, computed the same way as in
        // showJingStartOrEnd.
        MonthDateViewHelper.endJingAt(year, month, day, MonthDateViewHelper.innerCalcuRhythmResult(year, month, day), this);
        EventBus.getDefault().post(new MessageEvent(999));
    }

    /**
     * Returns the shared condition map with a_dateStr set to _date. Later calls overwrite it, so a
     * caller saving with it must not look up another date in between.
     */
    public HashMap<String, Object> getCondition(String _date) {
        if (condition == null) {
            condition = new HashMap<>();
        }
        condition.put("a_dateStr", _date);
        return condition;
    }

    /**
     * Refreshes the ills text for clickDate and, when ills exist, adds the day to monthDiary.
     */
    public void loadIllSave() {
        DateModel model = getRecordByDate(clickDate);
        String ill = model.g_ills;
        if (!TextUtils.isEmpty(ill)) {
            tvIll.setText(ill.replaceAll("self_", "").replaceAll("-", ""));
            DateModel md = new DateModel();
            md.a_dateStr = clickDate;
            if (!TextUtils.isEmpty(md.a_dateStr) && md.a_dateStr.contains("-")) {
                String ym = md.a_dateStr.substring(0, md.a_dateStr.lastIndexOf("-"));
                String d = md.a_dateStr.substring(md.a_dateStr.lastIndexOf("-") + 1, md.a_dateStr.length());

                ArrayList<String> temp = new ArrayList<>();
                if (monthDiary.containsKey(ym)) {
                    temp = monthDiary.get(ym);
                } else {
                    monthDiary.put(ym, temp);
                }
                if (!temp.contains(d)) {
                    temp.add(d);
                }
                // The redraw and the saved marker run only while the clickDate + "g_ills" key is
                // empty, so later calls for the same day update the map without redrawing.
                if (TextUtils.isEmpty(RhythmUtil.getValue(clickDate + "g_ills"))) {
                    loadDiaryRecord(temp);
                    monthDateView.invalidate();
                    RhythmUtil.saveValue(clickDate + "g_ills", model.g_ills);
                    onLoad();
                }
            }
        } else {
            tvIll.setText("");
        }
    }

    public void loadLoveRecord(ArrayList<String> dateList) {
        monthDateView.setDaysHasLoveList(dateList);
    }

    public void loadDiaryRecord(ArrayList<String> dateList) {
        monthDateView.setDaysHasDiaryList(dateList);
    }

    /**
     * Shows the extra section only for days on or before the construction date, then fills note
     * and weight and keeps the diary mark for the day in step with them.
     */
    public void loadSave() {
        String[] arr = clickDate.split("-");
        int year = Integer.parseInt(arr[0]);
        int month = Integer.parseInt(arr[1]) - 1;
        int day = Integer.parseInt(arr[2]);
        // Months compare zero-based. With CURRENT_MONTH 2 and CURRENT_DAY 10, Y-3-11 gives month 2
        // and day 11, so the section is hidden and the method returns; Y-2-28 gives month 1 and is
        // shown.
        if (CURRENT_YEAR > year) {
            findViewById(R.id.layoutMore).setVisibility(View.VISIBLE);
        } else if (CURRENT_YEAR == year && CURRENT_MONTH > month) {
            findViewById(R.id.layoutMore).setVisibility(View.VISIBLE);
        } else if (CURRENT_YEAR == year && CURRENT_MONTH == month && CURRENT_DAY >= day) {
            findViewById(R.id.layoutMore).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutMore).setVisibility(View.GONE);
            return;
        }
        DateModel model = getRecordByDate(clickDate);
        String save = model.e_dictionary;
        tvSave.setText(save);
        // 记录体重
        WeightModel weightModel = getWeightByDate(clickDate);
        String weight = weightModel.b_weight;
        tvWeight.setText(weight);

        String ym = clickDate.substring(0, clickDate.lastIndexOf("-"));
        String d = clickDate.substring(clickDate.lastIndexOf("-") + 1, clickDate.length());
        ArrayList<String> temp = new ArrayList<>();
        if (monthDiary.containsKey(ym)) {
            temp = monthDiary.get(ym);
        } else {
            monthDiary.put(ym, temp);
        }
        if (!TextUtils.isEmpty(save)) {
            if (!temp.contains(d)) {
                temp.add(d);
            }
            // The first time a note is seen for a day, the marks are redrawn and the note is saved
            // under clickDate + "e_dictionary"; later calls skip the redraw.
            if (TextUtils.isEmpty(RhythmUtil.getValue(clickDate + "e_dictionary"))) {
                loadDiaryRecord(temp);
                monthDateView.invalidate();
                RhythmUtil.saveValue(clickDate + "e_dictionary", model.e_dictionary);
            }
        } else {
            String _ill = model.g_ills;
            String _type = model.f_enjoy;
            // Without a note, the day's mark is dropped only if ills, enjoy and weight are all
            // empty too.
            if (temp.contains(d) && TextUtils.isEmpty(_ill) && TextUtils.isEmpty(_type) && TextUtils.isEmpty(weight)) {
                temp.remove(d);
                loadDiaryRecord(temp);
            }
        }

    }

    public void loadWeightSave() {
    }


    /**
     * Asks the star frame to show its data; the frame is created in initData.
     */
    public void loadStars() {
        if (starView != null) {
            starView.showData();
        }
    }

    /**
     * Returns the first DateModel row for _date and deletes any further rows for that date,
     * keeping one row per day. With none, an unsaved model carrying the date is returned, and
     * condition is left set to _date either way.
     */
    public DateModel getRecordByDate(String _date) {
        List<DateModel> list = CommDao.query(getCondition(_date), DateModel.class);
        if (list != null && list.size() > 0) {
            DateModel model = list.get(0);
            for (int i = 1; i < list.size(); i++) {
                CommDao.deleteModel(list.get(i));
            }
            return model;
        }
        DateModel model = new DateModel();
        model.a_dateStr = _date;
        return model;
    }

    /**
     * Same as getRecordByDate for WeightModel: extra rows for the date are deleted, and an empty
     * model carrying the date is returned when none exists.
     */
    public WeightModel getWeightByDate(String _date) {
        List<WeightModel> list = CommDao.query(getCondition(_date), WeightModel.class);
        if (list != null && list.size() > 0) {
            WeightModel model = list.get(0);
            for (int i = 1; i < list.size(); i++) {
                CommDao.deleteModel(list.get(i));
            }
            return model;
        }
        WeightModel model = new WeightModel();
        model.a_dateStr = _date;
        return model;
    }

    /**
     * Separate from condition, so that history lookups do not overwrite the a_dateStr used for day
     * saves.
     */
    private HashMap<String, Object> historyCondition;

    private HashMap<String, Object> getHistoryCondition(String _date) {
        if (historyCondition == null) {
            historyCondition = new HashMap<>();
        }
        historyCondition.put("a_monthStr", _date);
        return historyCondition;
    }

    /**
     * Returns the first HistoryModel for a month key and deletes duplicates, or an unsaved model
     * with a_monthStr set.
     */
    public HistoryModel getRecordByHistory(String _date) {
        List<HistoryModel> list = CommDao.query(getHistoryCondition(_date), HistoryModel.class);
        if (list != null && list.size() > 0) {
            HistoryModel model = list.get(0);
            for (int i = 1; i < list.size(); i++) {
                CommDao.deleteModel(list.get(i));
            }
            return model;
        }
        HistoryModel model = new HistoryModel();
        model.a_monthStr = _date;
        return model;
    }

    private Dialog fileDialog;
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};// 需要系统权限数组

    private PermissionsChecker mPermissionsChecker;

    /**
     * Explains why storage access is needed before the system prompt; only one such dialog is kept
     * open at a time.
     */
    private void showFileDialog() {
        if (fileDialog != null) {
            fileDialog.dismiss();
            fileDialog = null;
        }
        fileDialog = new Dialog(mContext, R.style.MyDialog);
        fileDialog.setContentView(R.layout.view_location_notice_dialog);
        TextView tvNoticeContent = (TextView) fileDialog.findViewById(R.id.tvNoticeContent);
        TextView tvSettingsOk = (TextView) fileDialog.findViewById(R.id.tvSettingsOk);
        TextView tvSettingsCancel = (TextView) fileDialog.findViewById(R.id.tvSettingsCancel);
        tvNoticeContent.append("为了存储图片，降低流量消耗，提供给用户最优质的体验，需要您授权开启存储权限！");
        tvSettingsCancel.setText("再想想");
        tvSettingsCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileDialog.dismiss();
            }
        });
        tvSettingsOk.setText("同意并继续");
        // Agreeing starts PermissionsActivity with request code 0 from the main activity;
        // onActivityResult matches that code.
        tvSettingsOk.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                fileDialog.dismiss();
                PermissionsActivity.startActivityForResult(RhythmMainActivity._instance, 0, null, permissions);
            }
        });
        // Not cancellable, so the user must choose "再想想" or agree.
        fileDialog.setCancelable(false);
        if (!fileDialog.isShowing() && !RhythmMainActivity._instance.isFinishing()) {
            fileDialog.show();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                // On grant, the "Rhythm/" root folder is created and the daily block is fetched
                // again; other request codes and results are ignored.
                if (resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
                    // 全部权限通过，可以进行下一步操作
                    FileUtils.getInstance().createRootFile("Rhythm/");
                    buildOnes();
                }
                break;
        }
    }
}
