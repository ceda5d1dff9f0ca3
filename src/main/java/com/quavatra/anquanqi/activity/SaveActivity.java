/*
 * Shows and edits the note stored for one day, named by the "_date" intent extra. initData loads
 * the DateModel matching that a_dateStr, deletes extra rows for the same date, and opens straight
 * into edit mode when the note is empty. tvEdit's tag is the mode flag ("0" viewing, "1" editing)
 * that the click listener, onBackPressed and the exit dialog all read and set. Saving writes
 * through CommDao with the a_dateStr condition, asks RhythmMainActivity._instance to reload, and
 * leaves through onBackPressed, which exits directly once the tag is back to "0".
 */
package com.quavatra.anquanqi.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.model.DateModel;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.db.BaseOrmModel;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 首页-记录
 */
public class SaveActivity extends BaseSwipeBackActivity {

    private Context mContext;

    /**
     * Raw "_date" extra, split on "-" into year, month and day; it is also the database key, even
     * when the display falls back to today.
     */
    private String _date;

    private ImageView imgBack;

    private TextView tvTitle, tvEdit;

    private TextView tvDayOfMonth, tvWeekOfMonth, tvSaveContent;
    private EditText etSaveContent;

    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1: SUNDAY (1) maps to 周日 and SATURDAY (7) to 周六.
     */
    private String[] weeks = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    private Dialog editDialog;

    private DateModel dateModel = new DateModel();
    private MyClickListener listener = new MyClickListener();

    /**
     * Holds the a_dateStr entry set in initData; the same map is used to query and to write the
     * record.
     */
    private HashMap<String, Object> condition = new HashMap<>();

