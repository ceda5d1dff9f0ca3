/*
 * Lists questions in pages of ten from AnswerServer.requestQuestionsByPage with its flag set to
 * false, and lets the user ask a new one. The initial load, pull-to-refresh and reaching the end
 * of the list all call requestNextPage. That method is gated by pageNum, noMoreData and
 * isRequestingNextPage, so only one request is in flight and paging stops after a short page. The
 * ask button and the empty view open AskActivity for result 30001 unless QandATool schedules its
 * login prompt. A RESULT_OK return reloads from page 0, and each creation records an analytics
 * event.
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
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class QuestionListActivity extends BaseSwipeBackActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, ILoginListener {

    private ListView listView;
    private QuestionListAdapter adapter;
    private ImageView imgBack;
    private View empty;
    private TextView ask;
    /**
     * A response of exactly this many rows means another page may follow.
     */
    private int PAGESIZE = 10;
    /**
     * Advanced only when onData accepts the response for this index.
     */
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
        ask.setOnClickListener(listener);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bg_color));
        swipeRefreshLayout.setOnRefreshListener(this);

        //先显示再请求
        swipeRefreshLayout.setRefreshing(true);
        // The first page is requested directly, with the spinner already on.
        requestNextPage();

        // Records the analytics event once per creation of the screen.
        MobclickAgent.onEvent(this, "forum_question");
    }

    /**
     * Resets the page counter, the end flag and the in-flight flag before requesting. The first page
     * response clears the previous rows; a page asked before the refresh is dropped when it comes.
     */
    public void refreshList() {
        pageNum = 0;
        noMoreData = false;
        // Clearing the in-flight flag lets page 0 be requested even while another request is
        // pending, and that pending response is later dropped by the page check.
        isRequestingNextPage = false;
        requestNextPage();
    }

    public void showEmptyBg() {
        // Only an empty adapter shows the empty view, so an empty page after loaded rows leaves
        // them visible.
        if (adapter.getCount() == 0) {
            int w = CommonData.screenWidth - DisplayUtil.dip2px(40);
            // Keeps a 680:268 ratio of the screen width less 40dp. For example, with a width of
            // 1080 px and dip2px(40) giving 120, the height is 960*268/680 = 378.
            empty.getLayoutParams().height = w * 268 / 680;
            empty.setVisibility(View.VISIBLE);
            // Once shown, the empty view also opens the ask screen through the same listener.
            empty.setOnClickListener(listener);
        }
    }

    @Override
    public void onClick(View v) {
        // Ask clicks go to the separate listener, so only the back button is handled here.
        if (v == imgBack) {
            finish();
        }
    }

    private NoDoubleViewClickListener listener = new NoDoubleViewClickListener() {
        @Override
        public void onNoDoubleClick(View v) {
            if (v == ask || v == empty) {
                // A false return means no prompt was scheduled, so the ask screen opens straight
                // away.
                if (!QandATool.showLoginDialog(QuestionListActivity.this, QuestionListActivity.this)) {
                    Intent intent = new Intent(v.getContext(), AskActivity.class);
                    startActivityForResult(intent, 30001);
                }
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(QuestionListActivity.this, AnswerListActivity.class);
        // The adapter's row model is passed whole as the question extra.
        intent.putExtra("question", adapter.getItem(position));
        startActivity(intent);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both ways of opening AskActivity use 30001, so a successful post from either reloads the
        // list from page 0.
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
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True once the last row is visible, for example 5 + 5 >= 10. It also holds for an empty
        // list, so the flags in requestNextPage stop repeated calls.
        if (visibleItemCount + firstVisibleItem >= totalItemCount) {
            requestNextPage();
        }
    }

    /**
     * Cleared when onData runs or a refresh starts. Until then no further page is requested.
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
        // The footer loader is only for pages after the first, because page 0 uses the swipe
        // spinner.
        if (pageNum > 0) {
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
        }

        // Remembers the requested index so that a response outdated by a refresh can be
        // recognised.
        final int page = pageNum;
        // The false flag is the only difference from the request MyQuestionListActivity makes.
        AnswerServer.requestQuestionsByPage(PAGESIZE, pageNum, false, new AnswerServer.IQuestionListener() {
            @Override
            public void onData(List<BaseModel> list) {
                // After a refresh resets pageNum to 0, an older response for page 1 fails 1 != 0
                // and is ignored.
                if (page != pageNum) return;
                swipeRefreshLayout.setRefreshing(false);
                isRequestingNextPage = false;
                findViewById(R.id.loading).setVisibility(View.GONE);

                pageNum++;
                // Assumes the end unless a full page came back: 10 rows keeps paging on, while 4
                // rows or none stops it.
                noMoreData = true;
                if (list != null && list.size() > 0) {
                    if (list.size() == PAGESIZE) noMoreData = false;

                    // pageNum is 1 only after the first page of a fresh load, so old rows are
                    // replaced here rather than appended to.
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
        // Only a result of 0 opens AskActivity, using the same request code as the ask button.
        if(result==0){
            Intent intent = new Intent(QuestionListActivity.this, AskActivity.class);
            startActivityForResult(intent, 30001);
        }
    }

}
