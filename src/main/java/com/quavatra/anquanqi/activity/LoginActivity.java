/*
 * Shows a four-digit PIN screen that must be passed before RhythmMainActivity opens. A 12-cell
 * GridView keypad fills four TextView slots in order, and currentIndex tracks the last filled
 * slot. A TextWatcher on the last slot fires when the fourth digit lands, joins the four slots and
 * compares the result with the stored "app_password" value. A match opens the main screen and
 * finishes this one; a mismatch clears the slots after 500 ms and shows an error line. initHolder
 * must run before initData and bindListener, because both use the views it looks up.
 */
package com.quavatra.anquanqi.activity;

import android.content.Context;
import android.content.Intent;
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

import androidx.appcompat.app.AppCompatActivity;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.RhythmApp;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.RhythmUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 启动登录页面
 *
 */
public class LoginActivity extends AppCompatActivity {

    private GridView gridView;
    private TextView tvLoginDes;
    /**
     * The four PIN slots, filled from left to right; their joined text is the code that gets
     * checked.
     */
    private TextView[] tvList = new TextView[4];
    private String strPassword;
    private Context mContext;
    private ArrayList<Map<String, String>> valueList = new ArrayList<Map<String, String>>();
    /**
     * Index of the last filled slot: -1 means none are filled and 3 means all four are. The key
     * handler moves it, and the wrong-code reset sets it back to -1.
     */
    private int currentIndex = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        RhythmApp.addActivity(this);//加入历史activity记录
        View rootView = getLayoutInflater().inflate(R.layout.activity_login, null);
        setContentView(rootView);
        BaseSwipeBackActivity.setColor(this, rootView);
        MobclickAgent.onEvent(mContext, "LoginActivity_onCreate");
        this.initHolder();
        this.initData();
        this.bindListener();
        ImageView bg_img = (ImageView) this.findViewById(R.id.bg_img);
        // Keeps the header image at a 1080:560 ratio to screen width; for example, a
        // 720-pixel-wide screen gives 720*560/1080 = 373 after integer division.
        bg_img.getLayoutParams().height = CommonData.screenWidth * 560 / 1080;
    }

    private void initHolder() {
        tvList[0] = (TextView) findViewById(R.id.tvPass1);
        tvList[1] = (TextView) findViewById(R.id.tvPass2);
        tvList[2] = (TextView) findViewById(R.id.tvPass3);
        tvList[3] = (TextView) findViewById(R.id.tvPass4);
        gridView = (GridView) findViewById(R.id.gv_keybord);
        tvLoginDes = (TextView) findViewById(R.id.tvLoginDes);
    }

    private void initData() {
        DisplayUtil.MIUISetStatusBarLightMode(this, true);
        tvLoginDes.setVisibility(View.GONE);
        this.setView();
    }

    private void bindListener() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0–8 hold the digits 1–9 and position 10 holds 0, so every position
                // below 11 except the blank cell at 9 is a digit.
                if ((position < 11) && (position != 9)) { //点击0~9按钮
                    // Digits are ignored once all four slots are filled. Starting from -1, the
                    // first tap pre-increments to 0 and writes slot 0.
                    if ((currentIndex >= -1) && (currentIndex < tvList.length - 1)) {
                        tvList[++currentIndex].setText(valueList.get(position).get("name"));
                    }
                } else if (position == 11) { //点击退格键
                    // Acts only when at least one slot is filled (currentIndex >= 0). It clears
                    // the current slot and then steps back, so from 2 it clears slot 2 and leaves
                    // currentIndex at 1.
                    if (currentIndex - 1 >= -1) {
                        tvList[currentIndex--].setText("");
                    }
                }
            }
        });

        // Watching only the last slot means the check runs once per complete four-digit entry
        // rather than on every key.
        this.tvList[tvList.length - 1].addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // A length of 1 means the fourth digit was just written. Clearing the slot gives
                // length 0, so the reset below does not run the check again.
                if (s.toString().length() == 1) {
                    strPassword = "";
                    for (int i = 0; i < tvList.length; i++) {
                        // Joins the slots in order; for example, "1", "2", "3", "4" gives "1234",
                        // which must equal the stored string exactly.
                        strPassword = strPassword + tvList[i].getText().toString().trim();
                    }

                    String password = RhythmUtil.getValue("app_password");
                    if (strPassword.equals(password)) {
                        // Skips the launch if the activity is already finishing, so the main
                        // screen is not started a second time.
                        if (!LoginActivity.this.isFinishing()) {
                            Intent intent = new Intent();
                            intent.setClass(LoginActivity.this, RhythmMainActivity.class);
                            mContext.startActivity(intent);
                            //activity动画
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            LoginActivity.this.finish();
                        }
                    } else {
                        // The 500 ms delay leaves the wrong fourth digit visible briefly before
                        // every slot is wiped. Resetting currentIndex to -1 makes the next digit
                        // go into slot 0.
                        RhythmApp.runOnUiThreadDelay(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < tvList.length; i++) {
                                    tvList[i].setText("");
                                }
                                currentIndex = -1;
                                tvLoginDes.setVisibility(View.VISIBLE);
                                tvLoginDes.setText("密码错误,请重新输入");
                            }
                        }, 500);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }

    /**
     * 加载键盘
     */
    @SuppressWarnings("unchecked")
    private void setView() {
        // Builds 12 cells in keypad order: i 1–9 become the digits at positions 0–8, i 10 is a
        // blank at position 9, i 11 is "0" at position 10, and i 12 is the clear key at position
        // 11. The click handler and getView rely on these exact positions.
        for (int i = 1; i < 13; i++) {
            Map<String, String> map = new HashMap<String, String>();
            if(i<10){
                map.put("name", String.valueOf(i));
            }else if(i==10){
                map.put("name", "");
            }else if(i==12){
                map.put("name", "清除");
            }else if(i==11){
                map.put("name", String.valueOf(0));
            }

            valueList.add(map);
        }

        gridView.setAdapter(adapter);
    }

    /**
     * Reads valueList, which setView fills before attaching this adapter, so the count is 12 once
     * the grid is shown.
     */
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
            ViewHolder holder = null;
            // Reuses recycled cells through the tag-held ViewHolder, so the key TextView is found
            // only when a cell is first inflated.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.view_keybord_grid_item, null);
                holder = new ViewHolder();
                holder.btnKey = (TextView) convertView.findViewById(R.id.btn_keys);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.btnKey.setText(valueList.get(position).get("name"));
            // The blank cell at position 9 is disabled so it cannot be tapped. It shares its
            // background with the clear key at position 11.
            if(position==9){
                holder.btnKey.setBackgroundResource(R.drawable.selector_key_del);
                holder.btnKey.setEnabled(false);
            }
            if(position == 11){
                holder.btnKey.setBackgroundResource(R.drawable.selector_key_del);
            }
            return convertView;
        }
    };


    private final class ViewHolder {
        TextView btnKey;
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
    protected void onDestroy() {
        RhythmApp.removeActivity(this);
        super.onDestroy();
    }
}
