/*
 * Zodiac card on the record page. It reads the stored "stars_key" value, turns it into an index
 * into two parallel arrays of names and date ranges, and shows either the chosen sign or a prompt
 * to choose one. Tapping the card opens MoreItemActivity with type "0". showData runs on
 * construction and is public so the host can refresh the card later.
 */
package com.quavatra.anquanqi.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.activity.MoreItemActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.RhythmUtil;

/**
 * 记录页的星座卡片：显示 stars_key 保存的星座，点击进入星座运势页面选择或查看
 */
public class StarFrameView extends LinearLayout {
    /**
     * STARS and STAR_DATES must stay in the same order, because one index selects from both. Valid
     * indexes are 0 to 11.
     */
    private static final String[] STARS = {"白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座",
            "天秤座", "天蝎座", "射手座", "摩羯座", "水瓶座", "双鱼座"};
    private static final String[] STAR_DATES = {"3.21-4.19", "4.20-5.20", "5.21-6.21", "6.22-7.22",
            "7.23-8.22", "8.23-9.22", "9.23-10.23", "10.24-11.22", "11.23-12.21", "12.22-1.19",
            "1.20-2.18", "2.19-3.20"};
    private Context mContext;
    private TextView tvStarName, tvStarDate;

    public StarFrameView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.view_star_frame, this, true);
        tvStarName = (TextView) findViewById(R.id.tvStarName);
        tvStarDate = (TextView) findViewById(R.id.tvStarDate);
        setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(mContext, MoreItemActivity.class);
                // The extra is passed as the string "0", not an int.
                intent.putExtra("more_item_type", "0");
                mContext.startActivity(intent);
            }
        });
        // The card is filled immediately, so it never appears with empty text views.
        showData();
    }

    /**
     * 读取 stars_key（星座名或0-11的序号）刷新卡片
     */
    public void showData() {
        int index = getStarIndex(RhythmUtil.getValue("stars_key"));
        // Any value that cannot be resolved falls back to the "choose your sign" prompt.
        if (index < 0) {
            tvStarName.setText("星座运势");
            tvStarDate.setText("点击选择您的星座");
        } else {
            tvStarName.setText(STARS[index]);
            tvStarDate.setText(STAR_DATES[index] + "  点击查看今日运势");
        }
    }

    private int getStarIndex(String key) {
        // A literal "null" string is treated the same as an unset value.
        if (TextUtils.isEmpty(key) || "null".equals(key)) {
            return -1;
        }
        // A numeric key is used as an index: "3" gives 巨蟹座, while "12" is out of range and gives
        // -1.
        if (TextUtils.isDigitsOnly(key)) {
            int i = Integer.parseInt(key);
            return i >= 0 && i < STARS.length ? i : -1;
        }
        for (int i = 0; i < STARS.length; i++) {
            // Otherwise the key matches the first sign whose first two characters it contains, so
            // "狮子座" and "狮子" both give 4.
            if (key.contains(STARS[i].substring(0, 2))) {
                return i;
            }
        }
        return -1;
    }
}
