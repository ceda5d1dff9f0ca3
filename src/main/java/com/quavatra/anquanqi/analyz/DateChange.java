/*
 * Formats a millisecond timestamp string as a date text, using the given pattern and the device's
 * default time zone.
 */
package com.quavatra.anquanqi.analyz;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间戳转换
 */
public class DateChange {

    /**
     * 毫秒时间戳字符串转为指定格式的日期，如 ("1420041600000", "yyyy-MM-dd") 得到 "2015-01-01"
     */
    public static String timeStamp2Date(String millis, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
        // Long.parseLong throws NumberFormatException for null, empty or non-numeric input, and
        // nothing here catches it.
        return sdf.format(new Date(Long.parseLong(millis)));
    }
}
