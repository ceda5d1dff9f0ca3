/*
 * Lists the current user's answers in pages of ten loaded through AnswerServer. The initial load,
 * pull-to-refresh and scrolling to the end all go through requestNextPage. The fields pageNum,
 * noMoreData and isRequestingNextPage gate that method, so one request runs at a time and paging
 * stops after a short page. refreshList resets those fields, and the first page of the new cycle
 * replaces the adapter contents. Tapping a row opens AnswerDetailActivity with the answer and the
 * question it replies to.
 */
package com.quavatra.answer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavatra.answer.adapter.AnswerListAdapter;
import com.quavatra.answer.model.AnswerModel;
import com.quavatra.answer.model.BaseModel;
import com.quavatra.answer.network.AnswerServer;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.forum.R;

import java.util.List;

public class MyAnswerListActivity extends BaseSwipeBackActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    private ListView listView;
    private AnswerListAdapter adapter;
    private ImageView imgBack;
    /**
     * A response of exactly this many rows is taken to mean another page may follow.
     */
    private int PAGESIZE = 10;
    /**
     * Index of the next page to ask for, advanced only when a response for that index is accepted
     * in onData.
     */
    private int pageNum = 0;
    private boolean noMoreData = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_list);

        empty = findViewById(R.id.empty_bg);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        listView = (ListView) findViewById(R.id.list);

        listView.setAdapter(adapter = new AnswerListAdapter());
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        imgBack.setOnClickListener(this);
        empty.setOnClickListener(this);
        // The shared list layout has an ask button, and this screen hides it.
        findViewById(R.id.tvAsk).setVisibility(View.GONE);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bg_color));
        swipeRefreshLayout.setOnRefreshListener(this);

        //先显示再请求
        swipeRefreshLayout.setRefreshing(true);
        // The first page is requested directly, with the spinner already turned on just above.
        requestNextPage();
    }

    /**
     * Restarts paging at page 0 and turns paging back on. The old rows stay until the first page
     * arrives and clears them; a page asked before the refresh is dropped when it comes.
     */
    public void refreshList() {
        pageNum = 0;
        noMoreData = false;
        // Clearing the in-flight flag lets the new page-0 request start even while an older one is
        // unanswered, and the page check in onData later discards that older response.
        isRequestingNextPage = false;
        requestNextPage();
    }

    public void showEmptyBg() {
        // Shown only when no rows are loaded, so an empty later page leaves the existing rows in
        // place.
        if (adapter.getCount() == 0) {
            int w = CommonData.screenWidth - DisplayUtil.dip2px(40);
            // Keeps the 680:268 ratio of the screen width less 40dp. For example, with a width of
            // 1080 px and dip2px(40) giving 120, w is 960 and the height is 960*268/680 = 378
            // after integer division.
            empty.getLayoutParams().height = w * 268 / 680;
            empty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The empty view also sends its clicks here, but only the back button is handled.
        if (v == imgBack) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(MyAnswerListActivity.this, AnswerDetailActivity.class);
        AnswerModel m = (AnswerModel) adapter.getItem(position);
        intent.putExtra("answer", m);
        // The question comes from the answer's replyTo field, so one row supplies both extras.
        intent.putExtra("question", m.replyTo);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==30002&&resultCode==RESULT_OK){
            swipeRefreshLayout.setRefreshing(true);
            refreshList();
        }
    }

    @Override
    public void onRefresh() {
        refreshList();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True once the last row is on screen. For example, first 5, visible 5 and total 10 gives
        // 10 >= 10. An empty list gives 0 >= 0, so the flags in requestNextPage are what stop
        // repeated requests.
        if (visibleItemCount + firstVisibleItem >= totalItemCount) {
            requestNextPage();
        }
    }

    /**
     * Set while a page request is in flight. It is cleared in onData or when a refresh starts.
     */
    private boolean isRequestingNextPage = false;

    public void requestNextPage() {
        if(isRequestingNextPage){
            return;
        }

        if(noMoreData){
            return;
        }

        isRequestingNextPage = true;
        // The footer loader is only for later pages, because the first page uses the swipe
        // spinner.
        if (pageNum > 0) {
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
        }

        // Captures the index being asked for, so the callback can tell whether a refresh has moved
        // pageNum since.
        final int page = pageNum;
        AnswerServer.requestAnswersToQuestionByObjID(null, PAGESIZE, pageNum, true, new AnswerServer.IQuestionListener() {
            @Override
            public void onData(List<BaseModel> list) {
                // Drops a stale response. For example, page 2 is in flight and a refresh resets
                // pageNum to 0. When page 2 arrives, 2 != 0, so it is ignored and the flags stay
                // with the new request.
                if (page != pageNum) return;
                swipeRefreshLayout.setRefreshing(false);
                isRequestingNextPage = false;
                findViewById(R.id.loading).setVisibility(View.GONE);

                pageNum++;
                // Assumes the end unless a full page came back: 10 rows keeps paging on, while 7
                // rows or none stops it.
                noMoreData = true;
                if (list != null && list.size() > 0) {
                    if (list.size() == PAGESIZE) noMoreData = false;

                    // pageNum was just incremented, so 1 means page 0 of a fresh load, and old
                    // rows are cleared only now that new data is in hand.
                    if (pageNum == 1) {
                        adapter.clearList();
                    }

                    empty.setVisibility(View.GONE);
                    adapter.addList(list);
                    adapter.notifyDataSetChanged();
                } else {
                    showEmptyBg();
                }
            }
        });
    }
}
