/*
 * Shows every stored HistoryModel record in a list and lets the user delete one through a
 * long-press context menu. onCreate runs initHolder, initData and bindListener in that order:
 * views are looked up first, initData then loads and sorts the records and fills the adapter, and
 * bindListener checks the loaded list before it registers the menu. Deleting a record removes the
 * matching database rows by a_monthStr, then removes that entry from models and refreshes the
 * adapter.
 */
package com.quavatra.anquanqi.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.adapter.HistoryAdapter;
import com.quavatra.anquanqi.comparator.HistoryComparator;
import com.quavatra.anquanqi.model.HistoryModel;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.db.BaseOrmModel;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.umeng.analytics.MobclickAgent;

import java.util.Collections;
import java.util.List;

public class HistoryActivity extends BaseSwipeBackActivity {
    private Context mContext;

    private ImageView imgBack;
    private TextView tvTitle;
    private ListView lvHistory;
    private TextView tvHistoryNone;

    private List<HistoryModel> models;
    private HistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        MobclickAgent.onEvent(mContext, "HistoryActivity_onCreate");
        initHolder();
        initData();
        bindListener();
    }

    /**
     * 初始化控件
     */
    private void initHolder() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        lvHistory = (ListView) findViewById(R.id.lvHistory);
        tvHistoryNone = (TextView) findViewById(R.id.tvHistoryNone);
    }

    private void initData() {
        tvTitle.setText("所有记录");

        // queryAll returns a raw list that is cast to HistoryModel. Sorting runs only when there
        // are two or more records, because an empty or single-entry list is already in order, and
        // the null check covers a failed query.
        models = (List) CommDao.queryAll(HistoryModel.class);
        if (models != null && models.size() > 1)
            Collections.sort(models, new HistoryComparator());
        // This inflated item view becomes list position 0, so each record sits one position later
        // than its index in models; onContextItemSelected undoes that shift with index - 1.
        View viewNone = LayoutInflater.from(mContext).inflate(R.layout.view_history_item, null, false);
        lvHistory.addHeaderView(viewNone);

        adapter = new HistoryAdapter(mContext);
        adapter.loadHistory(models);
        lvHistory.setAdapter(adapter);
    }

    private void bindListener() {
        imgBack.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });

        // The delete menu is registered only if there was at least one record at creation time, so
        // an empty history never gets a context menu.
        if (models != null && models.size() > 0)
            registerForContextMenu(lvHistory);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item id 1 is the id that onContextItemSelected checks before deleting.
        menu.add(0, 1, 0, "删除");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (item.getItemId() == 1) {
            int index = info.position;
            // position 0 is the header view, not a record
            if (index < 1)
                return true;

            DeleteBuilder<BaseOrmModel, Integer> deleteBuilder;
            try {
                deleteBuilder = CommDao.deleteBuilder(HistoryModel.class);
                // Every row with the same a_monthStr is deleted. For example, a long press at list
                // position 3 deletes by models.get(2).a_monthStr.
                deleteBuilder.where().eq("a_monthStr", models.get(index - 1).a_monthStr);
                deleteBuilder.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }

            models.remove(index - 1);
            adapter.notifyDataSetChanged();
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This reports the session start to the analytics SDK and is paired with onPause below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
