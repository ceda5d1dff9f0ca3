/*
 * A view that draws one slice of a linked `MonthDateView` and turns touches on itself into month
 * swipes or day taps, which it sends back to that month view. `setMothDateView` must be called
 * before `touchEvent`, which uses the month view without a null check. `onDraw` simply draws white
 * if no month view is set.
 */
package com.quavatra.anquanqi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.quavatra.base.util.DisplayUtil;

public class WeekDateView extends View {

	private MonthDateView mothDateView;

	public WeekDateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		if(mothDateView == null) return;
		canvas.save();
		// Shifting the canvas up by `rectF.top` makes the month content that starts there land at
		// this view's top; only the part that fits this view is seen.
		canvas.translate(0, -mothDateView.rectF.top);
		mothDateView.drawMonth(mothDateView.getmSelYear(), mothDateView.getmSelMonth(), mothDateView.getmSelDay(), canvas);
		canvas.restore();
	}

	public void setMothDateView(MonthDateView mothDateView) {
		this.mothDateView = mothDateView;
	}

	// 滑动手势
	private float downX = 0;
	private float downY = 0;

	protected boolean touchEvent(MotionEvent event) {
		// Reuses the month view's velocity tracker, so both views feed one gesture record.
		if (mothDateView.mVelocityTracker == null) {// 记录手势动作
			mothDateView.mVelocityTracker = VelocityTracker.obtain();
		}
		mothDateView.mVelocityTracker.addMovement(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			return false;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// A swipe needs more than 50 dp of horizontal travel and under 20 px of vertical
			// travel. Rightward travel gives `changeMonth(0)` and leftward gives `changeMonth(1)`.
			if (x > downX && Math.abs(x - downX) > DisplayUtil.dip2px(50)&& Math.abs(y - downY) < 20){
				if(iTouchListener!=null)iTouchListener.changeMonth(0);
			} else if (x < downX && Math.abs(x - downX) > DisplayUtil.dip2px(50) && Math.abs(y - downY) < 20){
				if(iTouchListener!=null)iTouchListener.changeMonth(1);
			}

			// A tap is under 10 px of movement on both axes and uses the midpoint of the down and
			// up positions.
			if (Math.abs(x - downX) < 10 && Math.abs(y - downY) < 10) {
				mothDateView.performClick();
				int[] location = new int[2];
				WeekDateView.this.getLocationOnScreen(location);
				int[] location_parent = new int[2];
				mothDateView.parentScrollView.getLocationOnScreen(location_parent);
				float x1 = (x + downX) / 2;
				// Midpoint y minus this view's screen top plus the scroll view's screen top.
				// Adding `rectF.top` below maps it into the month's coordinates, matching the
				// shift used in `onDraw`.
				float y1 = (downY + y) / 2 - location[1] + location_parent[1];
				if (y1 <= mothDateView.getCellHeight()) {
					try{
						mothDateView.doClickAction(x1, y1 + mothDateView.rectF.top);
						invalidate();
					}catch(IndexOutOfBoundsException e){
						e.printStackTrace();
					}
					
				}
			}
			// The release result comes from the month view's `smoothScroll`, whatever else
			// happened above.
			return mothDateView.smoothScroll();
		}
		return false;
	}
	private MonthDateView.ITouchListener iTouchListener;
    public void setITouch(MonthDateView.ITouchListener iTouchListener) {
		this.iTouchListener = iTouchListener;
	}
    
}
