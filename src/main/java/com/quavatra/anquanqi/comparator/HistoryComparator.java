/*
 * Sorts HistoryModel entries by their b_rhythm_start text, read as year-month-day, so that later
 * dates come first. If either date fails to parse, the exception is printed and the pair compares
 * as equal.
 */
package com.quavatra.anquanqi.comparator;

import com.quavatra.anquanqi.model.HistoryModel;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * 按日期先后顺序排列数据
 */
public class HistoryComparator implements Comparator<HistoryModel> {

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public int compare(HistoryModel model1, HistoryModel model2) {

        try {
            Date date1 = sdf.parse(model1.b_rhythm_start);
            Date date2 = sdf.parse(model2.b_rhythm_start);

            // The difference is reduced to its sign instead of being cast to int, so large gaps
            // cannot overflow. If model2's date is five days after model1's, distance is positive
            // and 1 places model1 after model2.
            long distance = date2.getTime() - date1.getTime();
            if (distance > 0) {
                return 1;
            } else if (distance < 0) {
                return -1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

}
