/*
 * Wraps an array of any element type for a picker wheel: each position shows its element's
 * toString, and the maximum length is fixed at construction, -1 by default.
 */
package com.quavatra.base.view.datepicker;

/**
 * 加载任意数组的
 * 
 */
public class ArrayPickerAdapter<T> implements PickerAdapter {
	private T items[];
	private int length;
	public static final int DEFAULT_LENGTH = -1;

	public ArrayPickerAdapter(T[] items, int length) {
		this.items = items;
		this.length = length;
	}

	public ArrayPickerAdapter(T[] items) {
		this(items, DEFAULT_LENGTH);
	}

	@Override
	public String getItem(int index) {
		// An index outside the array returns null instead of throwing.
		return (index >= 0 && index < items.length) ? items[index].toString()
				: null;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public int getMaximumLength() {
		return length;
	}

}
