/*
 * Data source for a wheel: item count, item text by index, and the length of the longest item.
 */
package com.quavatra.base.view.datepicker;

/**
 * 滑轮的数据
 */
public interface PickerAdapter {

    /**
     * 第 index 项的文字，越界返回 null
     */
    String getItem(int index);

    int getItemsCount();

    /**
     * 最长一项的字数，用来定滑轮宽度；-1 表示不限定
     */
    int getMaximumLength();
}
