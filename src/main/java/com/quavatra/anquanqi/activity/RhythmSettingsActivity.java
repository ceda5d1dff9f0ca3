/*
 * Collects the inputs for the period calculation: the start date of the last period, the cycle
 * length and the period length. It then stores them and opens RhythmMainActivity. Every input view
 * and row sends its clicks to onClick, which chains the pickers: choosing a date clicks the cycle
 * field, and choosing a cycle clicks the period field, so one tap leads through all three. The
 * calculate button and the back key's confirmation dialog both save the values as a query string
 * under "RHYTHM", record the start time with MonthDateViewHelper and finish this screen. The
 * shared dateAndTime calendar carries the chosen date from the picker callback to the save step.
 */
package com.quavatra.anquanqi.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.RhythmApp;
import com.quavatra.anquanqi.shopping.activity.FXingActionDetailActivity;
import com.quavatra.anquanqi.view.MonthDateViewHelper;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.view.datepicker.OnPickerSelectListener;
import com.quavatra.base.view.datepicker.UIDatePicker;
import com.quavatra.base.view.datepicker.UIPickerView;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * 安全期推算
 */
public class RhythmSettingsActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    /**
     * Row containers around the three inputs; clicking a row opens the same picker as clicking its
     * text view.
     */
    private LinearLayout layout1, layout2, layout3;

    private Context mContext;

    private UIDatePicker datePicker;

    /**
     * 底部滑动
     */
    private UIPickerView pickerView;

    /**
     * Back-key confirmation dialog; showDialog dismisses and replaces any earlier one.
     */
    private Dialog noticeDialog;

    // 日历-月份选择
    private TextView tvYear, tvMonth, tvDay;

    // 计算
    private Button btnJisuan;

    // 月经周期
    private TextView etYjqTime;

    // 经期时间
    private TextView etXjq;

    // 日历对象，用于设置年月日
    private Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);

    /**
     * Read once from dateAndTime when the activity is constructed; CURRENT_MONTH is 0-based, so
     * initData adds 1 for display.
     */
    private int CURRENT_YEAR = dateAndTime.get(Calendar.YEAR);
    private int CURRENT_MONTH = dateAndTime.get(Calendar.MONTH);
    private int CURRENT_DAY = dateAndTime.get(Calendar.DAY_OF_MONTH);

    /**
     * Indexes into the strs array last passed to popSelect: selected_index for the cycle list,
     * selected_index1 for the period list; onSelect overwrites them with the picker's current item
     * before they are read.
     */
    private int selected_index = 0;
    private int selected_index1 = 0;

    /**
     * Reused by getCondition, so every call returns the same map with only its a_monthStr entry
     * replaced.
     */
    private HashMap<String, Object> condition;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mContext is this activity itself, which is why the later casts to Activity hold.
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rhythm_settings);
        // 友盟统计
        MobclickAgent.onEvent(mContext, "RhythmSettingsActivity_onCreate");
        // Order matters: views are looked up first because initData writes to them and
        // bindListener attaches to them.
        initHolder();
        initData();
        bindListener();
    }

    /**
     * 初始化控件
     */
    private void initHolder() {
        tvYear = (TextView) findViewById(R.id.tvYear);
        tvMonth = (TextView) findViewById(R.id.tvMonth);
        tvDay = (TextView) findViewById(R.id.tvDay);

        btnJisuan = (Button) findViewById(R.id.btnJisuan);

        etYjqTime = (TextView) findViewById(R.id.etYjTime);

        etXjq = (TextView) findViewById(R.id.etXjq);

        layout1 = (LinearLayout) findViewById(R.id.layoutRhythm);
        layout2 = (LinearLayout) findViewById(R.id.layoutYJtime);
        layout3 = (LinearLayout) findViewById(R.id.layoutXJQ);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        tvYear.setText(String.valueOf(CURRENT_YEAR));
        tvMonth.setText(String.valueOf(CURRENT_MONTH + 1));
        tvDay.setText(String.valueOf(CURRENT_DAY));

        // A pending action URL is consumed once: the stored value is blanked before the delayed
        // launch, so reopening this screen does not open the page again.
        final String actionUrl = RhythmUtil.getValue("ACTION_URL");
        if(!TextUtils.isEmpty(actionUrl)) {
            RhythmUtil.saveValue("ACTION_URL", "");
            // 延迟跳转活动页
            RhythmApp.runOnUiThreadDelay(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(RhythmSettingsActivity.this, FXingActionDetailActivity.class);
                    intent.putExtra("f_xing_detail_url", actionUrl);
                    startActivity(intent);
                }
            }, 500);
        }
    }

    /**
     * 监听器
     */
    private void bindListener() {
        tvYear.setOnClickListener(this);
        tvMonth.setOnClickListener(this);
        tvDay.setOnClickListener(this);
        btnJisuan.setOnClickListener(this);

        etYjqTime.setOnClickListener(this);
        etXjq.setOnClickListener(this);

        layout1.setOnClickListener(this);
        layout2.setOnClickListener(this);
        layout3.setOnClickListener(this);
    }

    /***
     * 底部选择弹窗
     *
     * @param type
     * @param strs
     */
    private void popSelect(final int type, final String[] strs) {
        // Created lazily; onSelect sets it back to null, so each selection round builds a fresh
        // picker.
        if (pickerView == null) {
            pickerView = new UIPickerView(this);
        }
        pickerView.setWheelValue(strs);

        // Default wheel positions: in the cycle list (15 to 48) item 13 is "28"; in the period
        // list (3 to 14) item 2 is "5".
        if (type == 0) {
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
            public void onSelect(View v, int position) {
                // type decides which index and which field receive the result: 0 is the cycle
                // list, 1 the period list.
                if (type == 0) {
                    selected_index = pickerView.getCurrentItem();
                } else if (type == 1) {
                    selected_index1 = pickerView.getCurrentItem();
                }
                // Closed and cleared first, so the chained click below builds the next picker.
                pickerView.close();
                pickerView = null;

                if (type == 0) {
                    // After showing the chosen cycle, clicking etXjq makes onClick open the period
                    // picker next; runOnUiThread runs the click at once when already on the UI
                    // thread.
                    etYjqTime.setText(strs[selected_index]);
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            etXjq.performClick();
                        }
                    });
                } else if (type == 1) {
                    etXjq.setText(strs[selected_index1]);
                }
            }
        });
        pickerView.show();
    }

    /***
     * 确认推荐的经期参数
     */
    private void showDialog() {
        // Dismissing the earlier dialog first keeps repeated back presses from stacking dialogs.
        if (noticeDialog != null) {
            noticeDialog.dismiss();
            noticeDialog = null;
        }
        noticeDialog = new Dialog(mContext, R.style.MyDialog);
        noticeDialog.setContentView(R.layout.view_pwd_settings_dialog);

        TextView tvNoticeContent = (TextView) noticeDialog
                .findViewById(R.id.tvNoticeContent);
        TextView tvSettingsOk = (TextView) noticeDialog
                .findViewById(R.id.tvSettingsOk);
        TextView tvSettingsCancel = (TextView) noticeDialog
                .findViewById(R.id.tvSettingsCancel);

        tvNoticeContent.setText("小主，您还未设置经期。小助手为您匹配的参数，您满意吗？");
        tvSettingsCancel.setText("重新设置");
        tvSettingsOk.setText("满意");

        tvSettingsCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.dismiss();
            }
        });
        // Confirm runs the same save-and-continue steps as the calculate button, with a different
        // analytics event, and then dismisses the dialog.
        tvSettingsOk.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {

                String yjtimeValue = etYjqTime.getText().toString();
                String xjqValue = etXjq.getText().toString();

                // 友盟统计
                MobclickAgent.onEvent(mContext, "anquanqi_date_click_settings");

                // 跳转到下一个页面
                int year = Integer.parseInt(tvYear.getText().toString());
                int month = Integer.parseInt(tvMonth.getText().toString());
                int day = Integer.parseInt(tvDay.getText().toString());

                // Stored as year=...&month=...&day=...&yjtime=28&xjq=5, with the month kept
                // 1-based as displayed.
                RhythmUtil.saveValue("RHYTHM",
                        "year=" + year + "&month=" + month + "&day=" + day
                                + "&yjtime=" + yjtimeValue + "&xjq=" + xjqValue);

                // Calendar months are 0-based, so a displayed month 3 becomes 2; the time of day
                // is set to 10:01:01.
                dateAndTime.set(year, month - 1, day, 10, 1, 1);

                // xjqValue must be numeric here; Integer.parseInt throws NumberFormatException on
                // empty or other text.
                MonthDateViewHelper.saveHistoryRhythm(
                        dateAndTime.getTimeInMillis(),
                        Integer.parseInt(xjqValue));

                Intent intent = new Intent();
                intent.setClass(mContext,
                        RhythmMainActivity.class);
                mContext.startActivity(intent);
                finish();
                noticeDialog.dismiss();

            }
        });
        noticeDialog.setCancelable(true);

        // Shown only while the activity is not finishing, because a dialog cannot be attached to a
        // finishing activity's window.
        if (!noticeDialog.isShowing() && !isFinishing()) {
            noticeDialog.show();
        }
    }

    /***
     * 获取查询条件
     *
     * @param monthStr
     * @return
     */
    private HashMap<String, Object> getCondition(String monthStr) {
        if (condition == null) {
            condition = new HashMap<>();
        }
        condition.put("a_monthStr", monthStr);
        return condition;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens the confirmation dialog instead of going through super.onKeyDown, and
        // false is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == tvYear || v == tvMonth || v == tvDay || v == layout1) {
            // Built once with its listener; later date clicks reuse the same picker.
            if (datePicker == null) {
                datePicker = new UIDatePicker(this);
                datePicker.setOnPickerSelectListener(new OnPickerSelectListener() {
                    @Override
                    public void onSelect(View view, int position) {
                        int year = Integer.parseInt(datePicker
                                .getYear());
                        // The picker gives a 1-based month as text; subtracting 1 gives the
                        // Calendar month, and 1 is added back for display.
                        int month = Integer.parseInt(datePicker
                                .getMonth()) - 1;
                        int day = Integer.parseInt(datePicker
                                .getDay());
                        dateAndTime.set(Calendar.YEAR, year);
                        dateAndTime.set(Calendar.MONTH, month);
                        dateAndTime.set(Calendar.DAY_OF_MONTH, day);

                        tvYear.setText(String.valueOf(year));
                        tvMonth.setText(String.valueOf(month + 1));
                        tvDay.setText(String.valueOf(day));

                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            public void run() {
                                // Clicking etYjqTime opens the cycle picker, which starts the
                                // date, then cycle, then period chain.
                                etYjqTime.performClick();
                            }
                        });
                    }
                });
            }
            datePicker.show();
        } else if (v == btnJisuan) {
            // Same save path as the dialog's confirm button: the texts are parsed, stored and
            // handed to MonthDateViewHelper before RhythmMainActivity opens.
            String yjtimeValue = etYjqTime.getText().toString();
            String xjqValue = etXjq.getText().toString();

            // 友盟统计
            MobclickAgent.onEvent(mContext, "anquanqi_date_click");

            // 跳转到下一个页面
            int year = Integer.parseInt(tvYear.getText().toString());
            int month = Integer.parseInt(tvMonth.getText().toString());
            int day = Integer.parseInt(tvDay.getText().toString());

            RhythmUtil.saveValue("RHYTHM",
                    "year=" + year + "&month=" + month + "&day=" + day
                            + "&yjtime=" + yjtimeValue + "&xjq=" + xjqValue);

            // month - 1 converts the displayed 1-based month to Calendar's 0-based month.
            dateAndTime.set(year, month - 1, day, 10, 1, 1);

            MonthDateViewHelper.saveHistoryRhythm(
                    dateAndTime.getTimeInMillis(),
                    Integer.parseInt(xjqValue));

            Intent intent = new Intent();
            intent.setClass(mContext,
                    RhythmMainActivity.class);
            mContext.startActivity(intent);
            finish();
        } else if (v == etYjqTime || v == layout2) {
            // Cycle choices of 15 to 48 days: i from 0 to 33 gives 15 + i.
            String[] strs = new String[34];
            for (int i = 0; i < 34; i++) {
                strs[i] = "" + (15 + i);
            }
            popSelect(0, strs);
        } else if (v == etXjq || v == layout3) {
            // Period choices of 3 to 14 days: i from 0 to 11 gives 3 + i.
            String[] strs = new String[12];
            for (int i = 0; i < 12; i++) {
                strs[i] = "" + (3 + i);
            }
            popSelect(1, strs);
        }
    }
}
