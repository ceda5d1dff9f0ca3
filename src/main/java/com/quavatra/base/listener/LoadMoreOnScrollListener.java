/*
 * Calls onLoadMore with the next page when the last item reaches the list's bottom, at most once
 * per 1.5 seconds. The counter starts at 1, so the first call passes 2, and it never resets.
 */
package com.quavatra.base.listener;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class LoadMoreOnScrollListener extends RecyclerView.OnScrollListener {
	private int currentPage = 1;
	private RecyclerView.LayoutManager mLayoutManager;
	private long lastLoadMoreTime = 0;
	
	@Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        mLayoutManager = recyclerView.getLayoutManager();
        int childCount = mLayoutManager.getChildCount();
        View lastChild = mLayoutManager.getChildAt(childCount - 1); // 最后一个Child
        if (lastChild == null) {
            return;
        }
        int lastBottom = lastChild.getBottom();
        int listBottom = recyclerView.getBottom() - recyclerView.getPaddingBottom();
        int position = mLayoutManager.getPosition(lastChild); // 最后一个Child目前的Position

        /*
         * 判断是否到达底部
         */
        if((lastBottom - listBottom <= 10) && position == mLayoutManager.getItemCount() - 1){
        	if (System.currentTimeMillis()-lastLoadMoreTime>1500) {
        		lastLoadMoreTime = System.currentTimeMillis();
        		onLoadMore(++currentPage);
			}
        }
    }

	/**
	 * 触发加载更多 每次currentPage++
	 */
	public abstract void onLoadMore(final int page);
}
