/*
 * ScrollView that forwards every vertical scroll offset to a listener and detects when scrolling
 * has come to rest after the finger lifts. On up or cancel it records the offset and polls every
 * 50 ms. When two consecutive readings are equal it fires onScrollOver once and stops polling. A
 * new touch down cancels any pending poll.
 */
package com.quavatra.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 能回报滚动位置的 ScrollView
 */
public class CustomScrollView extends ScrollView {

    public interface OnScrollListener {
        /**
         * @param t 当前纵向滚动距离
         */
        void onScroll(int t);

        /**
         * 手指离开且滚动停下后回调一次
         *
         * @param t 停下时的纵向滚动距离
         */
        void onScrollOver(int t);
    }

    private static final int CHECK_INTERVAL = 50;
    /**
     * -1 marks that no stop check is running.
     */
    private int lastCheckScrollY = -1;

    // 每隔 CHECK_INTERVAL 毫秒比较一次位置，两次相同即认为已停下
    private final Runnable scrollStopChecker = new Runnable() {
        @Override
        public void run() {
            int scrollY = getScrollY();
            // E.g. lift at 300, then polls read 420, 480 and 480. The third reading equals the
            // second, so onScrollOver(480) fires. If the view was already still, the first poll,
            // 50 ms after lifting, fires it.
            if (scrollY == lastCheckScrollY) {
                lastCheckScrollY = -1;
                if (onScrollListener != null) {
                    onScrollListener.onScrollOver(scrollY);
                }
            } else {
                lastCheckScrollY = scrollY;
                postDelayed(this, CHECK_INTERVAL);
            }
        }
    };

    private OnScrollListener onScrollListener;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(scrollStopChecker);
            lastCheckScrollY = -1;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            lastCheckScrollY = getScrollY();
            // Removing any pending poll first keeps only one poll chain alive when up and cancel
            // arrive close together.
            removeCallbacks(scrollStopChecker);
            postDelayed(scrollStopChecker, CHECK_INTERVAL);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            // Fires for every offset change, including fling frames and programmatic scrolls, not
            // only for drags.
            onScrollListener.onScroll(t);
        }
    }
}
