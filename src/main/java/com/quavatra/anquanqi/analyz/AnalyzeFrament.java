/*
 * Shows the menstruation periods passed in the fragment arguments as a histogram, and rebuilds
 * them from the stored rhythm records when an event of type 999 arrives. onViewCreated reads the
 * argument list into periods and hands it to the HistogramView. reloadRecords refills that same
 * list from the database and hands it over again through initData. DetailFragment groups records
 * the same way, so a change to the grouping here should be matched there.
 */
package com.quavatra.anquanqi.analyz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.model.RhythmRecord;
import com.quavatra.anquanqi.view.MonthDateViewHelper;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.eventbus.MessageEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AnalyzeFrament extends BaseFragment {
    /**
     * Milliseconds in one day, 86,400,000; the trailing long factor makes the product a long.
     */
    private long DAY_TICKS = 24 * 60 * 60 * 1000l;
    private List<MenstruationBean> periods = new ArrayList<>();
    private HistogramView hv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_analyze, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroyView, so events are only received while the
        // fragment's view exists.
        EventBus.getDefault().register(this);
        initHolder();
        initData();
        bindListener();
    }


    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    private void initHolder() {
        hv = (HistogramView) findViewById(R.id.hv);
        // Replaces the initial empty list with the argument list under key mtList, so later
        // reloads clear and refill this list.
        periods = getArguments().getParcelableArrayList("mtList");

    }

    private void initData() {
        hv.setHistogramList(periods);
    }

    private void bindListener() {

    }

    /**
     * 数据更新
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(MessageEvent event) {
        // Only event type 999 triggers a reload; every other type is ignored.
        switch (event.eventType) {
            case 999:
                reloadRecords();
                break;
        }
    }

    public void reloadRecords() {
        // Records are sorted by time. A gap of more than one day to the next record ends a group.
        // Gaps of exactly DAY_TICKS stay in the same group. With no records, periods stays empty and
        // the view is cleared.
        periods.clear();
        // The user's preset cycle length, used only for the last group, which has no following
        // record to measure against.
        int zhoqi = MonthDateViewHelper.getRhythmZhoqi();
        try {
            List<RhythmRecord> recordList = CommDao.queryWhere(RhythmRecord.class).orderBy("record_time", true).query();
            List<Long> timeList = new ArrayList<>();

            if (recordList != null && recordList.size() > 0) {
                //加入一个远期的标记记录,用以结束最后一段月经数据
                RhythmRecord temp = new RhythmRecord();
                temp.record_time = 7226589661000L;
                temp._id = -10000;

                // Its _id of -10000 is how the loop below tells the marker apart from stored
                // records.
                recordList.add(temp);
                //初始的时间
                long currentTime = recordList.get(0).record_time;
                for (int i = 0; i < recordList.size(); i++) {
                    RhythmRecord rhythmRecord = recordList.get(i);
                    timeList.add(rhythmRecord.record_time);

                    if (i < recordList.size() - 1) {
                        //如果2个时间间隔在24小时内,那么就认为是同一天的.如果超过一天,则重新组合新的月经数据
                        long diff = recordList.get(i + 1).record_time - rhythmRecord.record_time;
                        // Example with one-day steps: records at day 0, 1, 2, 30 and 31. The gaps
                        // 0→1 and 1→2 equal DAY_TICKS and do not split; 2→30 closes a group of
                        // three records; 31→marker closes a group of two.
                        if (diff > DAY_TICKS) {
                            // group is a view of the whole timeList, so its size is the number of
                            // records collected since the last split.
                            List<Long> group = timeList.subList(0, timeList.size());

                            //保存月经数据
                            MenstruationBean mb = new MenstruationBean();
                            mb.beginTime = timeList.get(0);
                            mb.endTime = timeList.get(group.size() - 1);
                            // durationDay counts records in the group, not calendar days between
                            // beginTime and endTime.
                            mb.durationDay = group.size();

                            if (recordList.get(i + 1)._id != -10000) {
                                // Cycle is measured start to start in whole days, truncated: in
                                // the example the first group gets (30 - 0) = 30, and currentTime
                                // moves to day 30.
                                mb.cycle = (int) ((recordList.get(i + 1).record_time - currentTime) / DAY_TICKS);
                                currentTime = recordList.get(i + 1).record_time;
                            } else {
                                //标记记录 则设置为用户预设周期
                                mb.cycle = zhoqi;
                            }
                            // Groups with a cycle over 60 days are left out, including the last
                            // group if the preset cycle is above 60.
                            if (mb.cycle <= 60) {
                                periods.add(mb);
                            }

                            timeList.clear();
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Also runs after a SQLException, pushing whatever periods holds, possibly empty, to the
        // view.
        initData();
    }
}
