/*
 * Generic dialog built from base_dialog_pwdin with a title, an optional subtitle, a center
 * container for caller views, and two buttons exposed as public fields. Callers set button text
 * and click handlers directly on leftButton and rightButton. They insert their own content through
 * addCenterView or getCenterView.
 */
package com.quavatra.base.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.base.R;

/**
 * 通用提示框：标题、可替换的中间内容区和左右两个按钮（leftButton/rightButton 由调用方设置文字与点击）。
 */
public class DialogPwdin extends Dialog {

    public Button leftButton;
    public Button rightButton;
    private TextView titleView;
    private TextView subTitleView;
    private LinearLayout centerView;

    public DialogPwdin(Context context) {
        super(context, R.style.MyDialog);
        // The content must be set before the findViewById calls, otherwise they return null.
        setContentView(R.layout.base_dialog_pwdin);
        titleView = (TextView) findViewById(R.id.dialogTitle);
        subTitleView = (TextView) findViewById(R.id.dialogSubTitle);
        centerView = (LinearLayout) findViewById(R.id.dialogCenterView);
        leftButton = (Button) findViewById(R.id.dialogLeftButton);
        rightButton = (Button) findViewById(R.id.dialogRightButton);
    }

    /**
     * 设置标题和副标题，副标题为空时不显示
     */
    public void setDialogTitle(String title, String subTitle) {
        titleView.setText(title);
        if (TextUtils.isEmpty(subTitle)) {
            subTitleView.setVisibility(View.GONE);
        } else {
            subTitleView.setVisibility(View.VISIBLE);
            subTitleView.setText(subTitle);
        }
    }

    public LinearLayout getCenterView() {
        return centerView;
    }

    /**
     * Views are appended after whatever the center container already holds; nothing is removed
     * first.
     */
    public void addCenterView(View view, LinearLayout.LayoutParams params) {
        centerView.addView(view, params);
    }
}
