/*
 * Lays children out in wrapped rows: each visible child goes left to right until the next one
 * would pass the content width, and then a new row begins. onMeasure builds rows, rowWidths and
 * rowHeights, and onLayout reads them, so layout relies on a measure pass with the same children
 * before it. horizontal_Space separates children within a row and vertical_Space separates rows.
 * grivate aligns each row left, right or centered; the LinearLayout orientation and weights play
 * no part.
 */
package com.quavatra.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 自动换行的布局：子 View 从左到右排列，一行放不下就换到下一行。
 * setGrivate 设置每行的对齐：GRAVITY_RIGHT(0) 靠右，GRAVITY_LEFT(1，默认) 靠左，GRAVITY_CENTER(2) 居中。
 */
public class WarpLinearLayout extends LinearLayout {

    public static final int GRAVITY_RIGHT = 0;
    public static final int GRAVITY_LEFT = 1;
    public static final int GRAVITY_CENTER = 2;

    /**
     * Any value other than GRAVITY_RIGHT or GRAVITY_CENTER aligns rows left.
     */
    private int grivate = GRAVITY_LEFT;
    private int horizontal_Space = 0;
    private int vertical_Space = 0;

    /**
     * Filled by onMeasure and read by onLayout; the three lists share indexes, one entry per row.
     */
    private final List<List<View>> rows = new ArrayList<>();
    private final List<Integer> rowWidths = new ArrayList<>();
    private final List<Integer> rowHeights = new ArrayList<>();

    public WarpLinearLayout(Context context) {
        super(context);
    }

    public WarpLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WarpLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setGrivate(int grivate) {
        this.grivate = grivate;
        requestLayout();
    }

    public void setHorizontal_Space(int horizontal_Space) {
        this.horizontal_Space = horizontal_Space;
        requestLayout();
    }

    public void setVertical_Space(int vertical_Space) {
        this.vertical_Space = vertical_Space;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an UNSPECIFIED width no wrap ever happens, so all visible children land in one row.
        int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();

        rows.clear();
        rowWidths.clear();
        rowHeights.clear();
        List<View> row = new ArrayList<>();
        int rowWidth = 0;
        int rowHeight = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child is measured against the whole content width, not against the space left
            // in the current row.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // Spacing is added only between children, never before the first child in a row.
            // Example: maxLineWidth 300 and children of 120 and 150 with spacing 20 give 120 + 20
            // + 150 = 290, which fits; a third child 40 wide would need 330, so it starts a new
            // row.
            int needed = row.isEmpty() ? childWidth : rowWidth + horizontal_Space + childWidth;
            // A row always takes at least one child, so a wrap never leaves an empty row behind.
            if (!row.isEmpty() && needed > maxLineWidth) {
                rows.add(row);
                rowWidths.add(rowWidth);
                rowHeights.add(rowHeight);
                // widest counts only finished rows here; the last row is added after the loop.
                widest = Math.max(widest, rowWidth);
                row = new ArrayList<>();
                rowWidth = childWidth;
                rowHeight = childHeight;
            } else {
                rowWidth = needed;
                rowHeight = Math.max(rowHeight, childHeight);
            }
            row.add(child);
        }
        if (!row.isEmpty()) {
            rows.add(row);
            rowWidths.add(rowWidth);
            rowHeights.add(rowHeight);
            widest = Math.max(widest, rowWidth);
        }
        // Rows are separated by vertical_Space, so n rows add n - 1 spacings. With no visible
        // children the height is just the vertical padding.
        int height = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < rowHeights.size(); i++) {
            height += rowHeights.get(i);
            if (i > 0) {
                height += vertical_Space;
            }
        }
        // For AT_MOST or UNSPECIFIED the width wraps the widest row plus padding; AT_MOST then
        // caps it at the given size.
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize
                : widest + getPaddingLeft() + getPaddingRight();
        if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Alignment uses the laid-out width, which can differ from the widest row. With content
        // width 300 and a row 200 wide, the row starts at padding + 100 when right-aligned and at
        // padding + 50 when centered.
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop();
        for (int i = 0; i < rows.size(); i++) {
            int left;
            if (grivate == GRAVITY_RIGHT) {
                left = getPaddingLeft() + contentWidth - rowWidths.get(i);
            } else if (grivate == GRAVITY_CENTER) {
                left = getPaddingLeft() + (contentWidth - rowWidths.get(i)) / 2;
            } else {
                left = getPaddingLeft();
            }
            for (View child : rows.get(i)) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int childLeft = left + lp.leftMargin;
                int childTop = top + lp.topMargin;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
                // Each step adds both margins plus horizontal_Space, the same sum onMeasure used,
                // so each row ends where rowWidths says.
                left += lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin + horizontal_Space;
            }
            // Each row advances by its tallest child including margins; shorter children stay at
            // the row's top.
            top += rowHeights.get(i) + vertical_Space;
        }
    }
}
