/*
 * Bottom-anchored dialog with year, month and day wheels, where the day wheel is rebuilt to the
 * right month length whenever the year or month wheel changes. Construction inflates the layout
 * into this view, wires the wheels and buttons, and selects the current date. show() then puts
 * this view in the dialog. The confirm button hands the title view to OnPickerSelectListener. An
 * optional range mode keeps two date labels: finishing a scroll writes the selection into the
 * active label, and touching a label loads its date back into the wheels.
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
import com.quavatra.base.listener.NoDoubleViewClickListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UIDatePicker extends LinearLayout implements
		WheelView.OnPickerScrollListener, View.OnTouchListener {

	private OnPickerSelectListener onPickerSelectListener;
	private int tag;
	private Date date;
	private Calendar ctime;
	private WheelView monthView, dayView, yearView;
	private SimpleDateFormat df;
	protected Window mWindow;
	protected WindowManager.LayoutParams lp;
	private Button leftButton, rightButton, btnCenterLeft, btnCenterRight;
	private TextView leftTitleButton, rightTitleButton;
	private TextView titleView;
	private RelativeLayout titleLayout;
	private RelativeLayout layoutTop;
	/**
	 * Stays false until the day wheel first reports a change. It decides whether a rebuilt day
	 * wheel keeps the user's index or returns to the day of the stored date.
	 */
	private boolean isDayChanged = false;
	/**
	 * Years before this use the every-fourth-year rule in isLeapYear.
	 */
	private static int gregorianCutoverYear = 1582;
	protected Dialog dialog;
	private Context _context;
	private LayoutParams layoutParams;
	private LinearLayout uidatepicker_wheelLinearLayout;
	private RelativeLayout uidatepicker_wheelRelativeLayout;

	public UIDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		init();
	}

	public UIDatePicker(Context context) {
		super(context);
		_context = context;
		init();
	}

	private void init() {
		// The dialog is only created here, not shown. show() later makes this view its content.
		dialog = new Dialog(_context, R.style.FullHeightDialog);
		dialog.setCanceledOnTouchOutside(true);
		LayoutInflater inflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.girlcalendar_uidatepicker, this);
		yearView = (WheelView) findViewById(R.id.pickeryear);
		yearView.addScrollingListener(this);
		monthView = (WheelView) findViewById(R.id.pickermonth);
		monthView.addScrollingListener(this);
		dayView = (WheelView) findViewById(R.id.pickerday);
		dayView.addScrollingListener(this);

		leftButton = (Button) findViewById(R.id.leftButtonForDatePicker);
		rightButton = (Button) findViewById(R.id.rightButtonForDatePicker);
		btnCenterLeft = (Button) findViewById(R.id.btnCenterLeft);
		btnCenterRight = (Button) findViewById(R.id.btnCenterRight);
		leftTitleButton = (TextView) findViewById(R.id.leftButtonForDatePickerTitle);
		rightTitleButton = (TextView) findViewById(R.id.rightButtonForDatePickerTitle);
		rightButton.setText("确定");
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(onPickerSelectListener!=null){
					// Without a listener this click neither dismisses nor reports anything.
					dialog.dismiss();
					onPickerSelectListener.onSelect(titleView, -1);
				}
			}
		});
		leftButton.setText("取消");
		leftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});

		titleView = (TextView) findViewById(R.id.datePickerTitleView);
		titleLayout = (RelativeLayout) findViewById(R.id.titleViewLineForDatePicker);
		layoutTop = (RelativeLayout) findViewById(R.id.layoutTop);
		ctime = Calendar.getInstance();
		date = ctime.getTime();
		// The year index is year minus 1949, so year 2030 is index 81. setWheelDate relies on the
		// same offset.
		NumericPickerAdapter yearAdapter = new NumericPickerAdapter(1949, 2100);
		df = new SimpleDateFormat("yyyy", Locale.getDefault());
		yearView.setAdapter(yearAdapter);
		yearView.setLabel("年");
		yearView.setCurrentItem(Integer.parseInt(df.format(date)) - 1949);
		// "%02d" pads months to two digits, so the date strings have the form year-MM-dd.
		monthView.setAdapter(new NumericPickerAdapter(1, 12, "%02d"));
		monthView.setLabel("月");
		monthView.setCyclic(true);
		df = new SimpleDateFormat("MM", Locale.getDefault());
		monthView.setCurrentItem(Integer.parseInt(df.format(date)) - 1);

		dayView.setLabel("日");
		dayView.setCyclic(true);

		// set current day
		setDayNumc(Integer.parseInt(yearView.getAdapter().getItem(
				yearView.getCurrentItem())), Integer.parseInt(monthView
				.getAdapter().getItem(monthView.getCurrentItem())));

		// Listener
		yearView.addChangingListener(new WheelView.OnPickerChangedListener() {

			// Rebuilds the day wheel from the current year and month, so a change of year can
			// switch February between 28 and 29 days.
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				setDayNumc(Integer.parseInt(yearView.getAdapter().getItem(
						yearView.getCurrentItem())), Integer.parseInt(monthView
						.getAdapter().getItem(monthView.getCurrentItem())));
			}
		});
		monthView.addChangingListener(new WheelView.OnPickerChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				setDayNumc(Integer.parseInt(yearView.getAdapter().getItem(
						yearView.getCurrentItem())), Integer.parseInt(monthView
						.getAdapter().getItem(monthView.getCurrentItem())));
			}
		});
		dayView.addChangingListener(new WheelView.OnPickerChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				isDayChanged = true;
			}
		});
		if (dialog != null) {
			// Starts the title as the initial selection, in "-" form.
			titleView.setText(getSelectDate());
		}

	}

	/**
	 * Maps the month to its base length, and setDayWheel adds February's leap day. A month outside
	 * 1 to 12 leaves the day wheel as it is.
	 */
	private void setDayNumc(int year, int month) {
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			setDayWheel(31, isLeapYear(year));
			break;
		case 2:
			setDayWheel(28, isLeapYear(year));
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			setDayWheel(30, isLeapYear(year));
			break;
		}
	}

	private void setDayWheel(int maxDay, boolean isLeapYear) {
		// Only February gains a day, for example 2000 gives 29 days and 2100 gives 28.
		if ((maxDay == 28) && (isLeapYear)) {
			maxDay = maxDay + 1;
		}
		int setItem;
		// Clamps the current index to the new length. Index 30 (day 31) moving into a 30-day month
		// becomes index 29.
		if (dayView.getCurrentItem() <= (maxDay - 1)) {
			setItem = dayView.getCurrentItem();
		} else {
			setItem = (maxDay - 1);
		}
		// A new adapter is set every time, so the wheel always holds exactly maxDay items.
		dayView.setAdapter(new NumericPickerAdapter(1, maxDay, "%02d"));

		df = new SimpleDateFormat("dd", Locale.getDefault());
		if (isDayChanged) {
			// Item setItem holds the text setItem+1, so this selects index setItem again after the
			// adapter swap.
			dayView.setCurrentItem(Integer.parseInt(dayView.getAdapter()
					.getItem(setItem)) - 1);
		} else {
			// Until the day wheel is moved, this selects the day of `date`, which is captured once
			// in init, clamped to the month length.
			dayView.setCurrentItem(Math.min(Integer.parseInt(df.format(date)), maxDay) - 1);
		}
	}

	/**
	 * set OnPickerSelectListener
	 * 
	 * @param onPickerSelectListener
	 */
	public void setOnPickerSelectListener(
			OnPickerSelectListener onPickerSelectListener) {
		// A null argument is ignored, so an existing listener cannot be cleared this way.
		if (onPickerSelectListener != null) {
			this.onPickerSelectListener = onPickerSelectListener;
		}
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	/**
	 * 设置当前滚轮时间
	 * 
	 * @param year
	 * @param month
	 * @param day
	 */
	public void setWheelDate(int year, int month, int day) {
		// Assumes a year between 1949 and 2100 and a month between 1 and 12, matching the wheel
		// ranges. The day index is set directly, even if it exceeds the current day wheel length.
		yearView.setCurrentItem(year - 1949);
		monthView.setCurrentItem(month - 1);
		dayView.setCurrentItem(day - 1);
	}

	public void showTop(boolean isShowTop) {
		if (isShowTop) {
			layoutTop.setVisibility(View.VISIBLE);
		} else {
			layoutTop.setVisibility(View.GONE);
		}
	}

	public void show() {
		// The dialog is shown before this view becomes its content. The window is then pinned to
		// the bottom at full width with the popup animation.
		dialog.show();
		mWindow = dialog.getWindow();
		lp = mWindow.getAttributes();
		lp.gravity = Gravity.BOTTOM;
		lp.width = LayoutParams.MATCH_PARENT;
		dialog.onWindowAttributesChanged(lp);
		mWindow.setWindowAnimations(R.style.PopupAnimation);
		dialog.setContentView(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// After each measure, the wheel RelativeLayout is resized to the wheel LinearLayout's
		// measured height plus 10. One LayoutParams object is created once and reused.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		uidatepicker_wheelLinearLayout = (LinearLayout) findViewById(R.id.uidatepicker_wheelLinearLayout);
		uidatepicker_wheelRelativeLayout= (RelativeLayout) findViewById(R.id.uidatepicker_wheelRelativeLayout);
		if(layoutParams ==null){
			layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, uidatepicker_wheelLinearLayout.getMeasuredHeight()+10);
		}
		layoutParams.height = uidatepicker_wheelLinearLayout.getMeasuredHeight()+10;
		uidatepicker_wheelRelativeLayout.setLayoutParams(layoutParams);
	}

	/**
	 * 销毁对话框
	 */
	public void close() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * 获取时间
	 * 
	 * @return
	 */
	public String getSelectDate() {
		// Reads the label under each wheel's index and joins the labels with "-". Range mode turns
		// them into "/" form for its labels.
		return yearView.getAdapter().getItem(yearView.getCurrentItem()) + "-"
				+ monthView.getAdapter().getItem(monthView.getCurrentItem())
				+ "-"
				+ dayView.getAdapter().getItem(dayView.getCurrentItem());
	}

	/**
	 * 获取年
	 * 
	 * @return
	 */
	public String getYear() {
		return yearView.getAdapter().getItem(yearView.getCurrentItem());
	}

	/**
	 * 获取月
	 * 
	 * @return
	 */
	public String getMonth() {
		return monthView.getAdapter().getItem(monthView.getCurrentItem());
	}

	/**
	 * 获取日
	 * 
	 * @return
	 */
	public String getDay() {
		return dayView.getAdapter().getItem(dayView.getCurrentItem());
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public TextView getTitle() {
		return titleView;
	}

	/**
	 * titleView must be a Button in the layout, or this cast throws. Both side labels start as the
	 * current selection in "/" form, and the left side starts selected.
	 */
	public void setTimeTitleView(boolean show) {
		if (show) {
			((Button) titleView).setText("—"); // 对titleView的宽度需要适应 例如 fill_parent,wrap_content
			leftTitleButtonIsSelect = true;
			leftTitleButton.setOnTouchListener(this);
			rightTitleButton.setOnTouchListener(this);
			preLeftTime = getSelectDate();
			leftTitleButton.setText(getSelectDate().replace("-", "/"));
			preRightTime = getSelectDate();
			rightTitleButton.setText(getSelectDate().replace("-", "/"));
			leftTitleButton.setTextSize(8);
			rightTitleButton.setTextSize(8);
		}
	}

	/**
	 * Chooses which range label receives new selections in onScrollingFinished. onTouch sets it to
	 * whichever label was touched.
	 */
	private boolean leftTitleButtonIsSelect = true;
	String preLeftTime, preRightTime;

	/**
	 * Moves the wheels to the start date and fills both labels, zero-padding month and day, so
	 * month 5 and day 9 appear as "05" and "09". This matches the padded "/" form that onTouch
	 * splits.
	 */
	public void setLeftRightTime(int sy, int sm, int sd, int ey, int em, int ed) {
		setWheelDate(sy, sm, sd);
		leftTitleButton
				.setText(sy
						+ "/"
						+ (sm < 10 ? "0" + sm : sm)
						+ "/"
						+ (sd < 10 ? "0" + sd : sd));
		rightTitleButton
				.setText(ey
						+ "/"
						+ (em < 10 ? "0" + em : em)
						+ "/"
						+ (ed < 10 ? "0" + ed : ed));
	}

	public String getTitleTime() {
		if (leftTitleButton != null && rightTitleButton != null)
			return leftTitleButton.getText() + "-" + rightTitleButton.getText();
		return null;
	}

	public String getLeftTime() {
		if (leftTitleButton != null)
			return (String) leftTitleButton.getText();
		return null;
	}

	public String getRightTime() {
		if (rightTitleButton != null)
			return (String) rightTitleButton.getText();
		return null;
	}

	public void setLeftButton(String title, int gravity,
			View.OnClickListener clickListener) {

		setButton(leftButton, title, gravity, clickListener);
	}

	public Button getLeftButton() {

		return leftButton;
	}

	public Button getRightButton() {

		return rightButton;
	}

	public void setRightButton(String title, int gravity,
			View.OnClickListener clickListener) {

		setButton(rightButton, title, gravity, clickListener);
	}

	/**
	 * The given listener replaces the existing one, including the right button's default that
	 * dismisses and calls OnPickerSelectListener.
	 */
	private void setButton(Button button, String title, int gravity,
			View.OnClickListener clickListener) {

		button.setText(title);
		button.setGravity(Gravity.CENTER);
		button.setOnClickListener(clickListener);
	}

	public void setCenterButton(final NoDoubleViewClickListener left,
			final NoDoubleViewClickListener right) {
		((LinearLayout) btnCenterLeft.getParent())
				.setVisibility(View.VISIBLE);
		btnCenterLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UIDatePicker.this.dialog.dismiss();
				left.onClick(v);
			}
		});
		btnCenterRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UIDatePicker.this.dialog.dismiss();
				right.onClick(v);
			}
		});

	}

	/**
	 * Gregorian rule from 1582 on: divisible by 4 and not by 100 unless by 400, so 1900 is common
	 * and 2000 is leap. Earlier years are leap whenever divisible by 4.
	 */
	private boolean isLeapYear(int year) {
		int leapYear = 0;
		if (year >= gregorianCutoverYear) {
			// Gregorian calendar starts from year 1582
			leapYear = (((year % 4) == 0)
					&& (((year % 100) != 0) || ((year % 400) == 0))) ? 1 : 0;
		} else {
			leapYear = ((year % 4) == 0) ? 1 : 0;
		}

		return (leapYear == 1);
	}

	@Override
	public void onScrollingStarted(WheelView wheel) {
	}

	@Override
	public void onScrollingFinished(WheelView wheel) {
		// In plain mode this flag keeps its initial true, so the title and left label follow every
		// scroll. In range mode only the active side's label is updated.
		if (leftTitleButtonIsSelect) {
			titleView.setText(getSelectDate());
			leftTitleButton.setText(getSelectDate().replace("-", "/"));
		} else {
			rightTitleButton.setText(getSelectDate().replace("-", "/"));
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the release is acted on. Every other touch action, and a successful release,
		// returns true so the view consumes the event.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			TextView textView = (TextView) v;
			String time = null;
			if (textView == leftTitleButton) {
				time = getLeftTime();
				leftTitleButtonIsSelect = true;
			}
			if (textView == rightTitleButton) {
				time = getRightTime();
				leftTitleButtonIsSelect = false;
			}
			// Labels without "/" are not parsed; the touch is then reported as unhandled.
			if (time == null || !time.contains("/")) {
				return false;
			}
			// A label of the form year/month/day becomes the three integers given to setWheelDate.
			String[] times = time.split("/");
			setWheelDate(Integer.parseInt(times[0]),
					Integer.parseInt(times[1]),
					Integer.parseInt(times[2]));
		}
		return true;
	}

	public void dismiss() {
		dialog.dismiss();
	}

}
