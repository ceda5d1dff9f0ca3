/*
 * Calendar helpers for month layout, plus conversions between millisecond times and yyyy-M-d style
 * strings, all using the device's default time zone except where gaps are counted.
 */
package com.quavatra.base.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期计算工具
 */
public class DateUtils {

    /**
     * Milliseconds in one day: 86,400,000.
     */
    private static final long DAY_TICKS = 24L * 60L * 60L * 1000L;

    /**
     * 某月的天数，month 从 0 开始
     */
    public static int getMonthDays(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // clear() resets the time fields, so a lookup made on the last day of a month cannot roll
        // over into the next month.
        calendar.clear();
        calendar.set(year, month, 1);
        // Leap years are handled by the calendar. For example, year 2020 with month 1 gives 29.
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * 某月 1 号是星期几（Calendar.DAY_OF_WEEK，1 为星期日），month 从 0 开始
     */
    public static int getFirstDayWeek(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * 毫秒时间转为 yyyy-MM-dd
     */
    public static String longToDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time));
    }

    /**
     * 把 yyyy-M 的月份串补成 yyyy-MM，如 2018-3 转为 2018-03
     */
    public static String formatDate(String date) {
        try {
            Date d = new SimpleDateFormat("yyyy-M", Locale.CHINA).parse(date);
            return new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // On a parse failure the input is returned unchanged, so callers always get a non-null
        // string back for non-null input.
        return date;
    }

    /**
     * 两个日期（yyyy-M-d）之间相差的天数：endDate 减 startDate
     */
    public static int getGapCount(String startDate, String endDate) {
        // The pattern also accepts zero-padded input such as 2018-03-09, because numeric fields in
        // SimpleDateFormat parse any number of digits.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d", Locale.CHINA);
        try {
            Calendar from = Calendar.getInstance();
            from.setTime(format.parse(startDate));
            Calendar to = Calendar.getInstance();
            to.setTime(format.parse(endDate));
            // 用 UTC 下的日序号相减，避开夏令时造成的不满一天
            long fromDay = Date.UTC(from.get(Calendar.YEAR) - 1900, from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH), 0, 0, 0) / DAY_TICKS;
            long toDay = Date.UTC(to.get(Calendar.YEAR) - 1900, to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH), 0, 0, 0) / DAY_TICKS;
            // For example, startDate 2018-3-1 and endDate 2018-3-10 give 9. Swapping them gives
            // -9.
            return (int) (toDay - fromDay);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Either string failing to parse gives 0, the same value as two equal dates.
        return 0;
    }
}
