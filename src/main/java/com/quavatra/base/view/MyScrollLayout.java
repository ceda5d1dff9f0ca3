/*
 * Horizontal pager that lays children side by side, each measured to the container's full size,
 * and pages between them by scrolling its own content. It intercepts a touch once the horizontal
 * movement passes the touch slop, and dragging then scrolls directly. On release, the fling
 * velocity or the nearest page picks a target, and a Scroller animates there through
 * computeScroll. mCurScreen is the page index that layout, setScreen and snapToScreen keep in
 * step, and the listener hears whenever it changes.
 */
package com.quavatra.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.quavatra.base.listener.OnViewChangeListener;

/**
 * 左右滑动翻页的容器：每个子 View 占满一屏，横向排开；翻到新的一屏时通知 OnViewChangeListener。
 */
public class MyScrollLayout extends ViewGroup {

    /**
     * Fling threshold in pixels per second, matching the 1000 ms units passed to
     * computeCurrentVelocity.
     */
    private static final int SNAP_VELOCITY = 600;

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mCurScreen = 0;
    /**
     * X of the previous event; each move becomes an incremental scroll delta from it.
     */
    private float mLastMotionX;
    /**
     * X at touch down, compared against mTouchSlop to decide when to take over the gesture.
     */
    private float mDownX;
    private boolean isDragging = false;
    private int mTouchSlop;
    private OnViewChangeListener mOnViewChangeListener;

    public MyScrollLayout(Context context) {
        super(context);
        init(context);
    }

    public MyScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Every child is forced to exactly the container's width and height regardless of its
            // own layout params, so page i starts at i × width.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children are skipped and take no horizontal space.
            if (child.getVisibility() != View.GONE) {
                int childWidth = child.getMeasuredWidth();
                child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
                left += childWidth;
            }
        }
        // Re-aligns to the current page after layout, so a width change keeps that page in view.
        // It is skipped while an animation is running so the animation is not cut short.
        if (mScroller.isFinished()) {
            scrollTo(mCurScreen * getWidth(), 0);
        }
    }

    public void SetOnViewChangeListener(OnViewChangeListener listener) {
        mOnViewChangeListener = listener;
    }

    public int getCurrentScreen() {
        return mCurScreen;
    }

    /**
     * 直接跳到第 whichScreen 屏（不动画）
     */
    public void setScreen(int whichScreen) {
        // Out-of-range indexes are clamped, e.g. 7 with 3 children becomes 2. Unlike snapToScreen,
        // this never notifies the listener.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        mScroller.forceFinished(true);
        mCurScreen = whichScreen;
        scrollTo(whichScreen * getWidth(), 0);
    }

    /**
     * 滑到第 whichScreen 屏
     */
    public void snapToScreen(int whichScreen) {
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        // The duration equals the distance in pixels, with a 200 ms floor. From scrollX 100 to
        // page 1 at width 1080 is 980 px, so 980 ms; a 50 px correction still takes 200 ms.
        int delta = whichScreen * getWidth() - getScrollX();
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.max(200, Math.abs(delta)));
        // The listener fires at the start of the animation, and only when the page actually
        // changes.
        if (mCurScreen != whichScreen) {
            mCurScreen = whichScreen;
            if (mOnViewChangeListener != null) {
                mOnViewChangeListener.OnViewChange(mCurScreen);
            }
        }
        invalidate();
    }

    private void snapToDestination() {
        int width = getWidth();
        // Before the first layout the width is 0, and the division below would fail.
        if (width == 0) {
            return;
        }
        // Rounds to the nearest page. With width 1080, scrollX 600 gives (600+540)/1080 = 1, and
        // scrollX 500 gives 0.
        snapToScreen((getScrollX() + width / 2) / width);
    }

    @Override
    public void computeScroll() {
        // Runs on every draw. While the Scroller is still moving, it applies one step and requests
        // another frame.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = ev.getX();
                mDownX = ev.getX();
                // A down during a running animation is taken over at once, so a moving page can be
                // caught.
                isDragging = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    isDragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent instead of to the child.
        return isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tracker is created lazily and recycled on up or cancel, so it lives only for one
        // gesture.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving left gives a positive delta, which scrolls toward the next page.
                int deltaX = (int) (mLastMotionX - x);
                mLastMotionX = x;
                int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                // The drag is clamped between the first and last pages. With 3 children at width
                // 1080, scrollX stays within 0 to 2160.
                int target = Math.max(0, Math.min(getScrollX() + deltaX, maxScroll));
                scrollTo(target, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) mVelocityTracker.getXVelocity();
                // A positive velocity is a rightward fling and goes back one page. A release
                // slower than the threshold settles on whichever page is nearest.
                if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
                    snapToScreen(mCurScreen - 1);
                } else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
                    snapToScreen(mCurScreen + 1);
                } else {
                    snapToDestination();
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                isDragging = false;
                break;
        }
        // Events are always consumed, so the layout keeps receiving the gesture even when no child
        // took the down.
        return true;
    }
}
