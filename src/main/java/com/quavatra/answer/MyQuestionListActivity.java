/*
 * Lists the user's own questions in pages of ten from AnswerServer.requestQuestionsByPage with its
 * flag set to true, and lets the user ask a new one. The initial load, pull-to-refresh and
 * reaching the end of the list all call requestNextPage. That method is gated by pageNum,
 * noMoreData and isRequestingNextPage, so only one request runs at a time and paging stops after a
 * short page. The ask button and the empty view open AskActivity for result 30001 unless QandATool
 * schedules its login prompt. A RESULT_OK return reloads from page 0.
 */
package com.quavatra.answer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavatra.answer.adapter.QuestionListAdapter;
import com.quavatra.answer.model.BaseModel;
import com.quavatra.answer.network.AnswerServer;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.forum.R;

import java.util.List;

public class MyQuestionListActivity extends BaseSwipeBackActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, ILoginListener {

    private ListView listView;
    private QuestionListAdapter adapter;
    private ImageView imgBack;
    private View empty;
    private TextView ask;
    /**
     * A response of exactly this many rows keeps paging on, and anything shorter ends it.
     */
    private int PAGESIZE = 10;
    private int pageNum = 0;
    private boolean noMoreData = false;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_list);

        empty = findViewById(R.id.empty_bg);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        listView = (ListView) findViewById(R.id.list);

        listView.setAdapter(adapter = new QuestionListAdapter());
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        imgBack.setOnClickListener(this);
        ask = (TextView) findViewById(R.id.tvAsk);
        // Ask clicks go through the NoDoubleViewClickListener, not onClick, which handles only the
        // back button.
        ask.setOnClickListener(listener);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bg_color));
        swipeRefreshLayout.setOnRefreshListener(this);

        //先显示再请求
        swipeRefreshLayout.setRefreshing(true);
        // The first page is requested directly here, with the spinner already showing.
        requestNextPage();
    }

    /**
     * Restarts at page 0 and turns paging back on. The first page response clears the old rows; a page
     * asked before the refresh is dropped when it comes.
     */
    public void refreshList() {
        pageNum = 0;
        noMoreData = false;
        // Clearing the in-flight flag lets the page-0 request start at once, and the page check in
        // onData discards any older response.
        isRequestingNextPage = false;
        requestNextPage();
    }

    public void showEmptyBg() {
        // Only an empty adapter shows the empty view, so an empty later page keeps the loaded
        // rows.
        if (adapter.getCount() == 0) {
            int w = CommonData.screenWidth - DisplayUtil.dip2px(40);
            // Keeps a 680:268 ratio of the screen width less 40dp. For example, w = 960 gives
            // 960*268/680 = 378.
            empty.getLayoutParams().height = w * 268 / 680;
            empty.setVisibility(View.VISIBLE);
            // Once shown, the empty view becomes a second way to open the ask screen.
            empty.setOnClickListener(listener);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            onBackPressed();
        }
    }

    private NoDoubleViewClickListener listener = new NoDoubleViewClickListener() {
        @Override
        public void onNoDoubleClick(View v) {
            if (v == ask || v == empty) {
                // showLoginDialog returns true when it schedules its prompt, and only a false
                // return opens AskActivity directly.
                if (!QandATool.showLoginDialog(MyQuestionListActivity.this, MyQuestionListActivity.this)) {
                    Intent intent = new Intent(v.getContext(), AskActivity.class);
                    startActivityForResult(intent, 30001);
                }
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(MyQuestionListActivity.this, AnswerListActivity.class);
        // The adapter's row model is passed whole as the question extra.
        intent.putExtra("question", adapter.getItem(position));
        startActivity(intent);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 30001 is the request code used by both paths that open AskActivity, so a successful post
        // from either path reloads the list.
        if(requestCode==30001&&resultCode==RESULT_OK){
            swipeRefreshLayout.setRefreshing(true);
            refreshList();
        }
    }

    @Override
    public void onRefresh() {
        refreshList();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires once the last row is visible, for example 5 + 5 >= 10. It also holds for an empty
        // list, so the flags in requestNextPage stop repeats.
        if (visibleItemCount + firstVisibleItem >= totalItemCount) {
            requestNextPage();
        }
    }

    /**
     * Set while a request is in flight and cleared in onData or when a refresh starts, so scroll
     * callbacks cannot stack requests.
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
        // The footer loader is only for later pages, because page 0 uses the swipe spinner.
        if (pageNum > 0) {
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
        }

        // Remembers the requested index so that onData can spot a response outdated by a refresh.
        final int page = pageNum;
        AnswerServer.requestQuestionsByPage(PAGESIZE, pageNum, true, new AnswerServer.IQuestionListener() {
            @Override
            public void onData(List<BaseModel> list) {
                // A refresh resets pageNum, so a response for page 2 arriving after the reset
                // fails 2 != 0 and is ignored.
                if (page != pageNum) return;
                swipeRefreshLayout.setRefreshing(false);
                isRequestingNextPage = false;
                findViewById(R.id.loading).setVisibility(View.GONE);

                pageNum++;
                // Assumes the end unless a full page of 10 came back.
                noMoreData = true;
                if (list != null && list.size() > 0) {
                    if (list.size() == PAGESIZE) noMoreData = false;

                    // pageNum is now 1 only for the first page of a fresh load, so old rows are
                    // cleared just before the new rows are added.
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

    @Override
    public void onLogin(String source, int result, int isUserInfoFull) {
        // Only a result of 0 opens the ask screen, and any other result does nothing.
        if(result==0){
            Intent intent = new Intent(MyQuestionListActivity.this, AskActivity.class);
            startActivityForResult(intent, 30001);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

}
