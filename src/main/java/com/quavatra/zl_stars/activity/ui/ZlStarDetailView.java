/*
 * Builds a vertical panel of a heading TextView above four rows of three equally wide cells, each
 * showing a STARS name over its DATES range. A click on a cell runs setKey, which repaints all
 * cells through showKey, then saves the name under stars_key and calls the listener if one is set.
 */
package com.quavatra.zl_stars.activity.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.RhythmUtil;

/**
 * 星座选择：十二星座排成四行，点选后保存为 stars_key（星座名），并通知 IStarsChangeListener。
 */
public class ZlStarDetailView extends LinearLayout {

    /**
     * Receives no arguments; by the time it is called, the choice is already saved under stars_key
     * and shown.
     */
    public interface IStarsChangeListener {
        public void onStarsChange();
    }

    /**
     * STARS and DATES are parallel: index i of each describes the same cell, so both must keep
     * twelve entries in the same order.
     */
    public static final String[] STARS = {"白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座",
            "天秤座", "天蝎座", "射手座", "摩羯座", "水瓶座", "双鱼座"};
    public static final String[] DATES = {"3.21-4.19", "4.20-5.20", "5.21-6.21", "6.22-7.22", "7.23-8.22", "8.23-9.22",
            "9.23-10.23", "10.24-11.22", "11.23-12.21", "12.22-1.19", "1.20-2.18", "2.19-3.20"};

    private IStarsChangeListener starListener;
    private TextView tvStar;
    private TextView[] starViews = new TextView[STARS.length];
    /**
     * Null until setKey runs; while it is null or not in STARS, no cell is highlighted.
     */
    private String key;

    public ZlStarDetailView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = DisplayUtil.dip2px(12);
        setPadding(padding, padding, padding, padding);

        tvStar = new TextView(context);
        tvStar.setTextSize(16);
        tvStar.setTextColor(0xff333333);
        tvStar.setPadding(0, 0, 0, padding);
        addView(tvStar);

        LinearLayout row = null;
        for (int i = 0; i < STARS.length; i++) {
            // A new row starts at every third index: i = 0, 3, 6 and 9 open rows one to four, so
            // twelve entries give four rows of three.
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, padding, 0, padding);
            tv.setText(STARS[i] + "\n" + DATES[i]);
            // A final copy of i for the listener to capture, so the cell at index 4 always selects
            // STARS[4].
            final int index = i;
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setKey(STARS[index]);
                    RhythmUtil.saveValue("stars_key", STARS[index]);
                    if (starListener != null) {
                        starListener.onStarsChange();
                    }
                }
            });
            // Width 0 with weight 1 splits each row equally among its three cells, whatever their
            // text lengths.
            LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(padding / 3, padding / 3, padding / 3, padding / 3);
            row.addView(tv, lp);
            starViews[i] = tv;
        }
        showKey();
    }

    public void setStarListener(IStarsChangeListener listener) {
        this.starListener = listener;
    }

    /**
     * 选中星座（星座名）
     */
    public void setKey(String key) {
        this.key = key;
        showKey();
    }

    private void showKey() {
        // The prompt is written first and replaced only when a cell matches, so an unknown key
        // leaves the prompt showing.
        tvStar.setText("请选择你的星座");
        for (int i = 0; i < STARS.length; i++) {
            boolean selected = STARS[i].equals(key);
            starViews[i].setBackgroundColor(selected ? 0xffff7a9c : 0xfff5f5f5);
            starViews[i].setTextColor(selected ? 0xffffffff : 0xff333333);
            if (selected) {
                tvStar.setText("我的星座：" + STARS[i] + "（" + DATES[i] + "）");
            }
        }
    }
}
