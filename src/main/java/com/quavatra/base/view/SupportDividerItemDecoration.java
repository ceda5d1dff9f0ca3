/*
 * Draws a filled strip after each item of a RecyclerView and reserves room for it: below each item
 * when vertical, to the right when horizontal. getItemOffsets and onDraw both ask hasDivider, so
 * the same items get space and paint, and the strip fills the gap just past the child's margin.
 */
package com.quavatra.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView 的分隔条：orientation 为 LinearLayoutManager.VERTICAL/HORIZONTAL，dividerSize 为分隔条
 * 的像素宽度；showLastDivider 为 false 时最后一项后面不画。
 */
public class SupportDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final int orientation;
    private final int dividerSize;
    private final boolean showLastDivider;
    private final Paint paint;

    public SupportDividerItemDecoration(Context context, int orientation, int dividerSize, boolean showLastDivider) {
        this.orientation = orientation;
        this.dividerSize = dividerSize;
        this.showLastDivider = showLastDivider;
        paint = new Paint();
        paint.setColor(0xfff5f5f5);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * True only for items still bound to an adapter position. The last item (position count - 1)
     * qualifies only when showLastDivider is set. With a null adapter the count is 0, so without
     * showLastDivider no item qualifies.
     */
    private boolean hasDivider(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
        return position != RecyclerView.NO_POSITION && (showLastDivider || position < count - 1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!hasDivider(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            // The gap reserved at the bottom (or right) edge is the space onDraw paints.
            outRect.set(0, 0, 0, dividerSize);
        } else {
            outRect.set(0, 0, dividerSize, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent)) {
                continue;
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The strip starts after the bottom margin, where RecyclerView places decoration
                // insets, and spans the parent width inside its horizontal padding.
                int top = child.getBottom() + lp.bottomMargin;
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + dividerSize, paint);
            } else {
                int left = child.getRight() + lp.rightMargin;
                c.drawRect(left, parent.getPaddingTop(), left + dividerSize, parent.getHeight() - parent.getPaddingBottom(), paint);
            }
        }
    }
}
