/*
 * A base activity that registers itself with `RhythmApp` in `onCreate` and removes itself in
 * `onDestroy`. When `AppStatusManager` reports -1, it starts `RhythmActivity`. Every
 * `setContentView` overload routes the view through `setColor`, which makes the status bar
 * transparent and sizes an `emptyView` spacer. It also provides a lazily built progress dialog. As
 * a `SlidePositionListener`, it finishes when `BaseSwipeLayout` reports a completed swipe.
 */
package com.quavatra.anquanqi.view.slideview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.RhythmActivity;
import com.quavatra.anquanqi.RhythmApp;
import com.quavatra.base.util.AppStatusManager;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.view.MyProgressDialog;

public class BaseSwipeBackActivity extends AppCompatActivity implements SlidePositionListener {
	private MyProgressDialog proDialog = null;
	private BaseSwipeLayout swipeLayout;
	public static final String TAG = "com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registration happens before `super.onCreate`, so the app list includes this activity
		// even while it is still being created.
		RhythmApp.addActivity(this);
		super.onCreate(savedInstanceState);
		// 应用被强杀后重新启动
		if(AppStatusManager.getInstance().getAppStatus() == -1){
			// This only starts `RhythmActivity` with action 9; this activity itself continues
			// creating.
			protectApp();
		}
	}

	protected void protectApp() {
        Intent intent = new Intent(this,RhythmActivity.class);
        intent.putExtra("key_home_action", 9);
        startActivity(intent);
    }

	@Override
	public void setContentView(int resId) {
		// Inflating with a null parent gives a view reference for `setColor`, but the root's
		// layout attributes are not applied.
		View contentView = getLayoutInflater().inflate(resId, null);
		super.setContentView(contentView);
		setColor(BaseSwipeBackActivity.this, contentView);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		setColor(BaseSwipeBackActivity.this, view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		setColor(BaseSwipeBackActivity.this, view);
	}

	/**
	 * On API 19+ this adds the translucent status flag and shows `emptyView` as a spacer. It grows
	 * the spacer to the real status bar height only when that height exceeds 25 dp. On API 21+ it
	 * clears the translucent flags again, lays the content out behind the status bar, and paints
	 * the bar transparent.
	 */
	public static void setColor(Activity activity, View contentView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			if (contentView != null && contentView.findViewById(R.id.emptyView) != null) {
				contentView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
				if (getStatusBarHeight(activity) > DisplayUtil.dip2px(25)) {// 针对竖屏全面屏有刘海的情况
					contentView.findViewById(R.id.emptyView).getLayoutParams().height = getStatusBarHeight(activity);
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window w = activity.getWindow();
				// 需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
				w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
						| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				w.getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
				w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				w.setStatusBarColor(Color.TRANSPARENT);
			}

		}
	}

	private static int getStatusBarHeight(Activity activity){
		int result = 0;
		// If the system dimension lookup returns 0, `getDimensionPixelSize` throws
		// `Resources.NotFoundException`.
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		result = activity.getResources().getDimensionPixelSize(resourceId);
		return result;
	}
	/**
	 * 打开进度框
	 */
	public void showProgressDialog(String msg) {

		// The dialog is built once and cannot be cancelled. It is shown only if it is not already
		// showing and the activity is not finishing. The text is updated either way.
		if (proDialog == null) {
			proDialog = new MyProgressDialog(this);
			proDialog.setCancelable(false);
		}
		if (!proDialog.isShowing()&&!isFinishing()) {
			proDialog.show();
		}
		proDialog.loadingDialogText.setText(msg);

	}

	/**
	 * 关闭进度框
	 */
	public void closeProgressDialog() {
		// Dismissal is posted through `RhythmApp.runOnUiThread` and is skipped when no dialog was
		// built or it is hidden.
		RhythmApp.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (proDialog != null && proDialog.isShowing()) {
					proDialog.dismiss();
				}
			}
		});
	}


	/**
	 * Builds a full-width bar exactly as tall as the status bar, filled with `color`, sized for a
	 * `LinearLayout` parent.
	 */
	protected static View createStatusView(Activity activity, int color) {
		// 获得状态栏高度
		int resourceId = 0;
		resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");

		int statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);

		View statusView = new View(activity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
		statusView.setLayoutParams(params);
		statusView.setBackgroundColor(color);
		return statusView;
	}

	/**
	 * 侧滑进入、退出处理
	 */
	private void initSwipeBackFinish() {
		// Moves the decor's first child into a `BaseSwipeLayout`, with a blank full-size view at
		// index 0 and the content at index 1. The child must be removed from the decor before it
		// is re-added, since a view can have only one parent.
		swipeLayout = new BaseSwipeLayout(this);
		View v = new View(this);
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		swipeLayout.addView(v, 0);
		ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
		ViewGroup decorChild = (ViewGroup) decorView.getChildAt(0);
		// Gives the moved content an opaque white background.
		decorChild.setBackgroundColor(getResources().getColor(android.R.color.white));
		decorView.removeView(decorChild);
		decorView.addView(swipeLayout);
		swipeLayout.addView(decorChild, 1);
		swipeLayout.setSlidePositionListener(this);
	}

	@Override
	public void slideToPosition(float position) {
	}

	/**
	 * `BaseSwipeLayout` calls this only after a swipe lands at a full width, so reaching it closes
	 * the activity.
	 */
	@Override
	public void slideToIndex(int index) {
		finish();
	}

	@Override
	protected void onDestroy() {
		RhythmApp.removeActivity(this);
		super.onDestroy();
	}

}
