/*
 * Builds period statistics from stored RhythmRecord rows and displays them as an average cycle, an
 * average duration, a score drawn by a PhysicalArc, and a three-page pager switched through three
 * tab labels. computeStatistics fills avgCycle, avgDuration, beans and score. initData writes
 * those values into the texts and the arc, and VPAdapter passes them to its pages as arguments.
 * Everything is built in the constructors, so onResume may only be called after construction, when
 * physicalArc exists.
 */
package com.quavatra.anquanqi.activity.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.activity.RhythmMainActivity;
import com.quavatra.anquanqi.analyz.AnalyzeFrament;
import com.quavatra.anquanqi.analyz.DetailFragment;
import com.quavatra.anquanqi.analyz.MenstruationBean;
import com.quavatra.anquanqi.analyz.NoTouchViewPager;
import com.quavatra.anquanqi.analyz.SuggestFragment;
import com.quavatra.anquanqi.model.RhythmRecord;
import com.quavatra.anquanqi.view.MonthDateViewHelper;
import com.quavatra.anquanqi.view.PhysicalArc;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.eventbus.MessageEvent;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.RhythmUtil;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MenstruationAnalyzView extends RelativeLayout {

    private Context mContext;
    private LinearLayout llArc;
    private TextView tvCycle;
    private TextView tvDateNumber;
    private TextView tvAnalyze;
    private TextView tvDetail;
    private TextView tvSuggest;
    private NoTouchViewPager viewPager;
    private VPAdapter adapter;
    /**
     * 86,400,000 ms; also the gap threshold that splits records into separate periods.
     */
    private long DAY_TICKS = 24 * 3600 * 1000;//一天的时间戳

    private float avgCycle;//平均周期天数
    private float avgDuration;//平均在月经期持续的天数
    private List<MenstruationBean> beans = new ArrayList<>();
    /**
     * Stays 0 until records exist, and keeps its previous value whenever the table turns out
     * empty.
     */
    private int score;
    private PhysicalArc physicalArc;

    private MyClickListener listener = new MyClickListener();

    public MenstruationAnalyzView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public MenstruationAnalyzView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {
        initHolder();
        initData();
        bindListener();
    }


    private void initHolder() {
        LayoutInflater.from(mContext).inflate(R.layout.menstruation_analyze, this);
        llArc = (LinearLayout) this.findViewById(R.id.ll_arc);
        tvCycle = (TextView) this.findViewById(R.id.tvCycle);
        tvDateNumber = (TextView) this.findViewById(R.id.tvDateNumber);
        tvAnalyze = (TextView) this.findViewById(R.id.tvAnalyze);
        tvDetail = (TextView) this.findViewById(R.id.tvDetail);
        tvSuggest = (TextView) this.findViewById(R.id.tvSuggest);
        viewPager = (NoTouchViewPager) this.findViewById(R.id.viewPager);
    }

    private void initData() {
        MobclickAgent.onEvent(mContext, "analyze_activity");

        computeStatistics();

        tvCycle.setText("平均周期：" + avgCycle + "天");
        tvDateNumber.setText("平均经期：" + avgDuration + "天");
        physicalArc = new PhysicalArc(mContext, score);
        llArc.addView(physicalArc);

        // Requires RhythmMainActivity._instance to be set, because the pages are registered with
        // that activity's support FragmentManager.
        adapter = new VPAdapter(RhythmMainActivity._instance.getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        // A limit of 3 covers all three pages, so none is destroyed while switching tabs.
        viewPager.setOffscreenPageLimit(3);
    }

    private void bindListener() {
        tvAnalyze.setOnClickListener(listener);
        tvDetail.setOnClickListener(listener);
        tvSuggest.setOnClickListener(listener);
    }

    /**
     * Recomputes the statistics from the database and refreshes the texts and the arc; the pager
     * pages follow through event 999.
     */
    public void onResume() {
        // Must run after construction, since physicalArc is created only in initData.
        computeStatistics();
        tvCycle.setText("平均周期：" + RhythmUtil.floatFormat(avgCycle) + "天");
        tvDateNumber.setText("平均经期：" + RhythmUtil.floatFormat(avgDuration) + "天");
        physicalArc.setScore(score);
        // The pages re-read the score that computeStatistics just saved.
        EventBus.getDefault().post(new MessageEvent(999));
    }

    private void computeStatistics() {
        // Sums and beans are reset because onResume calls this again. Without the reset they would
        // keep growing.
        avgCycle = 0.0f;
        avgDuration = 0.0f;
        beans.clear();
        // Default cycle length, used for the newest period, which has no following period to
        // measure against.
        int rhythmZhoqi = MonthDateViewHelper.getRhythmZhoqi();
        try {
            // The grouping below needs records sorted by record_time from oldest to newest.
            List<RhythmRecord> records = CommDao.queryWhere(RhythmRecord.class).orderBy("record_time", true).query();
            List<Long> ticksList = new ArrayList<>();
            // With no records, both averages stay 0 and beans stays empty, and score is left
            // unchanged.
            if (records == null || records.size() <= 0) {
                return;
            }
            long last_menstruation_time;


            /**追加一个很远的未来时间戳作为结束标记*/
            RhythmRecord record = new RhythmRecord();
            record.record_time = 7226589661000L;
            record._id = -10000;
            // Its _id of -10000 lets the check below recognise the newest real group, and its time
            // leaves a gap of more than a day after that group, so that group is closed too.
            records.add(record);

            // Holds the first record time of the group now being built.
            last_menstruation_time = records.get(0).record_time;
            for (int i = 0; i < records.size(); i++) {
                RhythmRecord current = records.get(i);
                ticksList.add(current.record_time);
                // Records exactly 24 hours apart stay in one period; only a gap above DAY_TICKS
                // closes the group. Records on day 0, day 1 and day 28 give the groups {0,1} and
                // {28}.
                if (i < records.size() - 1 && (records.get(i + 1).record_time - current.record_time) > DAY_TICKS) {//如果后一个值与当前值隔了一天以上 表示到达了另一个经期
                    // subs spans the whole buffer, so durationDay counts the group's records: {day
                    // 0, day 1} gives begin day 0, end day 1 and duration 2. These fields are read
                    // before ticksList is cleared.
                    List<Long> subs = ticksList.subList(0, ticksList.size());
                    MenstruationBean bean = new MenstruationBean();

                    bean.beginTime = ticksList.get(0);
                    bean.endTime = ticksList.get(subs.size() - 1);
                    bean.durationDay = subs.size();

                    // Only the newest group is followed by the sentinel, so it alone takes the
                    // default cycle length.
                    if (records.get(i + 1)._id == -10000) {
                        bean.cycle = rhythmZhoqi;
                    } else {
                        // Whole days from this group's first record to the next group's first
                        // record, truncated; day 0 to day 28 gives 28.
                        bean.cycle = (int) ((records.get(i + 1).record_time - last_menstruation_time) / DAY_TICKS);
                        last_menstruation_time = records.get(i + 1).record_time;
                    }
                    //排除不合格参数
                    if (bean.cycle <= 60) {
                        avgCycle = avgCycle + bean.cycle;
                        avgDuration = avgDuration + bean.durationDay;
                        beans.add(bean);
                    }
                    ticksList.clear();
                }
            }
            // Cycles 28 and 30 (the default) with durations 2 and 1 give avgCycle 29 and
            // avgDuration 1.5.
            avgCycle = avgCycle / beans.size();
            avgDuration = avgDuration / beans.size();


            float cycleStandardSum = 0f;
            float durationStandardSum = 0f;
            for (MenstruationBean mt : beans) {
                //计算标准差
                cycleStandardSum = cycleStandardSum + (mt.cycle - avgCycle) * (mt.cycle - avgCycle);//平均周期
                durationStandardSum = durationStandardSum + (mt.durationDay - avgDuration) * (mt.durationDay - avgDuration);//平均经期天数
            }

            //计算标准差
            double cycleDeviation = Math.sqrt(cycleStandardSum / beans.size());
            double durationDeviation = Math.sqrt(durationStandardSum / beans.size());
            //算出分数
            double score1 = 100 - cycleDeviation / avgCycle * 100;
            double score2 = 100 - durationDeviation / avgDuration * 100;


            // The cast applies to the sum before the division, so integer division follows:
            // (int)163.22 is 163, and 163 / 2 is 81.
            score = (int) (score1 + score2) / 2;
            RhythmUtil.saveInt("score", score);//保存周期健康分数 供外部读取

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Pages 0 and 1 receive the period list, and page 2 receives the score.
     */
    private final class VPAdapter extends FragmentStatePagerAdapter {

        public VPAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new AnalyzeFrament();
                    Bundle bundle1 = new Bundle();
                    // The raw cast satisfies the Bundle signature; it holds because beans is
                    // created as an ArrayList, and it needs MenstruationBean to be Parcelable.
                    bundle1.putParcelableArrayList("mtList", (ArrayList) beans);
                    fragment.setArguments(bundle1);
                    break;
                case 1:
                    fragment = new DetailFragment();
                    Bundle bundle2 = new Bundle();
                    bundle2.putParcelableArrayList("mtList", (ArrayList) beans);
                    fragment.setArguments(bundle2);
                    break;
                case 2:
                    fragment = new SuggestFragment();
                    Bundle bundle3 = new Bundle();
                    bundle3.putInt("score", score);
                    fragment.setArguments(bundle3);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

    }

    /**
     * Each branch logs an analytics event, fills the tapped tab with white text, returns the other
     * two tabs to their outlined backgrounds, and shows the matching page. Every branch resets all
     * three tabs, so a new tab must be added to each branch.
     */
    private final class MyClickListener extends NoDoubleViewClickListener {

        @Override
        public void onNoDoubleClick(View v) {
            if (v == tvAnalyze) {
                MobclickAgent.onEvent(mContext, "analyze_chat");
                tvAnalyze.setTextColor(getResources().getColor(R.color.white));
                tvAnalyze.setBackgroundResource(R.drawable.menstruation_left);
                tvDetail.setTextColor(getResources().getColor(R.color.view));
                tvDetail.setBackgroundResource(R.drawable.menstruation_centre_while);
                tvSuggest.setTextColor(getResources().getColor(R.color.view));
                tvSuggest.setBackgroundResource(R.drawable.menstruation_right_while);
                viewPager.setCurrentItem(0);
            } else if (v == tvDetail) {
                MobclickAgent.onEvent(mContext, "analyze_detail");
                tvAnalyze.setTextColor(getResources().getColor(R.color.view));
                tvAnalyze.setBackgroundResource(R.drawable.menstruation_left_while);
                tvDetail.setTextColor(getResources().getColor(R.color.white));
                tvDetail.setBackgroundResource(R.color.view);
                tvSuggest.setTextColor(getResources().getColor(R.color.view));
                tvSuggest.setBackgroundResource(R.drawable.menstruation_right_while);
                viewPager.setCurrentItem(1);
            } else if (v == tvSuggest) {
                MobclickAgent.onEvent(mContext, "analyze_suggest");
                tvAnalyze.setTextColor(getResources().getColor(R.color.view));
                tvAnalyze.setBackgroundResource(R.drawable.menstruation_left_while);
                tvDetail.setTextColor(getResources().getColor(R.color.view));
                tvDetail.setBackgroundResource(R.drawable.menstruation_centre_while);
                tvSuggest.setTextColor(getResources().getColor(R.color.white));
                tvSuggest.setBackgroundResource(R.drawable.menstruation_right);
                viewPager.setCurrentItem(2);
            }
        }
    }
}
