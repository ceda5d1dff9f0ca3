/*
 * Shows a question in a list header followed by its answers, loaded from AnswerServer in pages of
 * PAGESIZE. requestNextPage is the only loader: onCreate, pull-to-refresh, a successful return
 * from WriteAnswerActivity and reaching the list bottom all go through it. Calls are gated by
 * isRequestingNextPage and noMoreData, with pageNum counting pages already received. Header rows
 * share the question through a share panel or open the answer editor after a login check, and
 * tapping an answer opens AnswerDetailActivity with both models.
 */
package com.quavatra.answer;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavatra.Tool.ForumUserCenter;
import com.quavatra.Tool.ImageOption;
import com.quavatra.Tool.PopWindowsHelp;
import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.answer.adapter.AnswerListAdapter;
import com.quavatra.answer.model.BaseModel;
import com.quavatra.answer.network.AnswerServer;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.forum.R;
import com.quavatra.forum.tool.TextTool;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AnswerListActivity extends BaseSwipeBackActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, ILoginListener {

    /**
     * Holds answers only. The header takes ListView position 0, so ListView positions are one
     * ahead of adapter indexes.
     */
    private AnswerListAdapter adapter;
    private View empty, headerView;
    private ImageView imgBack;
    private RelativeLayout inviteLayout, answerLayout;
    /**
     * Taken from the required "question" extra; it fills the header, keys the answer requests and
     * is forwarded to child screens.
     */
    public BaseModel questionModel;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        questionModel = getIntent().getExtras().getParcelable("question");
        // This is counted on every onCreate, including recreation.
        AnswerServer.addQuestionViewerCount(questionModel.objectId);
        // The header must exist before addHeaderView; building it needs only the inflater and
        // questionModel.
        initHeaderView();
        setContentView(R.layout.activity_question_list);
        empty = findViewById(R.id.empty_bg);
        imgBack = findViewById(R.id.imgBack);
        listView = findViewById(R.id.list);
        // The header is added before setAdapter, which older Android versions require.
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter = new AnswerListAdapter());
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        imgBack.setOnClickListener(this);
        empty.setOnClickListener(this);

        findViewById(R.id.tvAsk).setVisibility(View.GONE);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bg_color));
        swipeRefreshLayout.setOnRefreshListener(this);
        // The spinner shows for the first load, and the first accepted reply in onData turns it
        // off.
        swipeRefreshLayout.setRefreshing(true);

        requestNextPage();
    }

    /**
     * Clearing isRequestingNextPage lets the reload start even while a request is in flight. A
     * late reply is dropped in onData when its page no longer matches pageNum; for example, a
     * reset while page 2 loads leaves pageNum 0, so the page-2 reply is ignored. Old rows stay
     * visible until the new page-0 reply clears them.
     */
    public void refreshList() {
        pageNum = 0;
        noMoreData = false;
        isRequestingNextPage = false;
        requestNextPage();
    }

    /**
     * The background only appears when there are no answers at all. For example, with screenWidth
     * 1080 and dip2px(40) = 120, the height is (1080 - 120) * 268 / 680 = 378 px.
     */
    public void showEmptyBg() {
        if (adapter.getCount() == 0) {
            empty.getLayoutParams().height = (CommonData.screenWidth - DisplayUtil.dip2px(40)) * 268 / 680;
            empty.setVisibility(View.VISIBLE);
        }
    }

    private void initHeaderView() {
        // Inflating with a null parent means the root's layout_ attributes from XML are not
        // applied.
        headerView = getLayoutInflater().inflate(R.layout.answer_list_header, null);
        TextView content = headerView.findViewById(R.id.content);
        TextView viewerCount = headerView.findViewById(R.id.viewcount);
        TextView reply = headerView.findViewById(R.id.reply);
        TextView invite = headerView.findViewById(R.id.invite);
        TextView answerher = headerView.findViewById(R.id.answerher);
        inviteLayout = headerView.findViewById(R.id.inviteLayout);
        answerLayout = headerView.findViewById(R.id.answerLayout);

        Drawable inviteDrawable = getResources().getDrawable(R.drawable.discuss_yaoqing);
        inviteDrawable.setBounds(0, 0, DisplayUtil.dip2px(25), DisplayUtil.dip2px(25));
        invite.setCompoundDrawablePadding(DisplayUtil.dip2px(5));
        invite.setCompoundDrawables(inviteDrawable, null, null, null);

        Drawable answerDrawable = getResources().getDrawable(R.drawable.discuss_huida);
        answerDrawable.setBounds(0, 0, DisplayUtil.dip2px(25), DisplayUtil.dip2px(25));
        answerher.setCompoundDrawablePadding(DisplayUtil.dip2px(5));
        answerher.setCompoundDrawables(answerDrawable, null, null, null);

        inviteLayout.setBackgroundDrawable(SelectorHelp.newSeletor(new ColorDrawable(0xffffffff), new ColorDrawable(0xffe0e0e0)));
        answerLayout.setBackgroundDrawable(SelectorHelp.newSeletor(new ColorDrawable(0xffffffff), new ColorDrawable(0xffe0e0e0)));

        inviteLayout.setOnClickListener(this);
        answerLayout.setOnClickListener(this);

        WriteDiaryPicHelper.parseText(content, questionModel.content, true, null);
        // The counts come from the passed model and are not refreshed by this screen's requests.
        viewerCount.setText(questionModel.viewerCount + "人看过");
        reply.setText(questionModel.replyCount + "人回复");
        ImageView user_icon = headerView.findViewById(R.id.user_icon);
        TextView username = headerView.findViewById(R.id.username);

        String url = ForumUserCenter.getInstance().getUserIconUrl(questionModel.user);
        ImageLoader.getInstance().displayImage(url, user_icon, ImageOption.getRoundOptions());

        String nickName = ForumUserCenter.getInstance().getUserNickName(questionModel.user, getResources().getString(R.string.app_name));
        nickName = TextTool.splitPhone(nickName);
        username.setText(nickName);
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            finish();
        } else if (v == inviteLayout) {
            // The invite text embeds the question content, with a CRLF before the closing line.
            String desc = "邀请你回答问题：" + questionModel.content + "\r\n快来回答她吧";
            // The panel is anchored to listView and offers four share targets with fixed link,
            // title and icon values.
            PopWindowsHelp.popSharePanel(listView, new int[]{PopWindowsHelp.SHARE_TO_WEIXIN, PopWindowsHelp.SHARE_TO_WEIXIN_FRIEND,
                    PopWindowsHelp.SHARE_TO_QQ, PopWindowsHelp.SHARE_TO_QZONE},
                    "http://dwz.cn/6pD46B", "我正在使用女生日历", desc, "http://shp.qpic.cn/ma_icon/0/icon_52505663_1502703659/96");
        } else if ((v == answerLayout || v == empty) && !QandATool.showLoginDialog(this, this)) {
            Intent intent = new Intent(this, WriteAnswerActivity.class);
            intent.putExtra("question", questionModel);
            // Request code 30002 is matched in onActivityResult to trigger a reload.
            startActivityForResult(intent, 30002);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header. Answers map to position - 1, so tapping position 1 opens
        // adapter item 0.
        if (position == 0) {
            return;
        }
        Intent intent = new Intent(this, AnswerDetailActivity.class);
        intent.putExtra("answer", adapter.getItem(position - 1));
        intent.putExtra("question", questionModel);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from the editor reloads from page 0 with the spinner shown.
        if (requestCode == 30002 && resultCode == RESULT_OK) {
            swipeRefreshLayout.setRefreshing(true);
            refreshList();
        }
    }

    @Override
    public void onRefresh() {
        refreshList();
    }

    /**
     * This paging state is shared by requestNextPage, its callback and refreshList, and all of it
     * changes on the main thread through UI callbacks.
     */
    private boolean noMoreData = false;
    private boolean isRequestingNextPage = false;
    /**
     * pageNum is both the number of pages already accepted and the index of the next page to
     * request.
     */
    private int pageNum = 0;
    /**
     * A reply holding exactly this many items means more may follow.
     */
    private int PAGESIZE = 10;

    public void requestNextPage() {
        // These guards allow one request at a time and stop once a short page has arrived.
        if (isRequestingNextPage || noMoreData) {
            return;
        }
        isRequestingNextPage = true;
        // The footer loader is shown only for later pages; the first page uses the pull-to-refresh
        // spinner.
        if (pageNum > 0) {
            findViewById(R.id.loading).setVisibility(View.VISIBLE);
        }

        // page captures the requested index so onData can recognise replies made stale by
        // refreshList.
        final int page = pageNum;
        AnswerServer.requestAnswersToQuestionByObjID(questionModel.objectId, PAGESIZE, pageNum, false,
                new AnswerServer.IQuestionListener() {
                    @Override
                    public void onData(List<BaseModel> baseModels) {
                        // A stale reply returns before touching any state, including the spinner
                        // and isRequestingNextPage.
                        if (page != pageNum) return;
                        swipeRefreshLayout.setRefreshing(false);
                        isRequestingNextPage = false;
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        pageNum++;

                        // Paging is assumed finished unless the page is full. For example, 10
                        // items keep paging, while 7 items or an empty reply stop it.
                        noMoreData = true;
                        if (baseModels != null && baseModels.size() > 0) {
                            if (baseModels.size() == PAGESIZE) {
                                noMoreData = false;
                            }
                            // pageNum is 1 here only when page 0 was just accepted, so this is
                            // where a reload replaces the old rows.
                            if (pageNum == 1) {
                                adapter.clearList();
                            }
                            empty.setVisibility(View.GONE);
                            adapter.addList(baseModels);
                            adapter.notifyDataSetChanged();
                        } else {
                            // An empty reply after earlier pages leaves the list as it is, because
                            // showEmptyBg checks the adapter count.
                            showEmptyBg();
                        }
                    }
                });
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the header. With the header and 10 answers (11 items), first 3
        // and 9 visible gives 12 >= 11, so a request is made. The guards in requestNextPage absorb
        // repeated calls while a page loads.
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            requestNextPage();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onLogin(String source, int result, int loginFlag) {
        // A result of 0 is treated as a successful login and opens the editor exactly as the
        // onClick path does.
        if (result == 0) {
            Intent intent = new Intent(this, WriteAnswerActivity.class);
            intent.putExtra("question", questionModel);
            startActivityForResult(intent, 30002);
        }
    }
}
