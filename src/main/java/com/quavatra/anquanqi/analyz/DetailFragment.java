/*
 * Lists the menstruation periods from the fragment arguments, one row per period with start date,
 * record count and cycle length, and rebuilds them from stored rhythm records when an event of
 * type 999 arrives. onViewCreated loads the argument list and sets an adapter over it.
 * reloadRecords refills the same periods list and sets a fresh adapter, which reads periods
 * directly whenever a row is drawn. Records are grouped exactly as in AnalyzeFrament.
 */
package com.quavatra.anquanqi.analyz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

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

public class DetailFragment extends BaseFragment {
    private ListView lvSuggest;
    private List<MenstruationBean> periods = new ArrayList<>();
    /**
     * Milliseconds per day; a gap strictly larger than this between consecutive records starts a
     * new period.
     */
    private long DAY_TICKS = 24 * 60 * 60 * 1000l;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with the unregister in onDestroyView, so events arrive only while the view
        // exists.
        EventBus.getDefault().register(this);
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        lvSuggest = (ListView) findViewById(R.id.lv_suggest);
        // From here on periods is the argument list itself, so reloadRecords clears and refills
        // that list.
        periods = getArguments().getParcelableArrayList("mtList");
    }

    private void initData() {
        // A new adapter is set each time, so the list shows the rebuilt periods.
        lvSuggest.setAdapter(new SuggestAdapter());
    }

    private void bindListener() {

    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * 数据更新
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(MessageEvent event) {
        switch (event.eventType) {
            case 999:
                reloadRecords();
                break;
        }
    }

    public void reloadRecords() {
        periods.clear();
        int zhoqi = MonthDateViewHelper.getRhythmZhoqi();
        try {
            // The grouping below compares each record only with the next one, so it depends on
            // this ordering by record_time.
            List<RhythmRecord> recordList = CommDao.queryWhere(RhythmRecord.class).orderBy("record_time", true).query();
            List<Long> timeList = new ArrayList<>();

            if (recordList != null && recordList.size() > 0) {
                //加入一个远期的标记记录,用以结束最后一段月经数据
                RhythmRecord temp = new RhythmRecord();
                temp.record_time = 7226589661000L;
                temp._id = -10000;

                // Appended last, the marker gives the final real record a successor, so the last
                // group is closed by the same split test as the others.
                recordList.add(temp);
                //初始的时间
                long currentTime = recordList.get(0).record_time;
                for (int i = 0; i < recordList.size(); i++) {
                    RhythmRecord rhythmRecord = recordList.get(i);
                    timeList.add(rhythmRecord.record_time);

                    if (i < recordList.size() - 1) {
                        //如果2个时间间隔在24小时内,那么就认为是同一天的.如果超过一天,则重新组合新的月经数据
                        long diff = recordList.get(i + 1).record_time - rhythmRecord.record_time;
                        // Example: times at 0, 0.5, 1.5 and 40 days. 0→0.5 and 0.5→1.5 stay
                        // together; 1.5→40 splits, giving beginTime 0, endTime 1.5 and durationDay
                        // 3.
                        if (diff > DAY_TICKS) {
                            List<Long> group = timeList.subList(0, timeList.size());

                            //保存月经数据
                            MenstruationBean mb = new MenstruationBean();
                            mb.beginTime = timeList.get(0);
                            mb.endTime = timeList.get(group.size() - 1);
                            mb.durationDay = group.size();

                            // A real next record gives a measured cycle; the marker means this is
                            // the last group.
                            if (recordList.get(i + 1)._id != -10000) {
                                // Whole days, truncated toward zero: a next group starting 28.7
                                // days after currentTime gives cycle 28.
                                mb.cycle = (int) ((recordList.get(i + 1).record_time - currentTime) / DAY_TICKS);
                                currentTime = recordList.get(i + 1).record_time;
                            } else {
                                //标记记录 则设置为用户预设周期
                                mb.cycle = zhoqi;
                            }
                            // Dropping a group does not shift later cycles, since currentTime has
                            // already moved to the next group's start.
                            if (mb.cycle <= 60) {
                                periods.add(mb);
                            }
                            timeList.clear();
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // On a query failure periods stays cleared and the list is redrawn empty.
            e.printStackTrace();
        }
        initData();
    }

    private final class SuggestAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // getParcelableArrayList gives null when the arguments have no mtList entry; the count
            // is then zero.
            return periods == null ? 0 : periods.size();
        }

        @Override
        public Object getItem(int position) {
            return periods.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenstruationBean info = periods.get(position);
            // Each call inflates a new row and does not reuse convertView.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.view_suggest_item, null, false);
            TextView tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            TextView tvNumber = (TextView) convertView.findViewById(R.id.tv_number);
            TextView tvCycle = (TextView) convertView.findViewById(R.id.tv_cycle);

            // beginTime is passed as a decimal string of milliseconds and shown as yyyy-MM-dd; the
            // next two fields show the record count and the cycle in days.
            tvDate.setText(DateChange.timeStamp2Date(info.beginTime + "", "yyyy-MM-dd"));
            tvNumber.setText(info.durationDay + "");
            tvCycle.setText(info.cycle + "");
            return convertView;
        }

    }
}