    private InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        // 友盟统计
        MobclickAgent.onEvent(mContext, "SaveActivity_onCreate");
        initHolder();
        initData();
        bindListener();
    }

    /***
     * 初始化控件
     */
    private void initHolder() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvEdit = (TextView) findViewById(R.id.tvEdit);
        tvDayOfMonth = (TextView) findViewById(R.id.tvDayOfMonth);
        tvWeekOfMonth = (TextView) findViewById(R.id.tvWeekOfMonth);
        tvSaveContent = (TextView) findViewById(R.id.tvSaveContent);
        etSaveContent = (EditText) findViewById(R.id.etSaveContent);
    }

    /***
     * 初始化数据
     */
    private void initData() {
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        tvTitle.setText("记录");
        tvEdit.setTag("0");

        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        // The extra must be present, since split on a null _date throws NullPointerException.
        _date = getIntent().getStringExtra("_date");

        String[] dates = _date.split("-");

        // With fewer than three parts, today's date is shown instead, while the query below still
        // uses the raw _date.
        if (dates != null && dates.length < 3) {
            dates = new String[3];
            dates[0] = "" + calendar.get(Calendar.YEAR);
            dates[1] = "" + (calendar.get(Calendar.MONTH) + 1);
            dates[2] = "" + calendar.get(Calendar.DAY_OF_MONTH);
        }

        if (dates != null && dates.length >= 3) {
            tvDayOfMonth.setText(dates[2]);
            calendar.set(Calendar.YEAR, Integer.parseInt(dates[0]));
            calendar.set(Calendar.MONTH, Integer.parseInt(dates[1]) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dates[2]));
            tvWeekOfMonth.setText(weeks[calendar.get(Calendar.DAY_OF_WEEK) - 1] + "\n" + dates[0] + "年" + dates[1] + "月");
        }

        condition.put("a_dateStr", _date);
        dateModel.a_dateStr = _date;

        List dateModels = CommDao.query(condition, DateModel.class);

        if (dateModels != null && dateModels.size() > 0) {
            dateModel = (DateModel) dateModels.get(0);
            // 同一日期只保留第一条记录
            for (int i = 1; i < dateModels.size(); i++) {
                CommDao.deleteModel((BaseOrmModel) dateModels.get(i));
            }
        } else {
            dateModel = new DateModel();
            dateModel.a_dateStr = _date;
        }

        // An empty note starts in edit mode with the keyboard up and the tag at "1", so pressing
        // back after typing asks before leaving.
        if (TextUtils.isEmpty(dateModel.e_dictionary)) {
            etSaveContent.setVisibility(View.VISIBLE);
            tvSaveContent.setVisibility(View.GONE);
            etSaveContent.requestFocus();
            imm.showSoftInput(etSaveContent, InputMethodManager.SHOW_FORCED);
            tvEdit.setTag("1");
            tvEdit.setText("保存");
        } else {
            tvSaveContent.setText(dateModel.e_dictionary);
        }

    }

    /**
     * 监听器
     */
    private void bindListener() {
        imgBack.setOnClickListener(listener);
        tvEdit.setOnClickListener(listener);
    }

    /***
     * 编辑交互
     */
    public void showEditDialog() {
        if (editDialog != null) {
            editDialog.dismiss();
            editDialog = null;
        }

        editDialog = new Dialog(mContext, R.style.MyDialog);
        editDialog.setContentView(R.layout.view_edit_dialog);

        TextView tvEditCancel = (TextView) editDialog
                .findViewById(R.id.tvEditCancel);
        TextView tvEditOk = (TextView) editDialog
                .findViewById(R.id.tvEditOk);

        tvEditCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel leaves without saving what was typed.
                editDialog.dismiss();
                finish();
            }
        });

        tvEditOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editDialog.dismiss();

                String content = etSaveContent.getText().toString().trim();
                tvSaveContent.setText(content);

                dateModel.e_dictionary = content;
                dateModel.i_hasUpLoaded = false;
                if (!TextUtils.isEmpty(content)) {
                    CommDao.createOrUpdateModel(dateModel, condition);
                }

                tvSaveContent.setVisibility(View.VISIBLE);
                etSaveContent.setVisibility(View.GONE);
                // 隐藏软键盘
                imm.hideSoftInputFromWindow(etSaveContent.getWindowToken(), 0);
                // The tag returns to "0" before onBackPressed, so that call takes the exit branch
                // instead of reopening this dialog.
                tvEdit.setTag("0");
                tvEdit.setText("编辑");

                if (RhythmMainActivity._instance != null) {
                    RhythmMainActivity._instance.loadSave();
                }

                onBackPressed();
            }
        });

        // Not cancelable, so the user must choose to save or to discard.
        editDialog.setCancelable(false);

        if (!editDialog.isShowing() && !isFinishing()) {
            editDialog.show();
        }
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

    /**
     * 自定义返回事件
     */
    @Override
    public void onBackPressed() {
        // 隐藏软键盘
        imm.hideSoftInputFromWindow(etSaveContent.getWindowToken(), 0);
        // In edit mode with non-empty text, the dialog decides what happens. Otherwise the main
        // screen reloads and the activity closes, so empty text in edit mode exits without saving.
        String tag = tvEdit.getTag().toString();
        String content = etSaveContent.getText().toString().trim();
        if ("1".equals(tag) && !TextUtils.isEmpty(content)) {
            showEditDialog();
        } else {
            if (RhythmMainActivity._instance != null) {
                RhythmMainActivity._instance.loadSave();
            }
            super.onBackPressed();
        }
    }

    /**
     * One instance serves both the back image and tvEdit.
     */
    private class MyClickListener extends NoDoubleViewClickListener {
        @Override
        public void onNoDoubleClick(View v) {
            if (v == imgBack) {
                onBackPressed();
            } else if (v == tvEdit) {
                // Tag "0": switch to editing, copying the shown note into the editor and putting
                // the cursor at its end.
                if ("0".equals(tvEdit.getTag().toString())) {
                    etSaveContent.setVisibility(View.VISIBLE);
                    tvSaveContent.setVisibility(View.GONE);
                    etSaveContent.requestFocus();
                    imm.showSoftInput(etSaveContent, InputMethodManager.SHOW_FORCED);
                    etSaveContent.setText(tvSaveContent.getText().toString());
                    etSaveContent.setSelection(etSaveContent.getText().length());
                    tvEdit.setTag("1");
                    tvEdit.setText("保存");
                } else {
                    // Tag "1": save even when the trimmed text is empty, then switch back to
                    // viewing; with the tag now "0", onBackPressed exits instead of opening the
                    // dialog.
                    String content = etSaveContent.getText().toString().trim();
                    tvSaveContent.setText(content);
                    dateModel.e_dictionary = content;
                    dateModel.i_hasUpLoaded = false;
                    CommDao.createOrUpdateModel(dateModel, condition);

                    tvSaveContent.setVisibility(View.VISIBLE);
                    etSaveContent.setVisibility(View.GONE);
                    // 隐藏软键盘
                    imm.hideSoftInputFromWindow(etSaveContent.getWindowToken(), 0);
                    tvEdit.setTag("0");
                    tvEdit.setText("编辑");

                    onBackPressed();
                }
            }
        }
    }
}
