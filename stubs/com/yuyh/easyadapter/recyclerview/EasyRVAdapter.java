// Stand-in for com.yuyh.easyadapter.recyclerview.EasyRVAdapter (EasyAdapter library, not served):
// a RecyclerView.Adapter over a list (kept by reference in mList) with one layout per view type;
// getLayoutIndex picks the layout of an item, onBindData fills its EasyRVHolder.
package com.yuyh.easyadapter.recyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class EasyRVAdapter<T> extends RecyclerView.Adapter<EasyRVHolder> {
    protected Context mContext;
    protected List<T> mList;
    protected int[] layoutIds;
    protected LayoutInflater mLInflater;

    public EasyRVAdapter(Context context, List<T> list, int... layoutIds) {
        this.mContext = context;
        this.mList = list == null ? new ArrayList<T>() : list;
        this.layoutIds = layoutIds;
        this.mLInflater = LayoutInflater.from(context);
    }

    /** Index into the layouts given to the constructor for this item; 0 unless overridden. */
    public int getLayoutIndex(int position, T item) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return getLayoutIndex(position, mList.get(position));
    }

    @Override
    public EasyRVHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = layoutIds[viewType < 0 || viewType >= layoutIds.length ? 0 : viewType];
        View view = mLInflater.inflate(layoutId, parent, false);
        return new EasyRVHolder(mContext, layoutId, view);
    }

    @Override
    public void onBindViewHolder(EasyRVHolder holder, int position) {
        onBindData(holder, position, mList.get(position));
    }

    protected abstract void onBindData(EasyRVHolder viewHolder, int position, T item);

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    public T getItem(int position) {
        return mList.get(position);
    }

    public List<T> getAll() {
        return mList;
    }

    public void add(T item) {
        mList.add(item);
        notifyItemInserted(mList.size() - 1);
    }

    public void addAll(List<T> list) {
        if (list == null) {
            return;
        }
        mList.addAll(list);
        notifyDataSetChanged();
    }

    public boolean addAllNotNotify(List<T> list) {
        return list != null && mList.addAll(list);
    }

    public void remove(int position) {
        mList.remove(position);
        notifyItemRemoved(position);
    }

    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    public void clearNotNotify() {
        mList.clear();
    }
}
