/*
 * Lets the user set the last period start date, the period length and the cycle length, and saves
 * them when the screen is left. The stored "RHYTHM" string is parsed into fields, and those fields
 * fill the views. Taps open pickers that chain from date to period days to cycle length, and each
 * picker writes its choice back into a text view. Leaving by back, by the back arrow or by the
 * save button runs onBackPressed. It compares the views with the loaded fields and, only if
 * something changed, rewrites the string, upserts that month's history record and asks the main
 * screen to reload.
 */
package com.quavatra.anquanqi.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.model.HistoryModel;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.DateUtils;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.base.view.datepicker.OnPickerSelectListener;
import com.quavatra.base.view.datepicker.UIDatePicker;
import com.quavatra.base.view.datepicker.UIPickerView;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends BaseSwipeBackActivity {

    /**
     * Set to this activity before super.onCreate, so listeners and pickers can use it both as a
     * Context and, by cast, as an Activity.
     */
    private Context mContext;
    private Button btnSave;
    private ImageView imgBack;
    private TextView tvTitle, tvHistory, tvYear, tvMonth, tvDay, etYjqTime, etXjq;
    private LinearLayout layout1, layout2, layout3;
    private UIDatePicker datePicker;
    private UIPickerView pickerView;

    /**
     * Values loaded from the stored string; onBackPressed compares the views against them to
     * decide whether anything changed. When nothing is stored they stay 0.
     */
    private int current_year, current_month, day, yjtime, xjq;
    private final int SETTING_PWD_RESTLT_CODE = 1002;
    private MyClickListener listener = new MyClickListener();

    /**
     * Holds the picked date; Calendar.MONTH is zero-based, so the views show MONTH + 1. With
     * nothing stored, initRhythm displays this calendar's current date.
     */
    private Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
    /**
     * Copies a dialog-picked date into the calendar and the views, then posts a click on etXjq so
     * the period-length picker opens next.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            dateAndTime.set(Calendar.YEAR, year);
            dateAndTime.set(Calendar.MONTH, monthOfYear);
            dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            tvYear.setText(String.valueOf(year));
            tvMonth.setText(String.valueOf(monthOfYear + 1));
            tvDay.setText(String.valueOf(dayOfMonth));

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    etXjq.performClick();
                }
            });
        }
    };

    /**
     * Reused by getCondition; each call overwrites its single a_monthStr entry.
     */
    private HashMap<String, Object> condition;
    private int selected_index = 0, selected_index1 = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        MobclickAgent.onEvent(mContext, "SettingsActivity_onCreate");

        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvHistory = (TextView) findViewById(R.id.tvHistory);
        imgBack = (ImageView) findViewById(R.id.imgBack);

        tvYear = (TextView) findViewById(R.id.tvYear);
        tvMonth = (TextView) findViewById(R.id.tvMonth);
        tvDay = (TextView) findViewById(R.id.tvDay);
        etYjqTime = (TextView) findViewById(R.id.etYjTime);
        etXjq = (TextView) findViewById(R.id.etXjq);
        layout1 = (LinearLayout) findViewById(R.id.layoutRhythm);
        layout2 = (LinearLayout) findViewById(R.id.layoutYJtime);
        layout3 = (LinearLayout) findViewById(R.id.layoutXJQ);
        btnSave = (Button) findViewById(R.id.btnSave);

        // Each row gets a state background built from an opaque white drawable and a transparent
        // light-grey drawable.
        layout1.setBackground(SelectorHelp.newSeletor(new ColorDrawable(0xffffffff), new ColorDrawable(0x00eeeeee)));
        layout2.setBackground(SelectorHelp.newSeletor(new ColorDrawable(0xffffffff), new ColorDrawable(0x00eeeeee)));
        layout3.setBackground(SelectorHelp.newSeletor(new ColorDrawable(0xffffffff), new ColorDrawable(0x00eeeeee)));
    }

    private void initData() {
        imgBack.setVisibility(View.VISIBLE);
        tvTitle.setText("设置");

        initRhythm();
    }

    private void initRhythm() {
        // Expected form is year=..&month=..&day=..&yjtime=..&xjq=..; parts are read by position,
        // and each value is the text after the part's first '='.
        String rhythmStr = RhythmUtil.getValue("RHYTHM");
        String[] strs = null;
        if (!TextUtils.isEmpty(rhythmStr)) {
            strs = rhythmStr.split("&");
            // With five or more parts all values are read. Otherwise only the first three are
            // read, so the string needs at least three parts, and cycle and period fall back to 28
            // and 5. For example, "year=Y&month=3&day=14" gives yjtime 28 and xjq 5.
            if (strs != null && strs.length >= 5) {
                current_year = Integer.parseInt(strs[0].split("=")[1]);
                current_month = Integer.parseInt(strs[1].split("=")[1]);
                day = Integer.parseInt(strs[2].split("=")[1]);
                yjtime = Integer.parseInt(strs[3].split("=")[1]);
                xjq = Integer.parseInt(strs[4].split("=")[1]);
            } else {
                current_year = Integer.parseInt(strs[0].split("=")[1]);
                current_month = Integer.parseInt(strs[1].split("=")[1]);
                day = Integer.parseInt(strs[2].split("=")[1]);
                yjtime = 28;// 默认28
                xjq = 5;// 默认5天
            }

            tvYear.setText(String.valueOf(current_year));
            tvMonth.setText(String.valueOf(current_month));
            tvDay.setText(String.valueOf(day));
            etYjqTime.setText(String.valueOf(yjtime));
            etXjq.setText(String.valueOf(xjq));
        } else {
            tvYear.setText(String.valueOf(dateAndTime.get(Calendar.YEAR)));
            tvMonth.setText(String.valueOf((dateAndTime.get(Calendar.MONTH) + 1)));
            tvDay.setText(String.valueOf(dateAndTime.get(Calendar.DAY_OF_MONTH)));
        }
    }

    private void bindListener() {
        imgBack.setOnClickListener(listener);
        tvHistory.setOnClickListener(listener);
        tvYear.setOnClickListener(listener);
        tvMonth.setOnClickListener(listener);
        tvDay.setOnClickListener(listener);
        etYjqTime.setOnClickListener(listener);
        etXjq.setOnClickListener(listener);
        layout1.setOnClickListener(listener);
        layout2.setOnClickListener(listener);
        layout3.setOnClickListener(listener);
        btnSave.setOnClickListener(listener);
    }

    /**
     * One handler for every bound view, dispatched by comparing the tapped view's identity.
     */
    private class MyClickListener extends NoDoubleViewClickListener {

        @Override
        public void onNoDoubleClick(View v) {
            if (v == imgBack) {
                // The back arrow leaves through onBackPressed, so the save check still runs.
                onBackPressed();
            } else if (v == tvHistory) {
                Intent intent = new Intent(mContext, HistoryActivity.class);
                startActivity(intent);
            } else if (v == layout1 || v == tvYear || v == tvMonth || v == tvDay) {
                // The date picker is built once and reused, and its listener is attached only at
                // creation.
                if (datePicker == null) {
                    datePicker = new UIDatePicker(mContext);
                    datePicker.setOnPickerSelectListener(new OnPickerSelectListener() {

                        @Override
                        public void onSelect(View pickedView, int position) {
                            int y = Integer.parseInt(datePicker.getYear());
                            // The picker's month is one-based while Calendar's is zero-based:
                            // picker "3" gives m = 2 (March), and the view shows 3 again.
                            int m = Integer.parseInt(datePicker.getMonth()) - 1;
                            int d = Integer.parseInt(datePicker.getDay());

                            dateAndTime.set(Calendar.YEAR, y);
                            dateAndTime.set(Calendar.MONTH, m);
                            dateAndTime.set(Calendar.DAY_OF_MONTH, d);

                            tvYear.setText(String.valueOf(y));
                            tvMonth.setText(String.valueOf(m + 1));
                            tvDay.setText(String.valueOf(d));

                            ((Activity) mContext).runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Posting the click opens the period-length picker after this
                                    // callback returns, continuing the date, period, cycle chain.
                                    etXjq.performClick();
                                }
                            });
                        }
                    });

                }
                datePicker.show();
            } else if (v == layout2 || v == etYjqTime) {
                // Cycle lengths run from 15 to 48 days; index 13 is "28", the preset that
                // popSelect selects.
                String[] strs = new String[]{"15", "16", "17", "18", "19", "20", "21", "22", "23", "24",
                        "25", "26", "27", "28", "29", "30", "31", "32", "33", "34", "35", "36",
                        "37", "38", "39", "40", "41", "42", "43", "44", "45", "46", "47", "48"};
                popSelect(0, strs);
            } else if (v == layout3 || v == etXjq) {
                // Period lengths run from 3 to 14 days; index 2 is "5".
                String[] strs = new String[]{"3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14"};
                popSelect(1, strs);
            } else if (v == btnSave) {
                // Save only leaves the screen; the storing happens in onBackPressed.
                onBackPressed();
            }
        }
    }

    /**
     * Shows a wheel for cycle length (type 0) or period length (type 1). One picker view is
     * reused, and its values, title and listener are replaced on each call.
     */
    private void popSelect(final int type, final String[] strs) {
        if (pickerView == null) {
            pickerView = new UIPickerView(this);
        }
        pickerView.setWheelValue(strs);

        if (type == 0) {
            // Each opening starts at the default, not at the value currently shown: item 13 of the
            // cycle list is 28 and item 2 of the period list is 5.
            pickerView.setCurrentItem(13);
            pickerView.setTitle("选择月期周期");
            selected_index = 2;
        } else if (type == 1) {
            pickerView.setCurrentItem(2);
            pickerView.setTitle("选择经期时间");
            selected_index1 = 13;
        }

        pickerView.setOnPickerSelectListener(new OnPickerSelectListener() {

            @Override
            public void onSelect(View pickedView, int position) {
                if (type == 0) {
                    selected_index = pickerView.getCurrentItem();
                } else if (type == 1) {
                    selected_index1 = pickerView.getCurrentItem();
                }

                if (type == 0) {
                    etYjqTime.setText(strs[selected_index]);
                } else if (type == 1) {
                    etXjq.setText(strs[selected_index1]);

                    ((Activity) mContext).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // After a period length is chosen, the picker is closed and dropped so
                            // the next popSelect builds a fresh one. Then the cycle picker opens
                            // through etYjqTime.
                            pickerView.close();
                            pickerView = null;
                            etYjqTime.performClick();
                        }
                    });
                }
            }
        });
        pickerView.show();
    }

    private HashMap<String, Object> getCondition(String a_monthStr) {
        if (condition == null) {
            condition = new HashMap<String, Object>();
        }

        condition.put("a_monthStr", a_monthStr);

        return condition;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the page to Umeng analytics, paired with the call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Saves before leaving whenever any view differs from the loaded fields, then lets the
     * activity close.
     */
    @Override
    public void onBackPressed() {
        // 保存
        String yjTimeStr = etYjqTime.getText().toString();
        String xjqStr = etXjq.getText().toString();

        // The views must hold integer text here, because parseInt throws on anything else.
        int year = Integer.parseInt(tvYear.getText().toString());
        int month = Integer.parseInt(tvMonth.getText().toString());
        int day = Integer.parseInt(tvDay.getText().toString());

        // For example, if the loaded day is 14 and the picked day is 16, the screen counts as
        // changed and the whole string is rewritten from the view values.
        if (year != current_year || month != current_month || day != this.day || yjtime != Integer.parseInt(yjTimeStr) || xjq != Integer.parseInt(xjqStr)) {
            // 修改了
            String rhythmStr = "year=" + year + "&month=" + month + "&day=" + day + "&yjtime=" + yjTimeStr + "&xjq=" + xjqStr;
            RhythmUtil.saveValue("RHYTHM", rhythmStr);

            HashMap<String, Object> condition = new HashMap<String, Object>();
            // History records are keyed by month: "year-month" is normalised by
            // DateUtils.formatDate, and the same key is used both to query and to upsert.
            String monthStr = year + "-" + month;
            condition.put("a_monthStr", DateUtils.formatDate(monthStr));
            List<HistoryModel> historyModels = CommDao.query(condition, HistoryModel.class);

            HistoryModel model = null;
            // The first match is reused and any extra records for that month are deleted, leaving
            // one record per month; if there is no match, a new record is created.
            if (historyModels != null && historyModels.size() > 0) {
                model = historyModels.get(0);
                for (int i = 1; i < historyModels.size(); i++) {
                    CommDao.deleteModel(historyModels.get(i));
                }
            } else {
                model = new HistoryModel();
                model.a_monthStr = DateUtils.formatDate(monthStr);
            }
            model.b_rhythm_start = year + "-" + month + "-" + day;
            model.c_rhythm_days = xjqStr;
            model.d_rhythm_cycle = yjTimeStr;
            model.e_hasUpLoaded = false;// 去向服务器上传
            // The upsert matches on a_monthStr through the shared condition map.
            CommDao.createOrUpdateModel(model, getCondition(model.a_monthStr));

            // The main screen is reached through a static instance, and it is refreshed only when
            // that instance is set.
            if (RhythmMainActivity._instance != null) {
                RhythmMainActivity._instance.loadRhythm();
            }
        }

        super.onBackPressed();
    }
}
