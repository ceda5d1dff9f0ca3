/*
 * Draws a vertical wheel of adapter items with the selected item on the middle row, and moves it
 * by drag, fling or tap. All motion goes through doScroll, which adds pixels to scrollingOffset
 * and shifts currentItem by whole rows whenever the offset passes half a row. Flings and taps run
 * a Scroller, and computeScroll feeds its movement into doScroll frame by frame. When motion
 * stops, justify scrolls the leftover offset back to zero, and finishOrJustify clears the
 * scrolling flags and tells scroll listeners the wheel has settled. Change listeners hear every
 * currentItem change, whether it comes from the user or from setCurrentItem.
 */
package com.quavatra.base.view.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 上下拖动选择的滑轮。选中项在中间一行，可循环（setCyclic），可在选中项后显示单位（setLabel）。
 */
public class WheelView extends View {

    /**
     * 滑动开始/结束
     */
    public interface OnPickerScrollListener {
        void onScrollingStarted(WheelView wheel);

        void onScrollingFinished(WheelView wheel);
    }

    /**
     * 选中项变化
     */
    public interface OnPickerChangedListener {
        void onChanged(WheelView wheel, int oldValue, int newValue);
    }

    /**
     * Number of rows shown: measuring multiplies itemHeight by this, and drawing fades items out
     * over the same span.
     */
    private static final int VISIBLE_ITEMS = 5;
    private static final int TEXT_COLOR = 0xff333333;
    private static final int LABEL_COLOR = 0xffff6f8f;
    private static final int LINE_COLOR = 0xffdddddd;

    private PickerAdapter adapter;
    private int currentItem = 0;
    private boolean isCyclic = false;
    private String label;

    private Paint textPaint;
    private Paint labelPaint;
    private Paint linePaint;
    /**
     * Row height in pixels, 2.2 times the text size; all scroll math works in whole rows of this
     * size.
     */
    private int itemHeight;

    // 内容相对选中位置的位移（像素，向下为正）
    private int scrollingOffset = 0;
    /**
     * Set by startScrolling on the first drag, fling or tap and cleared in finishOrJustify, so
     * start and end are each reported once.
     */
    private boolean isScrollingPerformed = false;
    /**
     * True while the Scroller runs a snap (justify or scrollToItem), so finishOrJustify ends the
     * scroll instead of snapping again.
     */
    private boolean isJustifying = false;
    /**
     * Scroller positions count from 0, so this holds the last value read and turns them into
     * per-frame deltas; it is reset to 0 whenever a new scroll starts.
     */
    private int lastScrollY;
    // 拖动距离里不足 1 像素的部分，留到下一次
    private float scrollRemainder;

    private GestureDetector gestureDetector;
    private Scroller scroller;

