/*
 * Shows one image in a full-screen dialog and returns the dialog so callers can dismiss it. The
 * image is loaded through the shared ImageLoader, and tapping it closes the dialog.
 */
package com.quavatra.forum.tool;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavatra.forum.R;

/**
 * 全屏查看一张图片，点击关闭
 */
public class PicViewer {

    public static Dialog showPic(Context context, String url) {
        final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        ImageView image = new ImageView(context);
        image.setBackgroundColor(Color.BLACK);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // displayImage loads in the background, so the dialog can open before the picture appears.
        ImageLoader.getInstance().displayImage(url, image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(image);
        dialog.show();
        // Set after show() so the full-screen size applies to the window that is now showing.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return dialog;
    }
}
