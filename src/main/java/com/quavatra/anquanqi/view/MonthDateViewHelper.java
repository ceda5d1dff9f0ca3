/*
 * Static helper behind a month calendar of period days. It writes and deletes one RhythmRecord row
 * per day, keyed by record_time, through CommDao, mirrors most changes to RhythmUserCenterHelper,
 * and answers per-day questions: is a day inside a period, and how far away is the next one. Reads
 * go through getRhythmRecord, which caches one list per month in map. Each write clears map, and
 * the three methods taking a NewRhythmView also redraw through swithRecord. MonthDateView.calendar
 * is shared scratch state for many methods, while operatorList and operation remember the latest
 * mark so that cancelOperatorJing can reverse it. Settings live in the "RHYTHM" string as year,
 * month, day, yjtime and xjq fields.
 */
package com.quavatra.anquanqi.view;

import android.text.TextUtils;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavatra.anquanqi.activity.ui.NewRhythmView;
import com.quavatra.anquanqi.common.RhythmUserCenterHelper;
import com.quavatra.anquanqi.model.RhythmRecord;
import com.quavatra.base.db.BaseOrmModel;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.util.RhythmUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class MonthDateViewHelper {
    private static final int ADD = 0;
    private static final int DELETE = 1;
    /**
     * Looked up once, the first time calcuRhythmResult finds no records near a month, and then
     * kept.
     */
    private static RhythmRecord earlistRecord;
    /**
     * Holds the rows touched by the latest startJingFrom or endJingAt. Each of those calls clears
     * the list first, so only the most recent step can be reversed.
     */
    private static ArrayList<RhythmRecord> operatorList = new ArrayList<RhythmRecord>();
    private static int operation = ADD;

    /**
     * 86,400,000 ms. This fits in int before widening, and i * DAY_TICKS is computed as long
     * because this field is long.
     */
    public static long DAY_TICKS = 1000 * 60 * 60 * 24; //表示一天的tick数

    //所有的记录 key为如1988012这样的字符串 value为该月的记录
    public static HashMap<String, List<RhythmRecord>> map = new HashMap<String, List<RhythmRecord>>();

    /**
     * Set true only in getRhythmRecord when the table is empty. Every write path here resets it,
     * and while it is true calcuRhythmResult answers 100 without querying.
     */
    public static boolean NO_DATA = false; //标识数据库是否没有经期数据了

    /**取消already选中日期，处理方法为如果当前是ADD操作就是删除刚才标记的经期日期，
     * 否则只需要将操作list中的记录更新到数据库即可
     * @param newRhythmView  该view操作后要重绘界面
     */
    public static void cancelOperatorJing(NewRhythmView newRhythmView) {
        // Rows are deleted by record_time, the same second-truncated millisecond value that was
        // written when the day was added.
        if (operation == ADD) {
            for (int i = 0; i < operatorList.size(); i++) {
                RhythmRecord record = operatorList.get(i);
                DeleteBuilder<BaseOrmModel, Integer> builder = CommDao.deleteBuilder(RhythmRecord.class);
                try {
                    builder.where().eq("record_time", record.record_time);
                    builder.delete();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                RhythmUserCenterHelper.deleteRhythmRecord(record);
            }
        } else {
            // One map is reused; put overwrites its single "record_time" key each pass, so each
            // upsert matches only that day.
            HashMap<String, Object> uniqueKeys = new HashMap<String, Object>();
            for (int i = 0; i < operatorList.size(); i++) {
                RhythmRecord record = operatorList.get(i);
                uniqueKeys.put("record_time", record.record_time);
                CommDao.createOrUpdateByKeys(record, uniqueKeys);
                RhythmUserCenterHelper.addRhythmRecord(record);
            }
        }

        // NO_DATA is reset even if undoing an add emptied the table; the next getRhythmRecord
        // recounts the rows and sets it again.
        NO_DATA = false;
        map.clear();
        newRhythmView.monthDateView.swithRecord();
    }

    /**
     * 连续点选日历，进行记录
     *
     * @param year
     * @param month
     * @param day
     * @param rhythmDuration
     * @param newRhythmView
     */
    public static void endJingAt(int year, int month, int day, int rhythmDuration, NewRhythmView newRhythmView) {
        String rhythmString = RhythmUtil.getValue("RHYTHM");
        // With no saved setting yet, one is seeded that treats the tapped day as a period end:
        // start five days earlier, so day 12 gives day=7, with a 28-day cycle and a 5-day length.
        if (TextUtils.isEmpty(rhythmString)) { //第一次使用日历

            MonthDateView.calendar.set(Calendar.YEAR, year);

            MonthDateView.calendar.set(Calendar.MONTH, month);

            MonthDateView.calendar.set(Calendar.DAY_OF_MONTH, day);

            MonthDateView.calendar.add(Calendar.DAY_OF_MONTH, -5);

            StringBuilder sb = new StringBuilder();

            sb.append("year=" + MonthDateView.calendar.get(Calendar.YEAR));

            // Calendar months are 0-based, while the setting stores them 1-based.
            sb.append("&month=" + (MonthDateView.calendar.get(Calendar.MONTH) + 1));

            sb.append("&day=" + MonthDateView.calendar.get(Calendar.DAY_OF_MONTH));

            sb.append("&yjtime=28&xjq=5");

            rhythmString = sb.toString();

            RhythmUtil.saveValue("RHYTHM", rhythmString);


            // The string just built is parsed back: fields 0 to 4 are year, month (1-based), day,
            // yjtime and xjq, in that order.
            String[] fields = rhythmString.split("&");
            int year2 = Integer.parseInt(fields[0].split("=")[1]);
            int month2 = Integer.parseInt(fields[1].split("=")[1]);
            int day2 = Integer.parseInt(fields[2].split("=")[1]);
            int yjtime2 = Integer.parseInt(fields[3].split("=")[1]);
            int xjq = Integer.parseInt(fields[4].split("=")[1]);
            newRhythmView.monthDateView.setNoRhythmData(false);
            newRhythmView.monthDateView.setRhythmData(yjtime2, xjq, year2, month2, day2, false);
            newRhythmView.monthDateView.swithRecord();

        }

        // This must run before the next line because the count goes through calcuRhythmResult,
        // which overwrites MonthDateView.calendar.
        int endDuration = innerCalcuRhythmFromEnd(year, month, day);

        HashMap<String, Object> uniqueKeys = new HashMap<String, Object>();

        // Days are anchored at 10:01:01, and the /1000*1000 below drops any leftover milliseconds,
        // so the same day always yields the same record_time.
        MonthDateView.calendar.set(year, month, day, 10, 1, 1);

        operatorList.clear();

        // A duration of 0 unmarks days forward from the tapped one: endDuration rows, starting
        // with the tapped day. Otherwise rhythmDuration days are marked backwards, ending at the
        // tapped day.
        if (rhythmDuration == 0) { //标记为取消经期
            operation = DELETE;
            for (int i = 0; i < endDuration; i++) {
                RhythmRecord record = new RhythmRecord();
                record.record_time = MonthDateView.calendar.getTimeInMillis() + i * DAY_TICKS;
                record.record_time = record.record_time / 1000 * 1000;
                DeleteBuilder<BaseOrmModel, Integer> builder = CommDao.deleteBuilder(RhythmRecord.class);
                try {
                    builder.where().eq("record_time", record.record_time);
                    builder.delete();
                    // Only rows whose delete succeeded are kept for undo, although the user-center
                    // delete below runs either way.
                    operatorList.add(record);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                RhythmUserCenterHelper.deleteRhythmRecord(record);
            }

        } else { //标记为经期状态
            operation = ADD;
            for (int i = 0; i < rhythmDuration; i++) {
                RhythmRecord record = new RhythmRecord();
                record.record_time = MonthDateView.calendar.getTimeInMillis() - i * DAY_TICKS;
                record.record_time = record.record_time / 1000 * 1000;
                uniqueKeys.put("record_time", record.record_time);
                List<RhythmRecord> had = CommDao.query(uniqueKeys, RhythmRecord.class);
                // Uses continue rather than break, so a missing day further back is still filled
                // in after an existing one.
                if (had != null && had.size() > 0) { //该天已有记录，撤销时不能删除
                    continue;
                }
                CommDao.createOrUpdateByKeys(record, uniqueKeys);

                NO_DATA = false;
                operatorList.add(record);
                RhythmUserCenterHelper.addRhythmRecord(record);
            }
        }
        map.clear();
        newRhythmView.monthDateView.swithRecord();
    }

    public static void startJingFrom(int year, int month, int day, NewRhythmView newRhythmView) {
        String rhythmString = RhythmUtil.getValue("RHYTHM");
        // A first-time setting here takes the tapped day itself as the period start, with no shift
        // as in endJingAt.
        if (TextUtils.isEmpty(rhythmString)) { //第一次使用日历

            StringBuilder sb = new StringBuilder();

            sb.append("year=" + year);

            sb.append("&month=" + (month + 1));

            sb.append("&day=" + day);

            sb.append("&yjtime=28&xjq=5");

            rhythmString = sb.toString();

            RhythmUtil.saveValue("RHYTHM", rhythmString);


            String[] fields = rhythmString.split("&");
            int year2 = Integer.parseInt(fields[0].split("=")[1]);
            int month2 = Integer.parseInt(fields[1].split("=")[1]);
            int day2 = Integer.parseInt(fields[2].split("=")[1]);
            int yjtime2 = Integer.parseInt(fields[3].split("=")[1]);
            int xjq = Integer.parseInt(fields[4].split("=")[1]);
            newRhythmView.monthDateView.setNoRhythmData(false);
            newRhythmView.monthDateView.setRhythmData(yjtime2, xjq, year2, month2, day2, false);
            newRhythmView.monthDateView.swithRecord();
        }


        HashMap<String, Object> uniqueKeys = new HashMap<String, Object>();

        MonthDateView.calendar.set(year, month, day, 10, 1, 1);

        operation = ADD;

        operatorList.clear();


        // The bound is re-read from the setting on each pass. The loop stops at the first day that
        // already has a row, so a new period ends where an existing one begins. If countOf throws,
        // the day is written anyway.
        for (int i = 0; i < getRhythmDuration(); i++) {
            RhythmRecord record = new RhythmRecord();
            record.record_time = MonthDateView.calendar.getTimeInMillis() + i * DAY_TICKS;
            record.record_time = record.record_time / 1000 * 1000;
            uniqueKeys.put("record_time", record.record_time);

            try {
                if (CommDao.queryWhere(RhythmRecord.class).where().eq("record_time", record.record_time).countOf() > 0) { //该天已有记录，视为已经标记的经期
                    break;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            CommDao.createOrUpdateByKeys(record, uniqueKeys);
            NO_DATA = false;

            RhythmUserCenterHelper.addRhythmRecord(record);

            operatorList.add(record);
        }
        map.clear();
        newRhythmView.monthDateView.swithRecord();
    }

    /**
     * 获取month月的经期记录，
     *
     * @param year
     * @param month
     * @return
     */
    public static List<RhythmRecord> getRhythmRecord(int year, int month) {

        // A cache hit returns the same list object, including the next-rhythm entry appended when
        // it was built.
        List<RhythmRecord> result = map.get("" + year + month);

        if (result != null) {
            return result;
        }

        // If countOf throws, total stays 0 and the table is treated as empty. An empty table is
        // not cached, so every call recounts until data exists.
        long total = 0;
        try {
            total = CommDao.queryWhere(RhythmRecord.class).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (total == 0) { //标识数据库没有经期数据
            NO_DATA = true;
            return null;
        }
        try {
            long begin = 0;
            long end = 0;
            Calendar calendar = MonthDateView.calendar;
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // The window runs from 08:00 on day 1 of the month to 08:00 on day 1 of the next
            // month. For month 11 the year is raised and the month set to 0.
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            begin = calendar.getTimeInMillis();
            if (month == 11) {
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
                calendar.set(Calendar.MONTH, 0);
            } else {
                calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
            }
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            end = calendar.getTimeInMillis();

            // The window is widened by 30 days on each side so that periods around the month edges
            // are included; rows come back sorted by ascending record_time.
            List results = CommDao.queryWhere(RhythmRecord.class).orderBy("record_time", true).where().between("record_time", begin - DAY_TICKS * 30, end + DAY_TICKS * 30).query();

            if (results == null) {
                results = new ArrayList<RhythmRecord>();
            }

            // The list is cached before the append, but it is the same object, so the cached entry
            // also holds MonthDateView.getNextRhythm().
            map.put("" + year + month, results);

            results.add(MonthDateView.getNextRhythm());

            return results;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据当前日期对一个周期时间内的经期做计算 如果当前在经期之内，输出
     * 0 表示处于经期之内 100表示没有录入数据 99表示已经结束 其他正数表示离下次经期还有多少天
     */
    public static int calcuRhythmResult(int year, int month, int day) {

        if (NO_DATA) { //数据库都没有数据
            return 100;
        }


        List<RhythmRecord> records = getRhythmRecord(year, month);
        // Starting at 99 means that when no record lies ahead, the method returns 99.
        int min = 99;
        if (records == null || records.size() == 0) { //记录不足，无法进行计算

            // With nothing near the month, a day after the earliest record gives 99, and a day
            // before it, or an empty table, gives 100.
            if (earlistRecord == null) {
                try {
                    List result = CommDao.queryWhere(RhythmRecord.class).orderBy("record_time", true).limit(1).query();
                    if (result != null && result.size() > 0) {
                        earlistRecord = (RhythmRecord) result.get(0);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }


            MonthDateView.calendar.set(year, month, day, 10, 1, 1);
            if (earlistRecord != null && MonthDateView.calendar.getTimeInMillis() > earlistRecord.record_time) {
                return 99;
            }


            return 100;
        } else {
            MonthDateView.calendar.set(year, month, day, 10, 1, 1);
            long todayMillis = MonthDateView.calendar.getTimeInMillis();

            for (int i = 0; i < records.size(); i++) {
                // Day difference between the day and a record. Negative values are lowered by 1
                // before floor: a record exactly one day ahead gives -1.0, then -2.0, which is
                // stored as -2. A record exactly one day behind gives 1. Only a difference that
                // lands on 0 counts as being inside a period.
                double result = ((double) (todayMillis - records.get(i).record_time)) / DAY_TICKS;
                if (result < 0) {
                    result -= 1;
                }
                result = Math.floor(result);
                if ((int) result == 0) {
                    return 0;
                } else if (Math.abs((int) result) < Math.abs(min) && (int) result < 0) { //表示经期开始
                    min = (int) result;
                }
            }
            return Math.abs(min);
        }
    }

    /**
     * 根据当前日期对一个周期时间内的经期做计算 如果当前在经期之内，输出
     * 0 表示处于经期之内 100表示没有录入数据 正数表示离上次经期多少天 负数表示离下次经期还有多少天
     */
    public static int innerCalcuRhythmResult(int year, int month, int day) {


        List<RhythmRecord> records = getRhythmRecord(year, month);
        // Unlike calcuRhythmResult, this ignores NO_DATA and earlistRecord. Past and future
        // records both compete, the sign is kept, and strict < keeps the first of two equal
        // distances.
        int min = 100;
        if (records == null || records.size() == 0) { //记录不足，无法进行计算

            return min;
        } else {
            MonthDateView.calendar.set(year, month, day, 10, 1, 1);
            long todayMillis = MonthDateView.calendar.getTimeInMillis();

            for (int i = 0; i < records.size(); i++) {
                double result = ((double) (todayMillis - records.get(i).record_time)) / DAY_TICKS;
                if (result < 0) {
                    result -= 1;
                }
                result = Math.floor(result);
                if ((int) result == 0) {
                    return 0;
                } else if (Math.abs((int) result) < Math.abs(min)) { //表示经期开始
                    min = (int) result;
                }
            }
            return min;
        }
    }

    private static int innerCalcuRhythmFromEnd(int year, int month, int day) {
        int rhythmDuration = 0;
        int result = 0;
        // Probes day+1, day+2 and so on until a day is not inside a period, up to 100 days. If
        // day+1 and day+2 are recorded and day+3 is not, it returns 3, and the DELETE loop then
        // clears the tapped day plus two more. The day value may run past the month's length and
        // is passed on unchanged.
        while (result == 0 && rhythmDuration < 100) {
            rhythmDuration++;
            result = calcuRhythmResult(year, (month), day + rhythmDuration);
            if (result != 0) {
                break;
            }
        }
        return rhythmDuration;
    }

    /**
     * Upserts rhythm_length consecutive daily rows from startTime, trimmed only to whole seconds.
     * It does not update the user center, operatorList or the view; it only clears the month
     * cache.
     */
    public static void saveHistoryRhythm(long startTime, int rhythm_length) {

        HashMap<String, Object> uniqueKeys = new HashMap<String, Object>();

        for (int i = 0; i < rhythm_length; i++) {
            RhythmRecord record = new RhythmRecord();
            record.record_time = startTime + i * DAY_TICKS;
            record.record_time = record.record_time / 1000 * 1000;

            uniqueKeys.put("record_time", record.record_time);
            CommDao.createOrUpdateByKeys(record, uniqueKeys);

            NO_DATA = false;
        }
        map.clear();
    }

    /**
     * Returns the xjq field (period length), or 5 if the setting has fewer than five fields.
     * startJingFrom calls this only after making sure the setting exists.
     */
    public static int getRhythmDuration() {
        String rhythmString = RhythmUtil.getValue("RHYTHM");
        String[] fields = rhythmString.split("&");
        if (fields.length >= 5) {
            return Integer.parseInt(fields[4].split("=")[1]); //最近一次输入的经期时长
        } else {
            return 5;
        }
    }

    /**
     * Returns the yjtime field (cycle length), or 28 if the setting has fewer than five fields.
     */
    public static int getRhythmZhoqi() {
        String rhythmString = RhythmUtil.getValue("RHYTHM");
        String[] fields = rhythmString.split("&");
        if (fields.length >= 5) {
            return Integer.parseInt(fields[3].split("=")[1]);
        } else {
            return 28;
        }
    }
}