    private List<OnPickerChangedListener> changingListeners = new ArrayList<>();
    private List<OnPickerScrollListener> scrollingListeners = new ArrayList<>();

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(TEXT_COLOR);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextSize(textSize * 0.8f);
        labelPaint.setColor(LABEL_COLOR);
        linePaint = new Paint();
        linePaint.setColor(LINE_COLOR);
        linePaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
        itemHeight = (int) (textSize * 2.2f);

        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
        scroller = new Scroller(context);
    }

    public PickerAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(PickerAdapter adapter) {
        this.adapter = adapter;
        // A shorter new adapter pulls the selection back to its last item, or to 0 when empty;
        // listeners are not told of this change.
        if (adapter != null && currentItem >= adapter.getItemsCount()) {
            currentItem = Math.max(0, adapter.getItemsCount() - 1);
        }
        scrollingOffset = 0;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * 设置选中项；越界时循环滑轮取模，非循环滑轮不变
     */
    public void setCurrentItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        if (index < 0 || index >= count) {
            if (isCyclic) {
                // The double modulo maps negatives too: with 12 items, -1 becomes 11 and 13
                // becomes 1.
                index = ((index % count) + count) % count;
            } else {
                return;
            }
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            // Dropping any partial offset puts the new item exactly on the middle row.
            scrollingOffset = 0;
            notifyChangingListeners(old, currentItem);
            invalidate();
        }
    }

    public boolean isCyclic() {
        return isCyclic;
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        invalidate();
    }


    public void setLabel(String label) {
        this.label = label;
        requestLayout();
        invalidate();
    }

    public void addChangingListener(OnPickerChangedListener listener) {
        changingListeners.add(listener);
    }


    public void addScrollingListener(OnPickerScrollListener listener) {
        scrollingListeners.add(listener);
    }


    protected void notifyChangingListeners(int oldValue, int newValue) {
        // Iterates over a copy, so a listener may add listeners during the callback without
        // breaking the loop.
        for (OnPickerChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    protected void notifyScrollingListenersAboutStart() {
        for (OnPickerScrollListener listener : new ArrayList<>(scrollingListeners)) {
            listener.onScrollingStarted(this);
        }
    }

    protected void notifyScrollingListenersAboutEnd() {
        for (OnPickerScrollListener listener : new ArrayList<>(scrollingListeners)) {
            listener.onScrollingFinished(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A non-positive maximum length makes the width come from scanning every item's text, one
        // pass over the whole adapter on each measure.
        int maxLength = adapter == null ? 0 : adapter.getMaximumLength();
        if (maxLength <= 0 && adapter != null) {
            for (int i = 0; i < adapter.getItemsCount(); i++) {
                String item = adapter.getItem(i);
                if (item != null) {
                    maxLength = Math.max(maxLength, item.length());
                }
            }
        }
        float charWidth = textPaint.measureText("0");
        // About 1.6 digit widths per character, never fewer than two characters: 4 characters with
        // a 20 px digit give 128 px.
        int width = (int) (charWidth * Math.max(maxLength, 2) * 1.6f);
        if (label != null) {
            // Room for the label is twice its width plus one digit, so the item text can stay
            // centered with the label to its right.
            width += (int) labelPaint.measureText(label) * 2 + (int) charWidth;
        }
        width += getPaddingLeft() + getPaddingRight();
        int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // The two lines frame the middle row, one itemHeight tall and centered in the view.
        int top = centerY - itemHeight / 2;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baselineShift = -(fm.ascent + fm.descent) / 2;
        // One row beyond the visible half is drawn on each side, so items sliding in during a
        // scroll already appear faintly.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            String text = getItemText(currentItem + i);
            if (text == null) {
                continue;
            }
            float y = centerY + i * itemHeight + scrollingOffset;
            // Alpha falls linearly with distance from the center and reaches zero 3 rows away for
            // five visible items. An item 1.5 rows off gets 255 * (1 - 1.5/3), about 127.
            float distance = Math.abs(y - centerY) / (itemHeight * (VISIBLE_ITEMS / 2f + 0.5f));
            int alpha = (int) (255 * Math.max(0f, 1f - distance));
            if (alpha <= 0) {
                continue;
            }
            // Only the item within half a row of the center gets TEXT_COLOR. The paint is shared,
            // so color and alpha are reset for each item.
            textPaint.setColor(Math.abs(y - centerY) < itemHeight / 2f ? TEXT_COLOR : Color.GRAY);
            textPaint.setAlpha(alpha);
            canvas.drawText(text, centerX, y + baselineShift, textPaint);
        }
        if (label != null) {
            String current = getItemText(currentItem);
            float textWidth = current == null ? 0 : textPaint.measureText(current);
            // The label sits half a space right of the current item's text at the fixed center, so
            // it does not move with scrollingOffset.
            canvas.drawText(label, centerX + textWidth / 2 + textPaint.measureText(" ") / 2, centerY + baselineShift, labelPaint);
        }
    }

    private String getItemText(int index) {
        if (adapter == null) {
            return null;
        }
        int count = adapter.getItemsCount();
        if (count == 0) {
            return null;
        }
        if (index < 0 || index >= count) {
            if (!isCyclic) {
                return null;
            }
            // On a plain wheel out-of-range indexes yield null, which onDraw skips as an empty
            // row.
            index = ((index % count) + count) % count;
        }
        return adapter.getItem(index);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true even with nothing to scroll keeps the touch from passing to views behind.
        if (adapter == null || !isEnabled()) {
            return true;
        }
        // A release the detector did not consume as a fling or tap snaps any partial-row offset
        // back.
        if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            justify();
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // Stops parents such as scroll views from taking over the vertical drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Each new touch drops any fractional remainder left from an earlier drag.
            scrollRemainder = 0;
            // Touching a wheel that is still moving stops its Scroller but leaves
            // isScrollingPerformed set, so the later release still ends the scroll.
            if (isScrollingPerformed) {
                scroller.forceFinished(true);
                isJustifying = false;
                return true;
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            startScrolling();
            // distanceY is positive when the finger moves up, so it is subtracted to make downward
            // motion positive. Fractions accumulate: two downward moves of 0.4 and 0.7 px give 0
            // then 1 px, keeping 0.1.
            scrollRemainder -= distanceY;
            int delta = (int) scrollRemainder;
            scrollRemainder -= delta;
            doScroll(delta);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            startScrolling();
            lastScrollY = 0;
            // A plain wheel caps the fling at the whole list height in either direction; a cyclic
            // wheel is effectively unbounded.
            int maxY = isCyclic ? Integer.MAX_VALUE : adapter.getItemsCount() * itemHeight;
            int minY = -maxY;
            // Starts at 0 with lastScrollY 0, so computeScroll passes only the change from frame
            // to frame to doScroll.
            scroller.fling(0, 0, 0, (int) velocityY, 0, 0, minY, maxY);
            isJustifying = false;
            invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // 点中间以外的行，滚到那一行
            int rows = (int) Math.floor((e.getY() - getHeight() / 2f + itemHeight / 2f) / itemHeight);
            if (rows != 0) {
                startScrolling();
                // The target is not clamped here; on a plain wheel doScroll stops at the ends.
                scrollToItem(currentItem + rows);
            }
            return true;
        }
    };

    private void startScrolling() {
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            notifyScrollingListenersAboutStart();
        }
    }

    private void scrollToItem(int item) {
        scroller.forceFinished(true);
        lastScrollY = 0;
        isJustifying = true;
        // Distance is the whole rows between the items minus the current partial offset. Moving to
        // the next item scrolls by -itemHeight, pushing the content up.
        scroller.startScroll(0, 0, 0, (currentItem - item) * itemHeight - scrollingOffset, 300);
        invalidate();
    }

    /**
     * 按像素移动内容，跨过半行就换选中项
     */
    private void doScroll(int delta) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        scrollingOffset += delta;
        int oldItem = currentItem;
        int item = currentItem;
        // A positive offset means the content moved down, revealing earlier items, so each half
        // row past the center selects the previous item. With itemHeight 100, an offset of 60
        // becomes item - 1 with offset -40; a plain wheel stops at item 0.
        while (scrollingOffset > itemHeight / 2) {
            if (!isCyclic && item <= 0) {
                break;
            }
            item--;
            scrollingOffset -= itemHeight;
        }
        while (scrollingOffset < -itemHeight / 2) {
            if (!isCyclic && item >= count - 1) {
                break;
            }
            item++;
            scrollingOffset += itemHeight;
        }
        if (!isCyclic) {
            // 到头时最多拉出半行
            if (item <= 0 && scrollingOffset > itemHeight / 2) {
                scrollingOffset = itemHeight / 2;
                // Stopping the Scroller ends a fling at the list's end rather than letting it keep
                // pushing against the clamp.
                scroller.forceFinished(true);
            }
            if (item >= count - 1 && scrollingOffset < -itemHeight / 2) {
                scrollingOffset = -itemHeight / 2;
                scroller.forceFinished(true);
            }
        } else {
            // Wraps the item for cyclic wheels after the loops may have stepped below 0 or past
            // count - 1.
            item = ((item % count) + count) % count;
        }
        if (item != oldItem) {
            currentItem = item;
            notifyChangingListeners(oldItem, item);
        }
        invalidate();
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset also returns true on the final frame, so the finished check below
        // sees the end exactly once.
        if (scroller.computeScrollOffset()) {
            int currY = scroller.getCurrY();
            int delta = currY - lastScrollY;
            lastScrollY = currY;
            if (delta != 0) {
                doScroll(delta);
            }
            if (scroller.isFinished()) {
                finishOrJustify();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    private void finishOrJustify() {
        // After a drag or fling, a leftover partial offset triggers a snap. After a snap
        // (isJustifying), or with no offset, scrolling ends and listeners are told.
        if (scrollingOffset != 0 && !isJustifying) {
            justify();
        } else {
            scrollingOffset = 0;
            isJustifying = false;
            if (isScrollingPerformed) {
                isScrollingPerformed = false;
                notifyScrollingListenersAboutEnd();
            }
            invalidate();
        }
    }

    /**
     * 把半行的位移滚正
     */
    private void justify() {
        if (adapter == null) {
            return;
        }
        lastScrollY = 0;
        if (scrollingOffset != 0) {
            isJustifying = true;
            // A 200 ms snap cancels the offset: an offset of 30 scrolls by -30, after which
            // computeScroll reaches finishOrJustify with isJustifying set.
            scroller.startScroll(0, 0, 0, -scrollingOffset, 200);
            invalidate();
        } else {
            // With no offset to correct, this ends the scroll at once.
            finishOrJustify();
        }
    }
}
