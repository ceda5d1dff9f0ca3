/*
 * A frame that lets a drag starting within `LEFT_PADDING` of the left edge pull its content to the
 * right. On release it either snaps back or slides off by a full width, then calls
 * `listener.slideToIndex(0)`. `scrollPosition` holds the committed rightward offset as a positive
 * number, while `scrollTo` receives its negative. `onInterceptTouchEvent` and `onTouchEvent` share
 * `downX`, `mTouchState` and the velocity tracker across a gesture.
 */
package com.quavatra.anquanqi.view.slideview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;

public class BaseSwipeLayout extends FrameLayout {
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
	private int tempPosition; // 布局从左向右移动的距离
	/**
	 * With a density of 3 this gives 30 px. `onLayout` falls back to 50 px if the product
	 * truncated to 0.
	 */
	private int LEFT_PADDING = (int) (CommonData.screenDesiny*10); // 布局滑动开始距左边padding值
	private int SCROLLTIMER = 500;
	private int childTouchState; // 0，默认值；1，childView拦截事件
	public BaseSwipeLayout(Context context) {
		super(context);
		mScroller = new Scroller(context);
	}

	public void setSlidePositionListener(SlidePositionListener listener) {
		this.listener = listener;
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		width = getWidth();
		if (LEFT_PADDING == 0) {
			LEFT_PADDING = 50;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the scroller is still animating, all touches are consumed so a new drag cannot
		// fight the animation.
		if (mScroller.computeScrollOffset()) {
			return true;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			if (downX < LEFT_PADDING) {
				// Example: committed 0, down at 10, now at 210 gives -200, which shifts the
				// content 200 px right. The clamp keeps it from moving left of its origin.
				tempPosition = -(int) (scrollPosition + event.getX() - downX);
				tempPosition = tempPosition > 0 ? 0 : tempPosition;
				scrollTo(tempPosition, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			upEvt(event);
			break;
		}

		// Gestures that start outside the edge zone get the frame's normal handling; edge gestures
		// are always consumed.
		if (downX > LEFT_PADDING) {
			return super.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * 使用scroller实现复原效果
	 */
	private void scrollToDestination() {
		// Velocity is in px/s. A fling right beyond 600 ends at `width`, and a fling left beyond
		// 600 ends at 0. Otherwise position decides: with a width of 1080, a release at 700 (at
		// least 540) slides off to 1080, and a release at 300 returns to 0.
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
			dx = width;
		} else if (velocity < -SNAP_VELOCITY) {
			dx = 0;
		} else {
			if (Math.abs(scrollPosition % width) < width / 2) {
				dx = 0;
			} else {
				dx = width;
			}
		}
		mScroller.startScroll((int) scrollPosition, 0, dx, 0, SCROLLTIMER);
		// Overriding the final X makes `dx` the end position rather than a distance.
		mScroller.setFinalX(dx);
		postInvalidate();
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (mScroller.computeScrollOffset()) {
			scrollPosition = mScroller.getCurrX();
			// Notification fires only on the frame that lands exactly on the full width, so
			// snapping back to 0 never closes anything.
			if (scrollPosition == mScroller.getFinalX() && scrollPosition == width) {
				if (listener != null) {
					listener.slideToIndex(0);
				}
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
		dx = -width * whichscreen;
		mScroller.startScroll((int) scrollPosition, 0, dx, 0, SCROLLTIMER);
		mScroller.setFinalX(dx);
		postInvalidate();
	}

	public void slideToIndex(int index) {
		toPage(index);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		// Once a drag is under way, move events from the edge zone are taken immediately.
		if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) {
			if (downX < LEFT_PADDING) {
				return true;
			}
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		final float x = ev.getX();
		final float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			int xDiff = (int) Math.abs(downX - x);
			int yDiff = (int) Math.abs(downY - y);
			if(xDiff == 0 &&yDiff==0){
				return super.onInterceptTouchEvent(ev);
			}
			// Movement under 3 dp on both axes counts as no movement yet. Mostly horizontal
			// movement starts a scroll unless a child already claimed the gesture. Mostly vertical
			// movement hands the rest of the gesture to the child.
			if (xDiff < DisplayUtil.dip2px(3) && yDiff < DisplayUtil.dip2px(3)) {
				return super.onInterceptTouchEvent(ev);
			} else if (xDiff >= yDiff && childTouchState != 1) {
				if (mTouchState == TOUCH_STATE_REST) {
					mTouchState = TOUCH_STATE_SCROLLING;
				}
			} else {
				// 由子view拦截处理
				if (childTouchState == 0 )childTouchState = 1;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			// A down that arrives while the scroller is still running keeps the scrolling state.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			childTouchState = 0;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Release the drag.
			mTouchState = TOUCH_STATE_REST;
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			// The tracker is recycled before `upEvt`, so a release seen here reaches
			// `scrollToDestination` with velocity 0 and snaps by position alone.
			upEvt(ev);
			break;
		default:
			break;
		}
		if (downX > LEFT_PADDING) {
			return super.onInterceptTouchEvent(ev);
		}
		return mTouchState != TOUCH_STATE_REST;
	}

	/**
	 * Releases from gestures that started outside the edge zone change nothing. Otherwise the drag
	 * distance is added to the committed position before snapping.
	 */
	private void upEvt(MotionEvent event) {
		if (downX > LEFT_PADDING) {
			return;
		}
		scrollPosition += event.getX() - downX;
		scrollToDestination();
	}
}
