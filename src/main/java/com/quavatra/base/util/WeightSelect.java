/*
 * Shows a two-wheel picker for a body weight: whole kilograms from 30 to 150 plus one decimal
 * digit. It preselects the weight stored for the given date. On confirm it builds a "kg.d" string,
 * optionally saves it to the weight table, and passes it to the callback. One instance is shared
 * through getInstance(). Each selectWeight call replaces its picker, and the listener clears it
 * after a selection. The query and the upsert both match rows by the same a_dateStr condition.
 */
package com.quavatra.base.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.quavatra.base.db.CommDao;
import com.quavatra.base.db.WeightModel;
import com.quavatra.base.view.datepicker.OnPickerSelectListener;
import com.quavatra.base.view.datepicker.UIPickerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 体重选择：整数(公斤)与小数两个滑轮，确认后保存到 _weight 表
 */
public class WeightSelect {
    private static WeightSelect weightSelect;
    private UIPickerView weightPicker;
    private static final int MIN_WEIGHT = 30;
    private static final int MAX_WEIGHT = 150;

    /**
     * Lazy and unsynchronized, so one shared instance is guaranteed only when calls come from a
     * single thread.
     */
    public static WeightSelect getInstance() {
        if (weightSelect == null) {
            weightSelect = new WeightSelect();
        }
        return weightSelect;
    }

    private WeightSelect() {
    }

    public interface IWeightCallback {
        void onCallback(String data);
    }

    /**
     * @param date   日期 "year-month-day"
     * @param isSave 为true时保存到数据库
     */
    public void selectWeight(final Context context, final String date, final boolean isSave,
                             final IWeightCallback callback) {
        // A date that is empty or has no "-" returns without showing anything or calling back.
        if (TextUtils.isEmpty(date) || !date.contains("-")) {
            return;
        }
        final HashMap<String, Object> condition = new HashMap<>();
        condition.put("a_dateStr", date);
        // 150 - 30 + 1 = 121 entries, from "30" at index 0 through "150" at index 120, so index =
        // kg - 30.
        final String[] integers = new String[MAX_WEIGHT - MIN_WEIGHT + 1];
        for (int i = 0; i < integers.length; i++) {
            integers[i] = "" + (MIN_WEIGHT + i);
        }
        final String[] decimals = new String[10];
        for (int i = 0; i < decimals.length; i++) {
            decimals[i] = "" + i;
        }
        weightPicker = new UIPickerView(context);
        weightPicker.creatMultiWheelView(2, new float[]{1, 1});
        // 设置第二个滑轮时主滑轮也会被设置，所以先设小数再设整数
        weightPicker.setWheelValue(decimals, 1);
        weightPicker.setWheelValue(integers, 0);
        weightPicker.setTitle("选择体重(公斤)");
        // 已记录的体重作为初始值，没有时默认50.0
        int intIndex = 50 - MIN_WEIGHT, decIndex = 0;
        List<WeightModel> list = CommDao.query(condition, WeightModel.class);
        if (list != null && list.size() > 0 && !TextUtils.isEmpty(list.get(0).b_weight)) {
            try {
                // E.g. a stored "72.5" splits into ["72","5"], giving indexes 42 and 5. "72.58"
                // keeps only the first decimal digit, 5, and "72" gives decimal 0. A malformed
                // value is caught and leaves the defaults, or only the integer part if that
                // parsed.
                String[] arr = list.get(0).b_weight.split("\\.");
                intIndex = Integer.parseInt(arr[0]) - MIN_WEIGHT;
                decIndex = arr.length > 1 ? Integer.parseInt(arr[1].substring(0, 1)) : 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Out-of-range kilograms are clamped, so a stored 20 shows 30 and 200 shows 150. The
        // decimal index needs no clamp, since a single parsed digit is always 0 to 9.
        weightPicker.setCurrentItems(0, Math.max(0, Math.min(intIndex, integers.length - 1)));
        weightPicker.setCurrentItems(1, decIndex);
        weightPicker.setOnPickerSelectListener(new OnPickerSelectListener() {
            @Override
            public void onSelect(View v, int id) {
                ArrayList<Object> values = weightPicker.getSelectWheelValues();
                // Built from the displayed wheel strings, e.g. "72" and "5" give "72.5". This
                // string is what gets stored and returned.
                String weight = values.get(0) + "." + values.get(1);
                if (isSave) {
                    WeightModel model = new WeightModel();
                    model.a_dateStr = date;
                    model.b_weight = weight;
                    model.c_hasUpLoaded = false;
                    // Upserts the row matched by a_dateStr and sets c_hasUpLoaded to false, even
                    // if an earlier value had been uploaded.
                    CommDao.createOrUpdateModel(model, condition);
                }
                weightPicker = null;
                if (callback != null) {
                    callback.onCallback(weight);
                }
            }
        });
        // The picker is built even for a finishing activity but only shown otherwise. The context
        // must be an Activity for this cast.
        if (!((Activity) context).isFinishing()) {
            weightPicker.show();
        }
    }
}
