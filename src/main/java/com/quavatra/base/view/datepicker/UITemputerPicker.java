/*
 * A dialog-hosted picker for a temperature built from two cyclic wheels, one for the integer part
 * and one for the single decimal digit. The view inflates itself and sits in a dialog it owns.
 * Each finished scroll rebuilds the "integer.decimal" text and writes it to the selected title
 * text, and also to the main title when the left one is selected. Touching a title text switches
 * the selection and, if that text holds two slash-separated numbers, moves the wheels to those
 * indices. When a listener is set, the confirm button closes the dialog and notifies it, and the
 * caller reads the result through getSelectTemputer, getInteger or getDecimal.
 */
package com.quavatra.base.view.datepicker;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.R;

public class UITemputerPicker extends LinearLayout implements
		WheelView.OnPickerScrollListener, View.OnTouchListener {
	private static int gregorianCutoverYear = 1582;
	// 滚轮
	private WheelView integerView;
	private WheelView decimalView;
	
	/** 取消 确认 按钮 **/
	private Button leftButton, rightButton;
	//细节点击事件
	private TextView leftTitleButton, rightTitleButton;
	/**
	 * Chooses which title text receives scroll results; it starts on the left one and onTouch
	 * flips it.
	 */
	private boolean leftTitleButtonIsSelect = true;

	// 标题栏
	private TextView titleView;
	private RelativeLayout titleLayout, uidatepicker_wheelRelativeLayout;
	// 显示对话框引用
	private Dialog dialog;
	// activity上下文
	private Context _context;
	// 对话框的窗口
	private Window mWindow;
	private WindowManager.LayoutParams lp;
	// 选择完成事件
	private OnPickerSelectListener onPickerSelectListener;
	//拖动的滑轮
	private LinearLayout uidatepicker_wheelLinearLayout;
	/**
	 * Stored by setTag; the confirm handler below passes -1 instead.
	 */
	private int tag;
	/**
	 * Kept between onMeasure passes so only its height changes.
	 */
	private LayoutParams layoutParams;
	/**
	 * 构建dialog
	 * 
	 * @param context
	 */
	public UITemputerPicker(Context context) {
		super(context);
		_context = context;
		init();
	}

	public UITemputerPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		init();
	}

	private void init() {
		dialog=new Dialog(_context,R.style.FullHeightDialog);
		dialog.setCanceledOnTouchOutside(true);
		// 加载布局
		LayoutInflater inflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.girlcalendar_uitimepicker, this);
		// 滑轮选择控件
		integerView = (WheelView) findViewById(R.id.hour);
		// Scroll callbacks from both wheels go to onScrollingFinished, which refreshes the title
		// texts.
		integerView.addScrollingListener(this);
		decimalView = (WheelView) findViewById(R.id.minute);
		decimalView.addScrollingListener(this);
		//副标题点击事件
		leftButton = (Button) findViewById(R.id.leftButtonForDatePicker);
		rightButton = (Button) findViewById(R.id.rightButtonForDatePicker);
		leftTitleButton = (TextView) findViewById(R.id.leftButtonForDatePickerTitle);
		rightTitleButton = (TextView) findViewById(R.id.rightButtonForDatePickerTitle);
		rightButton.setText("确定");
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Without a listener the confirm button does nothing, not even dismiss. With one,
				// it passes the title view and -1.
				if (onPickerSelectListener != null) {
					dialog.dismiss();
					onPickerSelectListener.onSelect(titleView, -1);
				}
			}
		});
		leftButton.setText("取消");
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (dialog != null)
					dialog.dismiss();
			}
		});
		titleView = (TextView) findViewById(R.id.datePickerTitleView);
		titleLayout = (RelativeLayout) findViewById(R.id.titleViewLineForDatePicker);
		// The integer wheel spans 34 to 42, and item 2 is counted from the start of that range.
		integerView.setAdapter(new NumericPickerAdapter(34,42));
		integerView.setCurrentItem(2);
		integerView.setCyclic(true);
		// The width-2 format can put a space before single digits, which is why getInteger and
		// getDecimal trim.
		decimalView.setAdapter(new NumericPickerAdapter(0,9,"%2d"));
		decimalView.setCyclic(true);
		decimalView.setCurrentItem(4);
		// The title shows the initial selection before any scroll.
		if (dialog != null)
			titleView.setText(getSelectTemputer());
	}

	/**
	 * @category 选择完成的按钮处理
	 * @param onPickerSelectListener
	 *            监听实现类
	 */
	public void setOnPickerSelectListener(
			OnPickerSelectListener onPickerSelectListener) {
		if (onPickerSelectListener != null) {
			this.onPickerSelectListener = onPickerSelectListener;
		}
	}

	/**
	 * 设置标记
	 * @param tag
     */
	public void setTag(int tag) {
		this.tag = tag;
	}

	/**
	 * Takes wheel positions, not temperature values.
	 */
	public void setWheelWeight(int integerIndex, int decimalIndex) {
		integerView.setCurrentItem(integerIndex);
		decimalView.setCurrentItem(decimalIndex);
	}

	public void show() {
		// Shows the dialog first, then moves its window to the bottom at full width with the popup
		// animation.
		dialog.show();
		mWindow = dialog.getWindow();
		lp = mWindow.getAttributes();
		lp.gravity = Gravity.BOTTOM;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.onWindowAttributesChanged(lp);
		mWindow.setWindowAnimations(R.style.PopupAnimation);
		dialog.setContentView(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Sizes the wheel container to the wheel row's measured height plus 10 pixels on every
		// measure pass.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		uidatepicker_wheelLinearLayout= (LinearLayout) findViewById(R.id.uidatepicker_wheelLinearLayout);
		uidatepicker_wheelRelativeLayout= (RelativeLayout) findViewById(R.id.uidatepicker_wheelRelativeLayout);
		if(layoutParams==null){
			layoutParams=new LayoutParams(LayoutParams.MATCH_PARENT, uidatepicker_wheelLinearLayout.getMeasuredHeight()+10);
		}
		layoutParams.height=uidatepicker_wheelLinearLayout.getMeasuredHeight()+10;
		uidatepicker_wheelRelativeLayout.setLayoutParams(layoutParams);
	}

	/**
	 * 关闭对话框
	 */
	public void close() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public String getSelectTemputer() {
		// Joins the two adapter items with a dot and no trimming, so a padded decimal item keeps
		// its space.
		String temputer = "";
		temputer += integerView.getAdapter().getItem(integerView.getCurrentItem()) + ".";
		temputer += decimalView.getAdapter().getItem(decimalView.getCurrentItem());
		return temputer;
	}

	public String getInteger() {
		return integerView.getAdapter().getItem(integerView.getCurrentItem()).trim();
	}

	public String getDecimal() {
		return decimalView.getAdapter().getItem(decimalView.getCurrentItem()).trim();
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public TextView getTitle() {
		return titleView;
	}

	// 左边抬头的值
	public String getLeftInteger() {
		// Returns null only when the layout has no such view.
		if (leftTitleButton != null) {
			return (String) leftTitleButton.getText();
		} else {
			return null;
		}
	}

	// 右边底部选中的值
	public String getRightDecimal() {
		if (rightTitleButton != null) {
			return (String) rightTitleButton.getText();
		} else {
			return null;
		}
	}

	/**
	 * 设置左侧按钮
	 *
	 * @param title
	 *            文本
	 * @param click
	 *            监听
	 */
	public void setLeftButton(String title, int textSize, OnClickListener click) {
		setButton(leftButton, title, textSize, click);
	}

	public Button getLeftButton() {
		return leftButton;
	}

	public Button getRightButton() {
		return rightButton;
	}

	/**
	 * 设置右侧按钮
	 *
	 * @param title
	 *            文本
	 * @param click
	 *            监听
	 */
	public void setRightButton(String title, int textSize, OnClickListener click) {
		setButton(rightButton, title, textSize, click);
	}

	/**
	 * Replaces the button's text and click handler, so its default dismiss or confirm behaviour no
	 * longer runs.
	 */
	private void setButton(Button button, String title, int textSize, View.OnClickListener click) {
		button.setText(title);
		button.setGravity(Gravity.CENTER);
		button.setOnClickListener(click);
	}

	/**
	 * 滚轮监听
	 */
	@Override
	public void onScrollingStarted(WheelView wheel) {

	}

	/**
	 * 滚轮滚动结束回调,更新显示的温度
	 */
	@Override
	public void onScrollingFinished(WheelView wheel) {
		// The main title follows only the left selection; the right selection updates only its own
		// text.
		if (leftTitleButtonIsSelect) {
			titleView.setText(getSelectTemputer());
			leftTitleButton.setText(getSelectTemputer());
		} else {
			rightTitleButton.setText(getSelectTemputer());
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Selection switches when the finger is lifted.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Title texts are parsed as "integerIndex/decimalIndex"; for example, "2/4" moves the
			// integer wheel to item 2 and the decimal wheel to item 4 through setWheelWeight.
			String temputer = null;
			TextView textView = (TextView) v;
			if (textView == leftTitleButton) {
				temputer = getLeftInteger();
				leftTitleButtonIsSelect = true;
			}
			if (textView == rightTitleButton) {
				temputer = getRightDecimal();
				leftTitleButtonIsSelect = false;
			}
			// Text without a slash returns false, but the selection flag has already switched;
			// other actions and successful parses return true.
			if (temputer == null || !temputer.contains("/")) {
				return false;
			}
			String temputers[] = temputer.split("/");
			// Parts that are not integers throw NumberFormatException.
			int integerIndex = Integer.parseInt(temputers[0]);
			int decimalIndex = Integer.parseInt(temputers[1]);
			setWheelWeight(integerIndex, decimalIndex);
		}
		return true;
	}

    /**
     * 关闭对话框
     */
    public void dismiss() {
		// No null check, unlike close; init assigns the dialog during construction.
		dialog.dismiss();
    }
}
