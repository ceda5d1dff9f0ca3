/*
 * Builds and shows a red-packet popup entirely in code. One FrameLayout holds a 280 dp square
 * image loaded through Universal Image Loader, with a 36 dp "×" close button pinned to its
 * top-right corner. Tapping the image dismisses the dialog and, when url is non-empty, opens
 * WebH5Activity with it in the "url" extra. Tapping outside or on "×" only dismisses. The shown
 * dialog is returned so the caller can dismiss it later.
 */
package com.quavatra.base.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavatra.base.R;
import com.quavatra.base.activity.WebH5Activity;
import com.quavatra.base.listener.NoDoubleViewClickListener;

/**
 * 红包弹框：显示红包图片（imageUri，可为 drawable:// 或网址），点图片打开 url（为空时只关闭），右上角“×”关闭。
 */
public class RedPacketsDialog {

    public static Dialog show(final Activity activity, String imageUri, final String url) {
        // For a missing or finishing activity it returns null without showing anything, so callers
        // must check the result.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        final Dialog dialog = new Dialog(activity, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);

        // dp values are converted to pixels for the screen density; e.g. 280 dp is 840 px at
        // density 3.0.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, activity.getResources().getDisplayMetrics());
        int closeSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, activity.getResources().getDisplayMetrics());

        FrameLayout root = new FrameLayout(activity);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(image, new FrameLayout.LayoutParams(size, size));
        // The image is loaded asynchronously, so the dialog can appear before the image does.
        ImageLoader.getInstance().displayImage(imageUri, image);
        image.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Dismissal comes before starting the activity, so the popup is already gone when
                // the page opens.
                dialog.dismiss();
                if (!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent(activity, WebH5Activity.class);
                    intent.putExtra("url", url);
                    activity.startActivity(intent);
                }
            }
        });

        TextView close = new TextView(activity);
        close.setText("×");
        close.setTextColor(Color.WHITE);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("关闭");
        // The close view is added after the image, so the FrameLayout draws it on top.
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(closeSize, closeSize, Gravity.TOP | Gravity.RIGHT);
        root.addView(close, closeParams);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(root);
        dialog.show();
        return dialog;
    }
}
