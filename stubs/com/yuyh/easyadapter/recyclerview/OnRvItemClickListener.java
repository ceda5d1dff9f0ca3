// Stand-in for com.yuyh.easyadapter.recyclerview.OnRvItemClickListener (EasyAdapter library, not
// served): a click on one item of an EasyRVAdapter list.
package com.yuyh.easyadapter.recyclerview;

import android.view.View;

public interface OnRvItemClickListener<T> {
    void onItemClick(View view, int position, T item);
}
