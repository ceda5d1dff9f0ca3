/*
 * Runs a four-digit app password screen in two modes chosen by the "settings_pwd" intent extra:
 * "modify" first checks the stored password and then takes a new one, and any other value (or no
 * extra) asks for a new password twice and requires both entries to match. A twelve-key grid fills
 * four digit boxes from left to right, with currentIndex pointing at the last filled box. A text
 * watcher on the fourth box runs each check as soon as that box gets a digit, and inputPwdType
 * records which stage is being entered. On success the password is saved under "app_password" and
 * the screen finishes with result code 102 after a 500 ms pause.
 */
package com.quavatra.anquanqi.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.RhythmApp;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ToastTool;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 设置APP的密码
 */
public class PasswordActivity extends BaseSwipeBackActivity{

    private Context mContext;
    private ImageView imgBack;
    private TextView tvTitle;
    /**
     * The four digit boxes, filled in order by the keypad; only the last box carries the watcher
     * that triggers validation.
     */
    private TextView[] tvList = new TextView[4];
    private TextView tvPwdDes;
    private GridView gridView;

    /**
     * One map per keypad cell, each with a single "name" entry that holds the key label; setView
     * fills it in grid order, so list position equals grid position.
     */
    private ArrayList<Map<String,String>> valueList = new ArrayList<Map<String,String>>();
    /**
     * Index of the last filled box: -1 means no digit yet and 3 means all four are filled, so it
     * stays within -1..3.
     */
    private int currentIndex = -1;
    /**
     * Entry stage: 0 is the first entry (the old password in modify mode), 1 is the second entry
     * (the new password, or the confirmation), and 2 means a confirmed match in set mode.
     */
    private int inputPwdType = 0;
    /**
     * The first four-digit entry, built by joining the trimmed text of the four boxes; in set mode
     * this is the value that gets saved.
     */
    private String strPassword;
    /**
     * The second four-digit entry: the new password in modify mode, or the confirmation that is
     * compared with strPassword in set mode.
     */
    private String strPassword1;
    /**
     * Raw "settings_pwd" extra; only the exact string "modify" selects modify mode.
     */
    private String type;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        MobclickAgent.onEvent(mContext,"PasswordActivity_onCreate");
        // Views must be looked up before initData writes the titles and attaches the adapter, and
        // listeners are bound last, once the grid has its data.
        initHolder();
        initData();
        bindListener();

    }

    private void initHolder() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvPwdDes = (TextView) findViewById(R.id.tvPwdDes);
        tvList[0] = (TextView) findViewById(R.id.tvPass1);
        tvList[1] = (TextView) findViewById(R.id.tvPass2);
        tvList[2] = (TextView) findViewById(R.id.tvPass3);
        tvList[3] = (TextView) findViewById(R.id.tvPass4);
        gridView = (GridView) findViewById(R.id.gv_keybord);
    }

    private void initData() {

        type = getIntent().getStringExtra("settings_pwd");
        // "modify".equals(...) also handles a missing extra: null compares false and falls through
        // to set mode.
        if ("modify".equals(type)){
            tvTitle.setText("修改密码");
            tvPwdDes.setText("请输入旧密码");
        }else {
            tvTitle.setText("设置密码");
        }

        setView();

    }

    private void bindListener() {
        imgBack.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Digit keys are positions 0-8 and 10; position 9 is the blank key and 11 is 清除.
                // For example, taps on positions 0, 10 and 2 move currentIndex from -1 to 0, 1 and
                // 2 and write "1", "0" and "3" into the first three boxes.
                if (position < 11 && position != 9){
                    // Increments only while currentIndex is below 3, so a fifth digit is ignored
                    // once all four boxes are filled.
                    if (currentIndex >= -1 && currentIndex < tvList.length - 1){
                        currentIndex++;
                        tvList[currentIndex].setText(valueList.get(position).get("name"));
                    }
                }else if (position == 11){
                    // Clears the box at currentIndex and then steps back; with currentIndex 2, box
                    // 2 is emptied and the index becomes 1, and at -1 the guard fails and nothing
                    // changes.
                    if (currentIndex - 1 >= -1){
                        tvList[currentIndex--].setText("");
                    }
                }
            }
        });

        // Watching only the last box means every check runs exactly when the fourth digit lands.
        tvList[tvList.length - 1].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Clearing the boxes writes "" and fires this callback with length 0, so this test
                // keeps resets from starting another check.
                if (s.toString().length() == 1){
                    if ("modify".equals(type)){
                        if (inputPwdType == 0){
                            // Compares the joined four digits with the stored value; any mismatch,
                            // including a missing stored value, goes to the error branch.
                            String oldpwd = RhythmUtil.getValue("app_password");
                            strPassword = "";
                            for (int i = 0 ; i < tvList.length ; i++){
                                strPassword += tvList[i].getText().toString().trim();
                            }
                            if (strPassword.equals(oldpwd)){
                                // The 500 ms delay keeps the fourth digit on screen before the
                                // reset, and the stage changes to 1 only inside the runnable.
                                RhythmApp.runOnUiThreadDelay(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (int i = 0 ; i < tvList.length ; i++){
                                            tvList[i].setText("");
                                        }
                                        inputPwdType = 1;
                                        currentIndex = -1;
                                        tvPwdDes.setText("请输入四位数新密码");
                                    }
                                },500);
                            }else {
                                // A wrong old password clears the boxes immediately and keeps the
                                // stage at 0, so the user retries the old password.
                                tvPwdDes.setText("密码输入错误，请重新输入");
                                for (int i = 0 ; i < tvList.length ; i++){
                                    tvList[i].setText("");
                                }
                                currentIndex = -1;
                            }
                        }else if (inputPwdType == 1){
                            strPassword1 = "";
                            for (int i = 0 ; i < tvList.length ; i++){
                                strPassword1 += tvList[i].getText().toString().trim();
                            }
                            // In modify mode the new password is saved after a single entry, with
                            // no confirmation step.
                            RhythmUtil.saveValue("app_password",strPassword1);
                            RhythmApp.runOnUiThreadDelay(new Runnable() {
                                @Override
                                public void run() {
                                    PasswordActivity.this.setResult(102);
                                    PasswordActivity.this.finish();
                                }
                            },500);
                        }
                    }else {
                        if (inputPwdType == 0){
                            strPassword = "";
                            // The stage moves to 1 right away, before the delayed reset, so the
                            // next completed entry is treated as the confirmation.
                            inputPwdType = 1;
                            for (int i = 0 ; i < tvList.length ; i++){
                                strPassword += tvList[i].getText().toString().trim();
                            }
                            RhythmApp.runOnUiThreadDelay(new Runnable() {
                                @Override
                                public void run() {

                                    for (int i = 0 ; i < tvList.length ; i++){
                                        tvList[i].setText("");
                                    }
                                    currentIndex = -1;
                                    tvPwdDes.setText("请再次输入四位数密码");
                                }
                            },500);
                        }else if (inputPwdType == 1){
                            strPassword1 = "";
                            for (int i = 0 ; i < tvList.length ; i++){
                                strPassword1 += tvList[i].getText().toString().trim();
                            }
                            // A match sets stage 2, which the check below turns into
                            // save-and-finish within this same callback.
                            if (strPassword1.equals(strPassword)){
                                inputPwdType = 2;
                            }else {
                                ToastTool.showToast("密码输入错误，请重新输入");
                                // A mismatch returns to stage 0, so both entries must be typed
                                // again, not only the confirmation.
                                inputPwdType = 0;
                                for (int i = 0 ; i < tvList.length ; i++){
                                    tvList[i].setText("");
                                }
                                currentIndex = -1;
                                tvPwdDes.setText("请输入四位数字密码");
                            }
                        }
                        // Checked after the stage-1 branch so that a match found just above is
                        // saved at once; strPassword and strPassword1 are equal at this point.
                        if (inputPwdType == 2){
                            RhythmUtil.saveValue("app_password",strPassword);
                            RhythmApp.runOnUiThreadDelay(new Runnable() {
                                @Override
                                public void run() {
                                    PasswordActivity.this.setResult(102);
                                    PasswordActivity.this.finish();
                                }
                            },500);
                        }
                    }
                }
            }
        });

    }

    private void setView(){

        // i runs from 1 to 12 and fills positions 0-11: positions 0-8 get "1"-"9", position 9 gets
        // "", position 10 gets "0" and position 11 gets "清除".
        for (int i = 1 ; i < 13 ; i++ ){
            Map<String,String> map = new HashMap<String, String>();
            if (i < 10){
                map.put("name", String.valueOf(i));
            }else if (i == 10){
                map.put("name","");
            }else if (i == 12){
                map.put("name","清除");
            }else if (i == 11){
                map.put("name",String.valueOf(0));
            }
            valueList.add(map);
        }

        // The adapter reads valueList, so the list has to be filled before it is set here.
        gridView.setAdapter(adapter);

    }

    private final class ViewHolder{
        TextView btnKey;
    }

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return valueList.size();
        }

        @Override
        public Object getItem(int position) {
            return valueList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;

            // Inflates a cell and caches its TextView in a ViewHolder tag only for new views;
            // recycled views reuse the cached holder.
            if (convertView == null){
                convertView = View.inflate(mContext,R.layout.view_keybord_grid_item,null);
                viewHolder = new ViewHolder();

                viewHolder.btnKey = (TextView)convertView.findViewById(R.id.btn_keys);
                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            viewHolder.btnKey.setText(valueList.get(position).get("name"));
            // Position 9 is the blank key; it is drawn disabled, and the click handler ignores it
            // as well.
            if (position == 9){
                viewHolder.btnKey.setBackgroundResource(R.drawable.selector_key_del);
                viewHolder.btnKey.setEnabled(false);
            }
            // The clear key shares the same background selector as the blank key but stays
            // enabled.
            if (position == 11){
                viewHolder.btnKey.setBackgroundResource(R.drawable.selector_key_del);
            }

            return convertView;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the onPause call to report this screen's session to the analytics agent.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
