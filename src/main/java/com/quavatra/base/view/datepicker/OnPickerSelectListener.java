/*
 * Callback a picker calls with itself and an int tag when its selection is confirmed.
 */
package com.quavatra.base.view.datepicker;

import android.view.View;

/**
 * 选择器点“确定”后的回调：view 为选择器（或其标题），tag 为 setTag 设置的标记
 */
public interface OnPickerSelectListener {

    void onSelect(View view, int tag);
}
