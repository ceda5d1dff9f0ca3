/*
 * Bottom-anchored message dialog with a text line and cancel and confirm buttons, which by default
 * only dismiss. Construction inflates the layout, finds the controls and already makes this view
 * the dialog content. show() sets the window's bottom gravity, full width and animation before
 * showing. Callers may replace the button handlers or add a row of two center buttons.
 */
package com.quavatra.base.view.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.base.R;
import com.quavatra.base.listener.NoDoubleViewClickListener;

public class UIInfoPicker extends LinearLayout{

	public Button leftButton, rightButton, btnCenterLeft, btnCenter;
	public TextView tvInfo;
	private Window mWindow;
	private WindowManager.LayoutParams lp;
	private Dialog dialog;
	private Context _context;

	public UIInfoPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		init();
	}

	public UIInfoPicker(Context context) {
		super(context);
		_context = context;
		init();
	}

	/**
	 * Only forwards to the dialog, which init always creates, so the listener also fires when an
	 * outside touch cancels the dialog.
	 */
	public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener){
		if(dialog!=null){
			dialog.setOnDismissListener(onDismissListener);
		}
	}
	
	public void init() {
		dialog = new Dialog(_context, R.style.FullHeightDialog);
		dialog.setCanceledOnTouchOutside(true);
		LayoutInflater inflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.girlcalendar_uiinfopicker, this);
		leftButton = (Button) findViewById(R.id.emptyleftButton);
		rightButton = (Button) findViewById(R.id.emptyrightButton);
		btnCenterLeft = (Button) findViewById(R.id.btnCenterLeft);
		btnCenter = (Button) findViewById(R.id.btnCenter);
		tvInfo = (TextView) findViewById(R.id.tvInfo);

		rightButton.setText("确认");
		leftButton.setText("取消");
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The center-left button starts with no click handler until setCenterButton gives it one.
		btnCenterLeft.setOnClickListener(null);
		dialog.setContentView(this);
	}

	public void show() {
		mWindow = dialog.getWindow();
		lp = mWindow.getAttributes();
		lp.gravity = Gravity.BOTTOM;
		lp.width = LayoutParams.MATCH_PARENT;
		dialog.onWindowAttributesChanged(lp);
		mWindow.setWindowAnimations(R.style.PopupAnimation);
		// Re-sets the content that init already set, after the window attributes are changed and
		// before the dialog is shown.
		dialog.setContentView(this);
		dialog.show();
	}

	public void close(){
		if(dialog!=null){
			dialog.dismiss();
		}
	}
	
	public void setCenterButton(final NoDoubleViewClickListener left,
			final NoDoubleViewClickListener center) {
		((LinearLayout) btnCenterLeft.getParent())
				.setVisibility(View.VISIBLE);
		btnCenterLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				left.onClick(v);
			}
		});
		btnCenter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				center.onClick(v);
			}
		});

	}

	public void setInfo(String info) {
		tvInfo.setText(info);
	}

	/**
	 * Replaces the default listener that dismissed, so the new one must close the dialog itself,
	 * for example with close().
	 */
	public void setLeftButton(String leftText, View.OnClickListener leftOnClick) {
		leftButton.setText(leftText);
		leftButton.setOnClickListener(leftOnClick);
	}

	/**
	 * Same as setLeftButton: after this, the confirm button no longer dismisses on its own.
	 */
	public void setRightButton(String rightText,
			View.OnClickListener rightOnClick) {
		rightButton.setText(rightText);
		rightButton.setOnClickListener(rightOnClick);
	}
}
