/*
 * Lists history records, one row each with a start field, a days field and a cycle field taken
 * from HistoryModel. loadHistory swaps in the caller's list, and getView fills three text views
 * per row through a ViewHolder kept in the view's tag.
 */
package com.quavatra.anquanqi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.model.HistoryModel;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Starts as an empty list, so the adapter reports 0 rows before loadHistory is called. If
     * loadHistory later passes null, getCount also returns 0.
     */
    private List<HistoryModel> histories = new ArrayList<>();

    public HistoryAdapter(Context context) {
        this.mContext = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if (histories != null) return histories.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return histories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        View view = convertView;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.view_history_item, null, false);
            viewHolder.tvStart = (TextView) view.findViewById(R.id.tvStart);
            viewHolder.tvDays = (TextView) view.findViewById(R.id.tvDays);
            viewHolder.tvCycle = (TextView) view.findViewById(R.id.tvCycle);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        HistoryModel model = histories.get(position);
        viewHolder.tvStart.setText(model.b_rhythm_start);
        viewHolder.tvDays.setText(model.c_rhythm_days);
        viewHolder.tvCycle.setText(model.d_rhythm_cycle);
        return view;
    }

    public void loadHistory(List<HistoryModel> models) {
        // Only replaces the reference and does not call notifyDataSetChanged, so the caller must
        // call it for the list to redraw.
        this.histories = models;
    }

    private class ViewHolder {
        TextView tvStart;
        TextView tvDays;
        TextView tvCycle;
    }
}
