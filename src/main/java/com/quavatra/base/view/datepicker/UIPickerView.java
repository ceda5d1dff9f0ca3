/*
 * Bottom-sheet wheel picker: the view inflates its layout into itself and becomes the content of a
 * dialog it owns, so show and close act on that dialog. Callers either load one wheel with string
 * or numeric adapters or call creatMultiWheelView first to lay out several weighted wheels. Each
 * wheel is then addressed by its child position in wheelViewLinearLayout. The confirm button
 * dismisses the dialog and reports this view and the stored tag to the OnPickerSelectListener,
 * which reads indices or values back through the getters.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.R;
import com.quavatra.base.listener.NoDoubleViewClickListener;

import java.util.ArrayList;

/**
 * 滑轮选择器弹窗
 */
public class UIPickerView extends LinearLayout {

	/**
	 * First wheel, looked up from the layout on first use; creatMultiWheelView always re-adds it
	 * as child 0 of wheelViewLinearLayout.
	 */
	private WheelView wheelView;
	private LinearLayout wheelViewLinearLayout;

	/**
	 * 取消 确认 按钮
	 */
	public Button leftButton, rightButton, btnCenter, btnCenterRight;
	//标题栏
	private TextView titleView;
	private RelativeLayout titleLayout,wheelRelativeLayout;
	//显示对话框引用
	private Dialog dialog;
	private Context _context;
	//对话框的窗口
	private Window mWindow;
	private WindowManager.LayoutParams lp;
	private WheelView multiWheelView;
	//滑轮布局
	private WheelView[] wheelViews;
	private String[] wheelValue;
	private OnPickerSelectListener onPickerSelectListener;
	/**
	 * The tag is passed to the listener on confirm. numOfWheelView stays 1 until
	 * creatMultiWheelView gets a count above 1 that equals the weights length, and the multi-wheel
	 * getters return null while it is 1.
	 */
	private int tag,numOfWheelView=1;
	/**
	 * Kept between onMeasure passes so each pass only updates the height instead of allocating new
	 * params.
	 */
	private LayoutParams layoutParams;



	public UIPickerView(Context context) {
		super(context);
		_context = context;
		init();
	}

