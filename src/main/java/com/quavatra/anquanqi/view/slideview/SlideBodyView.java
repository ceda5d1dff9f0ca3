/*
 * A frame that lays its visible children side by side, each one view-width wide, and scrolls
 * between them as pages with a `Scroller`. Every `scrollTo`, including each animation frame,
 * reports its x to `listener`, and each finished animation calls `listener.slideToIndex(0)`. Both
 * calls lack null checks, so `setSlidePositionListener` must run before any scroll. As a listener
 * itself, it turns `slideToIndex` into `toPage`.
 */
package com.quavatra.anquanqi.view.slideview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class SlideBodyView extends FrameLayout implements SlidePositionListener{
	private Scroller mScroller;

	private float downX, downY;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	private int mTouchState = TOUCH_STATE_REST;
	private float scrollPosition;
	private VelocityTracker mVelocityTracker;
	private SlidePositionListener listener;
	public static final int SNAP_VELOCITY = 600;
	private int width;
	private int SCROLLTIMER = 500;
	private int childTouchState; // 0，默认值；1，childView拦截事件
	private boolean isTouchFliterEnable = true;
	private float mLastMotionX;
	public SlideBodyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	public void setSlidePositionListener(SlidePositionListener listener) {
		this.listener = listener;
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		width = getWidth();
		int childCount = getChildCount();
		if (childCount == 0) {
			return;
		}
		int childLeft = 0;
		childCount = getChildCount();
		// 子view横向依次排列，每个占满一屏宽度
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final int childWidth = width;
				child.layout(childLeft, 0, childLeft + childWidth, getHeight());
				childLeft += childWidth;
			}
		}
	}

	public void setTouchFliterEnable(boolean isTouchFliterEnable) {
		this.isTouchFliterEnable = isTouchFliterEnable;
	}
	/**
	 * 使用scroller实现复原效果
	 */
	private void scrollToDestination() {
		int velocity = 0;
		if (mVelocityTracker != null) {
			mVelocityTracker.computeCurrentVelocity(1000);
			velocity = (int) mVelocityTracker.getXVelocity();
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
		}

		mScroller.abortAnimation();
		int dx;
		if (velocity > SNAP_VELOCITY) {
			// Java integer division truncates toward zero, so results are whole page multiples.
			// Example with width 1080: -1500 with low velocity has a remainder of -420 (abs under
			// 540) and gives -1080. -1700 has a remainder of -620 and gives -2160.
			dx = (((int) scrollPosition)/width)*width;
		} else if (velocity < -SNAP_VELOCITY) {
			dx = (((int) scrollPosition)/width -1)*width;
		} else {
			if (Math.abs(scrollPosition % width) < width / 2) {
				dx = (((int) scrollPosition)/width)*width;
			} else {
				dx = (((int) scrollPosition)/width -1)*width;
			}
		}
		mScroller.startScroll((int) scrollPosition, 0, dx, 0, SCROLLTIMER);
		mScroller.setFinalX(dx);
		postInvalidate();
	}
	@Override
	public void computeScroll() {
		super.computeScroll();
		if (mScroller.computeScrollOffset()) {
			scrollPosition = mScroller.getCurrX();
			// The last animation frame lands on the final X, so each completed animation notifies
			// once with index 0.
			if (scrollPosition == mScroller.getFinalX()) {
				listener.slideToIndex(0);
			}
			scrollTo((int) -scrollPosition, 0);
			postInvalidate();
		}
	}

	public Scroller getScroller() {
		return mScroller;
	}

	/**
	 * 手动切换到指定页
	 * 
	 * @param whichscreen 目标页索引
	 */
	public void toPage(int whichscreen) {
		mScroller.abortAnimation();
		int dx = 0;
		if (Math.abs(scrollPosition % width) < width / 2) {
			dx = ((int) scrollPosition) / width;
		} else {
			dx = ((int) scrollPosition) / width;
		}
		// The target is an absolute position: page 2 with width 1080 gives -2160, which
		// `computeScroll` applies as `scrollTo(2160)` to show the third child.
		dx = -width * whichscreen;
		mScroller.startScroll((int) scrollPosition, 0, dx, 0, SCROLLTIMER);
		mScroller.setFinalX(dx);
		postInvalidate();
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
		// `x` is the raw scroll offset, which is the negative of `scrollPosition`.
		listener.slideToPosition(x);
	}

	@Override
	public void slideToPosition(float position) {

	}

	@Override
	public void slideToIndex(int index) {
		toPage(index);
	}
}
