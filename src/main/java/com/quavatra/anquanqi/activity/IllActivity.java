/*
 * Records the symptoms for a single date. It builds groups of checkboxes from the parallel ills
 * and illTitles tables, pre-checks the ones stored in that date's DateModel, and offers a text
 * field for adding custom symptoms. Every selection is kept in illBuffer as an entry followed by a
 * comma. Tapping tvEdit writes the buffer, without its last comma, to g_ills and saves the record
 * under the same date condition; it then asks RhythmMainActivity to reload if that activity is
 * alive. initData has to fill dateModel and ill_save before initView runs, because the views are
 * checked according to ill_save as they are built.
 */
package com.quavatra.anquanqi.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.model.DateModel;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.db.BaseOrmModel;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.view.WarpLinearLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class IllActivity extends BaseSwipeBackActivity {

    private Context mContext;

    private ImageView imgBack;
    private TextView tvTitle;
    private TextView tvEdit;
    private LinearLayout layoutContent;

    private String _date;
    private String _des;

    /**
     * This holds a single key, a_dateStr mapped to the date passed in the intent. It is used both
     * for the query in initData and for createOrUpdateModel on save, so the save goes to the row
     * that was read.
     */
    private HashMap<String, Object> condition;
    /**
     * Row i holds the checkbox labels for illTitles[i]. The last row holds only the hint text for
     * the custom-symptom field and never becomes a checkbox.
     */
    private String[][] ills = {
            {"腹痛明显", "腹痛难忍", "头晕眼花", "坐卧不宁", "冷汗淋漓", "腰部酸痛", "恶心呕吐", "肛门坠胀", "四肢厥冷", "腹泻严重", "面色苍白", "休克"},
            {"头痛", "眩晕", "粉刺", "呕吐", "失眠", "贪冷饮"},
            {"腹泻", "小腹坠胀", "腹痛", "食欲不振"}, {"腰酸", "便秘"}, {"浮肿", "发热", "身体酸痛"}, {"乳房胀痛", "白带异常", "感冒"},
            {"自定义症状"}};
    private String[] illTitles = {"经期症状", "头部", "腹部", "腰臀", "全身", "其他", "自定义"};
    /**
     * This is g_ills of the loaded record split on commas, with entries still in their stored
     * form. It stays null when nothing was saved for the date.
     */
    private String[] ill_save;

    // comma-separated selections: preset symptoms wrapped in "-", custom ones prefixed with "self_"
    private StringBuffer illBuffer = new StringBuffer();

    private DateModel dateModel = new DateModel();

    private MyClickListener listener = new MyClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ill);

        MobclickAgent.onEvent(mContext, "IllActivity_onCreate");
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvEdit = (TextView) findViewById(R.id.tvEdit);
        layoutContent = (LinearLayout) findViewById(R.id.layoutContent);
    }

    private void initData() {
        tvTitle.setText("症状");
        _date = getIntent().getStringExtra("_date");
        _des = getIntent().getStringExtra("_des");

        condition = new HashMap<>();
        condition.put("a_dateStr", _date);
        // Only the first matching row is kept, and any further rows for the same date are deleted,
        // so a single DateModel per date remains to be edited and saved.
        List list = CommDao.query(condition, DateModel.class);
        if (list != null && list.size() > 0) {
            dateModel = (DateModel) list.get(0);
            for (int i = 1; i < list.size(); i++) {
                CommDao.deleteModel((BaseOrmModel) list.get(i));
            }
        } else {
            // When no row exists for the date, a new unsaved model is created for it.
            // createOrUpdateModel inserts it on save.
            dateModel = new DateModel();
            dateModel.a_dateStr = _date;
        }

        if (!TextUtils.isEmpty(dateModel.g_ills))
            ill_save = dateModel.g_ills.split(",");

        // The first group, illTitles[0], is shown only when _des is one of these two strings. For
        // every other date, initView starts at group 1.
        if ("月经期".equals(_des) || "月经期-记录".equals(_des)) {
            initView(0);
        } else
            initView(1);
    }

    private void bindListener() {
        imgBack.setOnClickListener(listener);
        tvEdit.setOnClickListener(listener);
    }

    /**
     * start is the first index into illTitles and ills to render. Each group adds a title, a
     * wrapping container of symptoms and, after the last group, a hint line.
     */
    private void initView(int start) {
        for (int i = start; i < illTitles.length; i++) {
            TextView tvTitle = new TextView(mContext);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tvTitle.setTextColor(getResources().getColor(R.color.font_color));
            tvTitle.setText(illTitles[i]);
            layoutContent.addView(tvTitle);
            ((LinearLayout.LayoutParams) tvTitle.getLayoutParams()).topMargin = DisplayUtil.dip2px(10f);

            final WarpLinearLayout layoutChild = new WarpLinearLayout(mContext);
            LinearLayout.LayoutParams param =
                    new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutChild.setLayoutParams(param);
            // The margin is set after setLayoutParams, but it still applies because the view holds
            // this same params object.
            param.topMargin = DisplayUtil.dip2px(10f);
            layoutChild.setHorizontal_Space(DisplayUtil.dip2px(10f));
            layoutChild.setVertical_Space(DisplayUtil.dip2px(10f));
            layoutChild.setGrivate(WarpLinearLayout.GRAVITY_LEFT);
            layoutContent.addView(layoutChild);

            for (int j = 0; j < ills[i].length; j++) {
                // Every group except the last gets fixed preset checkboxes. The last group instead
                // rebuilds the saved custom entries and adds the input field.
                if (i != illTitles.length-1) {
                    View view = LayoutInflater.from(mContext).inflate(R.layout.view_checkbox, null);
                    final CheckBox cbIll = (CheckBox) view.findViewById(R.id.cbIll);
                    cbIll.setText(ills[i][j]);
                    layoutChild.addView(cbIll);

                    final String ill = ills[i][j];
                    // The listener is attached before the saved state is restored below, so a
                    // setChecked(true) that changes the state appends the preset to illBuffer. For
                    // example, a saved "-头痛-" checks the 头痛 box and adds "-头痛-,".
                    cbIll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                illBuffer.append("-" + ill + "-").append(",");
                            } else {
                                try{
                                    // The deleted span runs from the start of "-name-" through the
                                    // comma after it, which is its length plus 1. For "-腰酸-" that
                                    // is 4 + 1 = 5 characters. When the entry is absent, indexOf
                                    // returns -1, delete throws, and the catch below handles it.
                                    illBuffer.delete(illBuffer.indexOf("-" + ill + "-"), illBuffer.indexOf("-" + ill + "-") + ("-" + ill + "-").length()+1);
                                }catch(StringIndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                    if (ill_save != null && ill_save.length > 0) {
                        for (int ii = 0; ii < ill_save.length; ii++) {
                            // Stored presets are wrapped in dashes, so the dashes are stripped
                            // before comparing with the plain label. The loop stops at the first
                            // match, and each entry that does not match sets the box unchecked.
                            if (ill_save[ii].replaceAll("-", "").equals(ills[i][j])) {
                                cbIll.setChecked(true);
                                break;
                            } else {
                                cbIll.setChecked(false);
                            }
                        }
                    }
                } else {
                    if (ill_save != null && ill_save.length > 0) {
                        for (int ii = 0; ii < ill_save.length; ii++) {
                            // Any stored entry containing "self_" is a custom symptom. It is shown
                            // with the prefix removed and restored as a checked box.
                            if (ill_save[ii].contains("self_")) {
                                final String text_self = ill_save[ii];
                                View view = LayoutInflater.from(mContext).inflate(R.layout.view_checkbox, null);
                                final RelativeLayout layoutSelf = new RelativeLayout(mContext);
                                final CheckBox cbSelf = (CheckBox) view.findViewById(R.id.cbIll);
                                // The box is checked before any listener is attached, so no delete
                                // icon appears. The buffer entry is added explicitly a few lines
                                // below instead.
                                cbSelf.setChecked(true);
                                cbSelf.setText(text_self.replace("self_", ""));
                                layoutSelf.addView(cbSelf);
                                // In this loop the edit field has not been added yet, so for an
                                // empty group the index is -1, which ViewGroup treats as appending
                                // at the end.
                                layoutChild.addView(layoutSelf, layoutChild.getChildCount()-1);
                                // The entry goes back into the buffer with its "self_" prefix, so
                                // a restored custom symptom is kept on the next save unless the
                                // user removes it.
                                illBuffer.append(text_self).append(",");

                                cbSelf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        // Unchecking a custom box does not remove it. It only
                                        // overlays a delete icon aligned to the checkbox's right
                                        // edge, which shows that the next tap removes the box.
                                        if (!isChecked) {
                                            ImageView imgDelete = new ImageView(mContext);
                                            imgDelete.setImageResource(R.drawable.icon_checkbox_delete);
                                            imgDelete.setScaleType(ScaleType.CENTER);
                                            layoutSelf.addView(imgDelete);
                                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                            params.addRule(RelativeLayout.CENTER_VERTICAL);
                                            params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.cbIll);
                                            imgDelete.setLayoutParams(params);
                                        }
                                    }
                                });
                                cbSelf.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A CompoundButton toggles before its click listener runs,
                                        // so isChecked is true here only when the box was
                                        // unchecked before this tap. The first tap therefore
                                        // unchecks the box, and the second tap removes the view
                                        // and its entry.
                                        if (cbSelf.isChecked()) {
                                            layoutChild.removeView(layoutSelf);
                                            try{
                                                // Removes the entry and the comma that follows it; matching
                                                // the comma too leaves a longer entry with the same start.
                                                illBuffer.delete(illBuffer.indexOf(text_self + ","), illBuffer.indexOf(text_self + ",") + text_self.length() + 1);
                                            }catch (StringIndexOutOfBoundsException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }

                    final EditText editText = new EditText(mContext);
                    editText.setBackgroundResource(R.drawable.cb_ill);
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    editText.setTextColor(getResources().getColor(R.color.font_color_black));
                    editText.setHint(ills[i][j]);
                    editText.setHintTextColor(0xffe0e0e0);
                    editText.setLines(1);
                    // Custom symptom text is limited to 4 characters.
                    editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
                    editText.setPadding(DisplayUtil.dip2px(20f), DisplayUtil.dip2px(10f),
                            DisplayUtil.dip2px(20f), DisplayUtil.dip2px(10f));
                    layoutChild.addView(editText);

                    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // The Enter key arrives as IME_NULL, which matches the hint text
                            // "按键盘回车键结束编辑" added below. Other editor actions add nothing.
                            if (actionId == EditorInfo.IME_NULL) {
                                final String text = editText.getText().toString().trim();
                                if (!TextUtils.isEmpty(text)) {
                                    View view = LayoutInflater.from(mContext).inflate(R.layout.view_checkbox, null);
                                    final RelativeLayout layoutSelf = new RelativeLayout(mContext);
                                    final CheckBox cbSelf = (CheckBox) view.findViewById(R.id.cbIll);
                                    cbSelf.setChecked(true);
                                    cbSelf.setText(editText.getText().toString());
                                    layoutSelf.addView(cbSelf);

                                    layoutChild.addView(layoutSelf, layoutChild.getChildCount()-1);
                                    editText.setText("");

                                    // The buffer stores the trimmed text with the "self_" prefix.
                                    // This is the same form that the restore loop above recognises
                                    // and that the delete below searches for.
                                    illBuffer.append("self_" + text).append(",");

                                    cbSelf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            if (!isChecked) {
                                                ImageView imgDelete = new ImageView(mContext);
                                                imgDelete.setImageResource(R.drawable.icon_checkbox_delete);
                                                imgDelete.setScaleType(ScaleType.CENTER);
                                                layoutSelf.addView(imgDelete);
                                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                                params.addRule(RelativeLayout.CENTER_VERTICAL);
                                                params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.cbIll);
                                                imgDelete.setLayoutParams(params);
                                            }
                                        }
                                    });
                                    cbSelf.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (cbSelf.isChecked()) {
                                                layoutChild.removeView(layoutSelf);
                                                try{
                                                    // Matches the stored trimmed form with its comma, so
                                                    // a longer entry that starts with the same text is
                                                    // not hit; the "+ 1" also removes the trailing comma.
                                                    illBuffer.delete(illBuffer.indexOf("self_" + text + ","), illBuffer.indexOf("self_" + text + ",") + ("self_" + text).length() + 1);
                                                }catch (StringIndexOutOfBoundsException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                            // Returning true marks every editor action as handled, including the
                            // ones that added nothing.
                            return true;
                        }
                    });
                }
            }
        }

        TextView tvHint = new TextView(mContext);
        tvHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        tvHint.setTextColor(getResources().getColor(R.color.font_color));
        tvHint.setText("按键盘回车键结束编辑");
        layoutContent.addView(tvHint);
        ((LinearLayout.LayoutParams) tvHint.getLayoutParams()).topMargin = DisplayUtil.dip2px(10f);
    }

    private class MyClickListener extends NoDoubleViewClickListener {
        @Override
        public void onNoDoubleClick(View v) {
            if (v == imgBack) {
                finish();
            } else if (v == tvEdit) {
                // An empty buffer saves as an empty string. Otherwise only the last character, the
                // trailing comma, is dropped, so "-头痛-,self_咳," is saved as "-头痛-,self_咳".
                if (illBuffer.length() == 0) {
                    dateModel.g_ills = "";
                } else {
                    dateModel.g_ills = illBuffer.toString().substring(0, illBuffer.toString().length()-1);
                }

                // Every save resets i_hasUpLoaded to false before writing the record.
                dateModel.i_hasUpLoaded = false;
                // The record is written under the same a_dateStr condition that was used to load
                // it.
                CommDao.createOrUpdateModel(dateModel, condition);
                // _instance is a static reference that can be null when the main activity is not
                // alive, so the reload is only requested when it exists.
                if (RhythmMainActivity._instance != null)
                    RhythmMainActivity._instance.loadIllSave();
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This reports the session start to the analytics SDK and is paired with onPause below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
