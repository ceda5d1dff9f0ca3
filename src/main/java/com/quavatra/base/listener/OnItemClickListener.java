/*
 * Callback for a tapped list item, giving its view, position and data.
 */
package com.quavatra.base.listener;

import android.view.View;

public interface OnItemClickListener<T> {
	public void onItemClick(View view, int position, T item);
}
