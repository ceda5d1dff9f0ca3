package com.quavatra.forum.clickimagespan;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.view.View;

/**
 * 可点击的图片 Span，点击时回调图片在正文中的序号
 */
public class ClickableImageSpan extends ImageSpan {

    public interface OnClickListener {
        void onClick(int index);
    }

    private final int index;
    private final OnClickListener listener;

    public ClickableImageSpan(Drawable drawable, String source, int index, OnClickListener listener) {
        super(drawable, source);
        this.index = index;
        this.listener = listener;
    }


    public void onClick(View view) {
        if (listener != null) {
            listener.onClick(index);
        }
    }
}