	public UIPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		init();
	}

	public void setOnDismissListener(final DialogInterface.OnDismissListener listener){
		if (dialog!=null){
			dialog.setOnDismissListener(listener);
		}
	}

	/**
	 * Runs from both constructors: builds the dialog, inflates the layout into this view, wires
	 * cancel and confirm to dismiss, and makes this view the dialog content, so the dialog exists
	 * before any setter or show call.
	 */
	public void init() {
		dialog=new Dialog(_context,R.style.FullHeightDialog);
		dialog.setCanceledOnTouchOutside(true);
		// 加载布局
		LayoutInflater inflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.girlscalendar_uipickerview, this);

		leftButton = (Button) findViewById(R.id.emptyleftButton);
		rightButton = (Button) findViewById(R.id.emptyrightButton);

		btnCenter= (Button) findViewById(R.id.btnCenter);
		btnCenterRight= (Button) findViewById(R.id.btnCenterRight);


		wheelViewLinearLayout= (LinearLayout) findViewById(R.id.wheelViewLinearLayout);

		rightButton.setText("确认");
		leftButton.setText("取消");

		// 取消
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		//确定
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismiss comes first, so the listener runs with the dialog closing and can still
				// read the selection from this view.
				dialog.dismiss();
				if (onPickerSelectListener!=null){
					onPickerSelectListener.onSelect(UIPickerView.this,tag);
				}
			}
		});

		btnCenter.setOnClickListener(null);
		titleView = (TextView) findViewById(R.id.emptypickerTitleView);
		titleLayout = (RelativeLayout) findViewById(R.id.emptytitleViewLine);


		dialog.setContentView(this);
	}

	public void setWheelValue(String[] wheelValues){
		this.wheelValue=wheelValues;
		initWheel();
	}
	public String[] getWheelValue(){
		return wheelValue;
	}
	/**
	 * Gives the layout's wheel id 0 on first lookup; with a null array the wheel keeps whatever
	 * adapter it already had.
	 */
	private void initWheel(){
		if (wheelView==null){
			wheelView= (WheelView) findViewById(R.id.emptyPicker);
			wheelView.setId(0);
		}

		if (wheelValue!=null){
			ArrayPickerAdapter adapter = new ArrayPickerAdapter(wheelValue);
			wheelView.setAdapter(adapter);
		}
	}

	/**
	 * 设置选择回调时传回的标记
	 * @param tag
     */
	public void setTag(int tag) {
		this.tag = tag;
	}

	/**
	 * 初始化多滑轮控件
	 * @param numOfWheelViews 滑轮个数
	 * @param weights 各滑轮的宽度权重
     */
	public void creatMultiWheelView(int numOfWheelViews,float[] weights){
		if (wheelView==null){
			wheelView= (WheelView) findViewById(R.id.emptyPicker);
		}
		wheelView.setId(0);
		// Every child is removed and re-added, so child positions equal wheel indices: wheel 0
		// first, then new wheels with ids 1 to n-1.
		wheelViewLinearLayout.removeAllViewsInLayout();
		if (weights!=null){
			wheelViewLinearLayout.addView(wheelView,new LayoutParams(0, LayoutParams.WRAP_CONTENT,weights[0]));
			// Extra wheels are made only when the count is above 1 and equals weights.length. For
			// example, 3 wheels with weights {1,2,1} get 1/4, 1/2 and 1/4 of the row width, while
			// a mismatch leaves only wheel 0.
			if (numOfWheelViews>1 && numOfWheelViews==weights.length){
				numOfWheelView=numOfWheelViews;
				wheelViews=new WheelView[numOfWheelViews];
				wheelViews[0]=wheelView;
				for (int i = 1; i < numOfWheelViews; i++) {
					multiWheelView=new WheelView(_context);
					multiWheelView.setId(i);
					wheelViews[i]=multiWheelView;
					wheelViewLinearLayout.addView(wheelViews[i],new LayoutParams(0, LayoutParams.WRAP_CONTENT,weights[i]));
				}
			}
		}else{
			// Without weights, only wheel 0 is added, and it fills the row.
			wheelViewLinearLayout.addView(wheelView,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,1));
		}

	}

	//给滑轮设置数据
	public void setWheelValue(String[] mWheelValue,int index) {
		// Index 0 goes through the single-wheel path, which also stores the array for
		// getWheelValue. A positive index addresses the child at that position, which
		// creatMultiWheelView must have created.
		if (index==0) setWheelValue(mWheelValue);
		if(mWheelValue!=null){
			if (index==0){
				ArrayPickerAdapter adapter = new ArrayPickerAdapter(mWheelValue);
				wheelView.setAdapter(adapter);
			}
			if (index>0){
				((WheelView)wheelViewLinearLayout.getChildAt(index)).setAdapter(new ArrayPickerAdapter(mWheelValue));
			}
		}

	}

	public void setOnPickerSelectListener(OnPickerSelectListener onPickerSelectListener) {
		// A null listener is ignored, so an earlier listener cannot be cleared this way.
		if (onPickerSelectListener != null) {
			this.onPickerSelectListener = onPickerSelectListener;
		}
	}

	/**
	 * Anchors the dialog window to the bottom at full width, with the popup animation, before
	 * showing it.
	 */
	public void show() {
		mWindow = dialog.getWindow();
		lp = mWindow.getAttributes();
		lp.gravity = Gravity.BOTTOM;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.onWindowAttributesChanged(lp);
		mWindow.setWindowAnimations(R.style.PopupAnimation);
		dialog.setContentView(this);
		dialog.show();


	}

	/**
	 * 动态设置布局高度
	 */

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// After the normal measure, the wheel container is sized to the wheels' measured height
		// plus 10 pixels, and setLayoutParams requests a new layout pass.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		wheelRelativeLayout= (RelativeLayout) findViewById(R.id.wheelRelativeLayout);
		if(layoutParams==null){
			layoutParams=new LayoutParams(LayoutParams.MATCH_PARENT, wheelViewLinearLayout.getMeasuredHeight()+10);
		}
		layoutParams.height=wheelViewLinearLayout.getMeasuredHeight()+10;
		wheelRelativeLayout.setLayoutParams(layoutParams);
	}
	public void close() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}
	// 底部按钮
	public void setCenterButton(final NoDoubleViewClickListener center, final NoDoubleViewClickListener right) {
		((LinearLayout)btnCenter.getParent()).setVisibility(VISIBLE);
		// Both handlers dismiss the dialog before delegating, replacing the null listener that
		// init set on btnCenter.
		btnCenter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				center.onClick(v);
			}
		});

		btnCenterRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				right.onClick(v);
			}
		});
	}


	/**
	 * Replaces the default dismiss handler, so closing the dialog becomes the caller's job.
	 */
	public void setLeftButton(String title,OnClickListener click) {
		leftButton.setText(title);
		leftButton.setOnClickListener(click);
	}

	/**
	 * Replaces the default confirm handler, so neither the dismiss nor the OnPickerSelectListener
	 * call happens any more.
	 */
	public void setRightButton(String title,OnClickListener click) {
		rightButton.setText(title);
		rightButton.setOnClickListener(click);
	}

	//将滑轮下标设置到指定index
	public void setCurrentItem(int index){
		if (wheelView!=null){
			wheelView.setCurrentItem(index);
		}
	}
	//指定滑轮下标
	public void setCurrentItems(int wheelViewIndex,int index){
		// Does nothing until wheel 0 has been looked up; positions above 0 need the wheels made by
		// creatMultiWheelView.
		if (wheelView!=null){
			if (wheelViewIndex==0){
				wheelView.setCurrentItem(index);
			}
			if (wheelViewIndex>0){
				((WheelView)wheelViewLinearLayout.getChildAt(wheelViewIndex)).setCurrentItem(index);
			}
		}

	}
	// 获取当前滑轮选中下标
	public   int getCurrentItem(){
		if (wheelView!=null){
			return wheelView.getCurrentItem();
		}
		// -1 means no wheel has been set up yet.
		return -1;
	}

	//获取各滑轮选中下标
	public  int[] getCurrentItems()
	{
		int indexs[];
		// For example, three wheels at items 2, 0 and 5 give {2, 0, 5}.
		if(numOfWheelView>1){
			indexs=new int[numOfWheelView];
			indexs[0] = wheelView.getCurrentItem();
			for(int i=1;i<numOfWheelView;i++){
				indexs[i] = ((WheelView)wheelViewLinearLayout.getChildAt(i)).getCurrentItem();
			}
			return indexs;
		}
		return null;
	}

	//根据range设置滑轮范围
	public void setAdapter(int min ,int max){
		// Sets a numeric range on wheel 0 only, looking the wheel up if no earlier call has.
		if (wheelView==null){
			wheelView= (WheelView) findViewById(R.id.emptyPicker);
		}
		wheelView.setAdapter(new NumericPickerAdapter(min, max));
	}


	/**
	 * 为指定滑轮设置数值范围
	 * @param min
	 * @param max
	 * @param index
     */
	public void setWheelValue(int min,int max,int index){
		// initWheel ensures wheel 0 has been looked up before the range adapter replaces its
		// current one.
		initWheel();
		if(index==0){
			wheelView.setAdapter(new NumericPickerAdapter(min, max));
		}
		if (index>0){
			((WheelView)wheelViewLinearLayout.getChildAt(index)).setAdapter(new NumericPickerAdapter(min, max));
		}

	}

	//获取当前滑轮选中的值
	public String getSelectWheelValue(){
		// Any failure, such as no adapter yet, yields null instead of throwing.
		String value=null;
		try {
			value= wheelView.getAdapter().getItem(wheelView.getCurrentItem());
		} catch (Exception e) {
		}
		return value;
	}

	//获取各滑轮选中的值
	public ArrayList<Object> getSelectWheelValues(){
		ArrayList<Object> values=null;
		if(numOfWheelView>1){
			values=new ArrayList<Object>();
			// Each value is taken from a wheel's adapter at that wheel's current item, in child
			// order.
			values.add(wheelView.getAdapter().getItem(wheelView.getCurrentItem()));
			for(int i=1;i<numOfWheelView;i++){
				values.add(((WheelView)wheelViewLinearLayout.getChildAt(i)).getAdapter().
						getItem(((WheelView)wheelViewLinearLayout.getChildAt(i)).getCurrentItem()));
			}
			return values;
		}
		return null;
	}

	/**
	 * 根据下标获取滑轮
	 * @param index
	 * @return
     */
	public WheelView getWheelViewById(int index){
		// Child position equals wheel index; getChildAt gives null past the last child.
		return (WheelView)wheelViewLinearLayout.getChildAt(index);
	}


}
