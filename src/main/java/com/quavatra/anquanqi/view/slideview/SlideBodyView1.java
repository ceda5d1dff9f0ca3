/*
 * Lays out its children as side-by-side pages, each one view-width wide, and moves between them by
 * finger drag, release snapping and index requests. Its own offset is kept in scrollPosition as a
 * negated value (0 on the first page, -width on the second), while the real scroll x is its
 * positive opposite. Drags call scrollTo directly; releases and index requests start a Scroller
 * animation that computeScroll steps frame by frame. Every scrollTo forwards the new x to the
 * listener, and the end of each animation reports the settled page index.
 */
package com.quavatra.anquanqi.view.slideview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class SlideBodyView1 extends FrameLayout implements
        SlidePositionListener {

    /**
     * Receives every scroll x and settled index; it is called without a null check, so it must be
     * set before the first scroll.
     */
    private SlidePositionListener listener;
    @Override
    public void slideToIndex(int index) {
        toPage(index);
    }
    @Override
    public void slideToPosition(float position) {
    }
    private int width;

    public void setSlidePositionListener(SlidePositionListener listener) {
        this.listener = listener;
    }

    /**
     * width is refreshed here and all page arithmetic divides by it, so drags and snaps need a
     * layout to have happened first.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        this.width = getWidth();

        if (getChildCount() == 0) {
            return;
        }
        final int count = getChildCount();
        int left = 0;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // GONE children take no slot; with three visible children 1080 px wide, they sit at 0,
            // 1080 and 2160.
            if (child.getVisibility() != View.GONE) {
                child.layout(left, 0, left + this.width, getHeight());
                left += this.width;
            }
        }
    }

    public static final int SNAP_VELOCITY = 600;

    private Scroller mScroller;

    private float mLastMotionX;

    private int tempPosition;

    /**
     * Committed negated offset, -width*k on page k; it changes only on release and while the
     * animation runs.
     */
    private float scrollPosition;


    private VelocityTracker mVelocityTracker;


    private int mTouchState = TOUCH_STATE_REST;

    private static final int TOUCH_STATE_REST = 0;

    private static final int TOUCH_STATE_SCROLLING = 1;

    private float downX;
    private float downY = 0;
    private int childTouchState;

    private boolean isTouchFliterEnable = true;

    public void setTouchFliterEnable(boolean isTouchFliterEnable) {
        this.isTouchFliterEnable = isTouchFliterEnable;
    }

    public Scroller getScroller() {
        return mScroller;
    }

    public SlideBodyView1(Context context, AttributeSet attrs) {
        super(context, attrs);

        mScroller = new Scroller(context);
    }

    private int SCROLLTIMER = 500;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!isTouchFliterEnable) {
            return true;
        }
        // Touches are ignored while a snap animation runs, except the down that starts a gesture.
        if (mScroller.computeScrollOffset() && event.getAction() != MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // The drag offset is the committed offset plus the finger travel since down,
                // negated into scroll x and clamped to the first and last page. For example,
                // committed -1080 with the finger 200 px to the right gives 880.
                tempPosition = (int) (-(scrollPosition + event.getX() - downX));
                if (tempPosition < 0) {
                    tempPosition = 0;
                } else if (tempPosition > (this.getChildCount() - 1) * width) {
                    tempPosition = (this.getChildCount() - 1) * width;
                }
                this.scrollTo(tempPosition, 0);
                break;

            case MotionEvent.ACTION_UP:
                // The drag is committed here. A release past either end is clamped and not
                // animated; the end page's index is reported at once.
                scrollPosition = scrollPosition + event.getX() - downX;
                if (scrollPosition > 0) {
                    scrollPosition = 0;
                    listener.slideToIndex(0);
                } else if (scrollPosition < -(this.getChildCount() - 1) * width) {
                    scrollPosition = -(this.getChildCount() - 1) * width;
                    listener.slideToIndex(this.getChildCount() - 1);
                } else {
                    scrollToDestination();

                }
            default:
                break;
        }
        return true;

    }



    /**
     * Figure out the destination scroll position that most closely matches the
     * current position.
     */
    private void scrollToDestination() {
        float xVelocity = 0;
        if (mVelocityTracker != null) {
            mVelocityTracker.computeCurrentVelocity(1000);
            xVelocity = (int) mVelocityTracker.getXVelocity();

            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
        }

        mScroller.abortAnimation();
        int distance = 0;
        // The cast binds to scrollPosition before the division, so the integer division truncates
        // toward zero. With width 1080 and scrollPosition -1500, a rightward fling gives -1080 and
        // a leftward fling gives -2160. A slow release has remainder 420 < 540, so it stays at
        // -1080.
        if (xVelocity > SNAP_VELOCITY) {
            distance = (int) scrollPosition / width * width;
        } else if (xVelocity < -SNAP_VELOCITY) {
            distance = (int) scrollPosition / width * width - width;
        } else if (Math.abs(scrollPosition % width) < width / 2) {
            distance = width * ((int) scrollPosition / width);
        } else {
            distance = width * ((int) scrollPosition / width - 1);
        }

        // setFinalX resets the end point to distance, so the animation runs from the current
        // offset to that absolute boundary in SCROLLTIMER ms.
        mScroller.startScroll((int) scrollPosition, 0, distance, 0, SCROLLTIMER);
        mScroller.setFinalX(distance);
        postInvalidate();


    }

    @Override
    public void computeScroll() {

        if (mScroller.computeScrollOffset()) {
            // At the end point the page index is the offset's absolute value over width; for
            // example, -2160 / 1080 gives 2.
            scrollPosition = mScroller.getCurrX();
            if (scrollPosition == mScroller.getFinalX()) {
                listener.slideToIndex((int) Math.abs(scrollPosition / width));
            }
            this.scrollTo((int) -scrollPosition, 0);
            postInvalidate();
        }
    }

    /**
     * The target is the absolute offset -width*index; index 2 at width 1080 gives -2160, ending at
     * scroll x 2160 with index 2 reported.
     */
    public void toPage(int index) {

        mScroller.abortAnimation();
        int distance = 0;
        if (Math.abs(scrollPosition % width) < width / 2) {
            distance = width * ((int) scrollPosition / width);
        } else {
            distance = width * ((int) scrollPosition / width - 1);
        }

        distance = -width * index;

        mScroller.startScroll((int) scrollPosition, 0, distance, 0, SCROLLTIMER);
        mScroller.setFinalX(distance);
        postInvalidate();

    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scroll, whether from a drag or the animation, is reported with the positive scroll
        // x.
        super.scrollTo(x, y);
        listener.slideToPosition(x);

    }

}
