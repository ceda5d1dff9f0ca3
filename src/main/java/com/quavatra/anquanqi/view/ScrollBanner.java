/*
 * A two-row banner that swaps which of two child views is on screen every 5 seconds by sliding
 * both vertically. The constructors inflate the layout and wire the clicks, `startScroll` begins
 * the repeating `runnable`, and `stopScroll` removes it from the shared `handler`. `isShow`
 * carries the state between runs and decides the direction of each swap. Clicking the introduction
 * row opens `IntroductActivity`. Clicking the login text opens a login dialog.
 */
package com.quavatra.anquanqi.view;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.activity.IntroductActivity;
import com.quavatra.answer.QandATool;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.base.listener.NoDoubleViewClickListener;

import java.util.List;

public class ScrollBanner extends LinearLayout{

	private Context mContext;
	private LinearLayout layoutInstroducts;
	private TextView layoutLoginDes;
	private List<String> list;
	private boolean isShow = false;
	private int position = 0;
	/**
	 * Travel distance in pixels: each child moves between 0 and -100 or between 100 and 0.
	 */
	private int offsetY = 100;
	private int startY1,endY1,startY2,endY2;
	private Handler handler;
	private Runnable runnable;
	public ScrollBanner(Context context) {
		this(context, null);
		mContext = context;
	}

	public ScrollBanner(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		mContext = context;
	}

	public ScrollBanner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		// Inflating with `this` as root attaches the layout's children to this view, so the
		// returned view is this banner and both lookups search it.
		View view = LayoutInflater.from(context).inflate(R.layout.instroduct_layout, this);
		layoutInstroducts = (LinearLayout) view.findViewById(R.id.layoutInstroducts);
		layoutLoginDes = (TextView) view.findViewById(R.id.layoutLoginDes);
		setHandlerAndAnimation();
		initAction();
	}

	private void setHandlerAndAnimation() {
		handler = new Handler();
		runnable = new Runnable() {
			
			@Override
			public void run() {
				// Trace: the first run sets `isShow` true, so the login text slides 0 to -100 (up
				// and out) while the introduction slides 100 to 0 (into place). The next run
				// reverses this, so each child leaves upward and comes back in from below.
				isShow = !isShow;
				startY1 = isShow ? 0 : offsetY;
				endY1 = isShow ? -offsetY : 0;
				ObjectAnimator.ofFloat(layoutLoginDes, "translationY", startY1,endY1).setDuration(500).start();
				
				startY2 = isShow ? offsetY : 0;
				endY2 = isShow ? 0 : -offsetY;
				ObjectAnimator.ofFloat(layoutInstroducts, "translationY", startY2,endY2).setDuration(500).start();
				// The runnable reposts itself, so a 500 ms swap happens every 5 s until the
				// callback is removed.
				handler.postDelayed(runnable, 5000);
			}
		};
		
	}

	private void initAction() {
		layoutInstroducts.setOnClickListener(new NoDoubleViewClickListener(){

			@Override
			public void onNoDoubleClick(View v) {
				Intent intent = new Intent(mContext,IntroductActivity.class);
				mContext.startActivity(intent);
			}
		});
		layoutLoginDes.setOnClickListener(new NoDoubleViewClickListener(){

			@Override
			public void onNoDoubleClick(View v) {
				// The cast requires the context to be an Activity, or the click throws. When the
				// dialog reports state 0, the login text is hidden and the cycle is stopped.
				QandATool.showLoginDialog((Activity)mContext, new ILoginListener() {
					
					@Override
					public void onLogin(String avaterUrl, int state, int gender) {
						if(state == 0){
							showScroll(false);
							stopScroll();
						}
					}
				});
			}
		});
	}
	
	public List<String> getList() {
		return list;
	}

	public void setList(List<String> list) {
		this.list = list;
		
	}


	public void showScroll(boolean isShow) {
		if(isShow){
			layoutLoginDes.setVisibility(VISIBLE);
		}else{
			layoutLoginDes.setVisibility(GONE);
		}
	}

	public void startScroll() {
		handler.post(runnable);
	}

	/**
	 * If the introduction is showing, the pending swap is removed at once. Otherwise the
	 * already-pending swap, due within 5 s, still runs first and brings the introduction in; the
	 * delayed removal then clears its repost.
	 */
	public void stopScroll() {
		if(isShow){
			handler.removeCallbacks(runnable);
		}else{
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					handler.removeCallbacks(runnable);
				}
			},5000);
		}
	}

}
