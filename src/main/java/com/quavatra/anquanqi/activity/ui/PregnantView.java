/*
 * Builds a menu of pregnancy and child-care topics from the view_pregnant layout. Choosing a topic
 * opens ReduceDetailActivity with that topic's string id and title. bindListener walks the direct
 * children of layoutPregnant: each TextView child i takes pregnants[i] and pregnantTitles[i] as
 * its tags and drawable_left[i] as its icon, and a nested LinearLayout child gets the bbs and
 * bbTitles entries. Row 0 expands or collapses child 1, and index 1 of the per-row arrays holds
 * only placeholders (0, an empty title, a null icon). The layout's child order must match these
 * arrays.
 */
package com.quavatra.anquanqi.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.activity.ReduceDetailActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;

public class PregnantView extends RelativeLayout {

    private Context mContext;
    private LinearLayout layoutPregnant;
    private Drawable arrowDown;
    private Drawable arrowUp;
    //孕期
    private int[] pregnants = {0,
            0,
            R.string.bb5,
            R.string.bb6,
            R.string.bb7,
            R.string.bb8,
            R.string.bb9,
            R.string.bb10
    };
    //宝宝
    private int[] bbs = {R.string.bb1, R.string.bb2,
            R.string.bb3, R.string.bb4};

    private String[] pregnantTitles = {"备孕食谱",
            "",
            "最佳生育年龄",
            "早孕反应",
            "孕前禁忌",
            "孕前检查",
            "产后恢复须知",
            "月子须知"};
    private String[] bbTitles = {"宝宝6个月-1岁",
            "宝宝1岁-2岁",
            "宝宝2岁-3岁",
            "儿童饮食禁忌"};

    private class MyClickListener extends NoDoubleViewClickListener {
        @Override
        public void onNoDoubleClick(View v) {
            // Reads the string id and title set in bindListener; a code of 0 is ignored, so such
            // rows open no detail screen.
            int tag_code = Integer.parseInt(v.getTag(R.id.reduce_first_tag).toString());
            String tag_title = v.getTag(R.id.reduce_second_tag).toString();
            if (tag_code != 0) {
                Intent intent = new Intent(mContext, ReduceDetailActivity.class);
                intent.putExtra("tag", tag_code);
                intent.putExtra("title", tag_title);
                mContext.startActivity(intent);
            }
        }
    }

    private MyClickListener listener = new MyClickListener();
    private Drawable[] drawable_left = null;
    /**
     * Starts false, so the first tap on row 0 shows child 1 and switches to the up arrow, whatever
     * child 1's initial visibility is.
     */
    private boolean isOpen = false;

    public PregnantView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.view_pregnant, this);

        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        layoutPregnant = (LinearLayout) this.findViewById(R.id.layoutPregnant);
    }

    @SuppressWarnings("deprecation")
    private void initData() {
        arrowDown = getResources().getDrawable(R.drawable.icon_arrow_down);
        // setCompoundDrawables draws with these bounds, so icons appear at half their minimum
        // size; without setBounds the bounds would be empty and nothing would be drawn.
        arrowDown.setBounds(0, 0, arrowDown.getMinimumWidth() / 2, arrowDown.getMinimumHeight() / 2);
        arrowUp = getResources().getDrawable(R.drawable.icon_arrow_up);
        arrowUp.setBounds(0, 0, arrowUp.getMinimumWidth() / 2, arrowUp.getMinimumHeight() / 2);

        drawable_left = new Drawable[] {
                getResources().getDrawable(R.drawable.beiyun_1),
                null,
                getResources().getDrawable(R.drawable.beiyun_2),
                getResources().getDrawable(R.drawable.beiyun_3),
                getResources().getDrawable(R.drawable.beiyun_4),
                getResources().getDrawable(R.drawable.beiyun_5),
                getResources().getDrawable(R.drawable.beiyun_6),
                getResources().getDrawable(R.drawable.beiyun_7)
        };

        for (int i = 0; i < drawable_left.length; i++) {
            // Index 1 is null and must be skipped.
            if (i != 1) {
                drawable_left[i].setBounds(0, 0, drawable_left[i].getMinimumWidth() / 2, drawable_left[i].getMinimumHeight() / 2);
            }
        }

    }

    private void bindListener() {
        for (int i = 0; i < layoutPregnant.getChildCount(); i++) {
            if (layoutPregnant.getChildAt(i) instanceof TextView) {
                layoutPregnant.getChildAt(i).setTag(R.id.reduce_first_tag, pregnants[i]);
                layoutPregnant.getChildAt(i).setTag(R.id.reduce_second_tag, pregnantTitles[i]);

                final Drawable drawable = drawable_left[i];
                final TextView textview = (TextView) layoutPregnant.getChildAt(i);

                // Row 0 gets its own toggle listener instead of the shared one.
                if (i == 0) {
                    textview.setCompoundDrawables(drawable, null, arrowDown, null);

                    layoutPregnant.getChildAt(i).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isOpen) {
                                isOpen = true;
                                layoutPregnant.getChildAt(1).setVisibility(View.VISIBLE);
                                textview.setCompoundDrawables(drawable, null, arrowUp, null);
                            } else {
                                isOpen = false;
                                layoutPregnant.getChildAt(1).setVisibility(View.GONE);
                                textview.setCompoundDrawables(drawable, null, arrowDown, null);
                            }
                        }
                    });

                } else {
                    layoutPregnant.getChildAt(i).setOnClickListener(listener);
                    textview.setCompoundDrawables(drawable, null, null, null);
                }
            } else if (layoutPregnant.getChildAt(i) instanceof LinearLayout) {
                LinearLayout childLinearLayout = (LinearLayout)layoutPregnant.getChildAt(i);
                for (int j = 0; j < childLinearLayout.getChildCount(); j++) {
                    // Only even-indexed children are tagged and made clickable. Child j maps to
                    // entry j / 2, so child 4 takes bbs[2], and the four entries cover children 0
                    // to 7.
                    if (j % 2 == 0) {
                        childLinearLayout.getChildAt(j).setTag(R.id.reduce_first_tag, bbs[j / 2]);
                        childLinearLayout.getChildAt(j).setTag(R.id.reduce_second_tag, bbTitles[j / 2]);
                        childLinearLayout.getChildAt(j).setOnClickListener(listener);
                    }

                }
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Menu return false, reporting them as not handled here; any other key goes to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (keyCode != KeyEvent.KEYCODE_MENU) {
            return super.onKeyDown(keyCode, event);
        }
        return false;

    }
}
