package com.quavatra.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavatra.Tool.ForumUserCenter;
import com.quavatra.Tool.ImageOption;
import com.quavatra.answer.QandATool;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.forum.activity.CommentToMeActivity;
import com.quavatra.forum.activity.PostDetailActivity;
import com.quavatra.forum.activity.PostListActivity;
import com.quavatra.forum.adapter.PostListAdapter;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;
import com.quavatra.forum.network.ForumServer;

import java.util.Calendar;
import java.util.List;

/**
 * 圈子首页：板块列表、推荐帖（按时间分页）与热门帖两个列表、回复我的未读数和收件箱入口。
 */
public class ForumMainView extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    public interface IRhythmListener {
        void onCallback();
    }

    public static final String LAST_FORUM_UNREAD = "LAST_FORUM_UNREAD";
    private static final int TAB_RECOMMEND = 0;
    private static final int TAB_TOP = 1;

    private Context mContext;
    private View layoutTop;
    private ImageView imgInbox;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private View header;
    private LinearLayout boardLayout;
    private TextView tvUnread, tvNovel, tvRecommend, tvTop, empty;
    private View loading;
    private PostListAdapter adapter;

    private String packageName = "";
    private IRhythmListener callback;
    private boolean loaded = false;
    private int tab = TAB_RECOMMEND;
    private int page = 0;
    private boolean isRequesting = false;
    private boolean noMoreData = false;
    private int unreadCount = 0;

    public ForumMainView(Context context) {
        this(context, null);
    }

    public ForumMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.view_forum_main, this);
        initView();
    }

    private void initView() {
        layoutTop = findViewById(R.id.forum_top);
        imgInbox = (ImageView) findViewById(R.id.imgInbox);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        listView = (ListView) findViewById(R.id.list);
        loading = findViewById(R.id.loading);

        header = LayoutInflater.from(mContext).inflate(R.layout.view_forum_main_header, null);
        boardLayout = (LinearLayout) header.findViewById(R.id.boardLayout);
        tvUnread = (TextView) header.findViewById(R.id.tvUnread);
        tvNovel = (TextView) header.findViewById(R.id.tvNovel);
        tvRecommend = (TextView) header.findViewById(R.id.tvRecommend);
        tvTop = (TextView) header.findViewById(R.id.tvTop);
        empty = (TextView) header.findViewById(R.id.empty);

        listView.addHeaderView(header);
        adapter = new PostListAdapter();
        listView.setAdapter(adapter);

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bg_color));
        swipeRefreshLayout.setOnRefreshListener(this);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        imgInbox.setOnClickListener(inboxListener);
        tvUnread.setOnClickListener(inboxListener);
        tvNovel.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (callback != null) {
                    callback.onCallback();
                }
            }
        });
        tvRecommend.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                selectTab(TAB_RECOMMEND);
            }
        });
        tvTop.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                selectTab(TAB_TOP);
            }
        });
        showTabState();
    }

    /**
     * 板块所限的年龄段：按当前用户生日算出的年龄，未满 18 岁为 0，否则为 18；不知道生日时为 18
     */
    public static int getForumAge() {
        String birthday = ForumUserCenter.getInstance().getBirthday();
        if (!TextUtils.isEmpty(birthday) && birthday.length() >= 4) {
            try {
                int year = Integer.parseInt(birthday.substring(0, 4));
                int age = Calendar.getInstance().get(Calendar.YEAR) - year;
                return age < 18 ? 0 : 18;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 18;
    }

    /**
     * 是否显示自带的标题栏（宿主有自己的标题栏时不显示）
     */
    public void showForumTop(boolean show) {
        layoutTop.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setDefultIcon(int icon) {
        ForumUserCenter.getInstance().setDefaultIcon(icon);
    }

    /**
     * 只看这个包名下的帖子
     */
    public void queryCondition(String pkg) {
        packageName = pkg == null ? "" : pkg;
    }

    /**
     * 选中时第一次加载数据
     */
    public void setForumSelect(boolean select) {
        if (select && !loaded) {
            loaded = true;
            refresh();
        }
    }

    /**
     * 宿主标题栏的左侧按钮作为收件箱入口
     */
    public void setLeft(ImageView left) {
        if (left != null) {
            left.setOnClickListener(inboxListener);
        }
    }

    /**
     * 宿主标题栏的右侧按钮：回到顶部并刷新
     */
    public void setRight(ImageView right) {
        if (right != null) {
            right.setVisibility(View.VISIBLE);
            right.setOnClickListener(new NoDoubleViewClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    listView.setSelection(0);
                    refresh();
                }
            });
        }
    }

    public void bindCallback(IRhythmListener listener) {
        callback = listener;
        tvNovel.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }

    /**
     * 回复我的未读数：上次打开“回复我的”之后别人给我的评论
     */
    public void getUnReadFromNet() {
        AVUser user = AVUser.getCurrentUser();
        if (user == null) {
            showUnread(0);
            return;
        }
        long last = 0;
        String value = RhythmUtil.getValue(LAST_FORUM_UNREAD);
        if (!TextUtils.isEmpty(value)) {
            try {
                last = Long.parseLong(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        ForumServer.getUnReadComment(last, user, new CountCallback() {
            @Override
            public void done(int count, AVException e) {
                if (e == null) {
                    showUnread(count);
                }
            }
        });
    }


    private void showUnread(int count) {
        unreadCount = count;
        if (count > 0) {
            tvUnread.setVisibility(View.VISIBLE);
            tvUnread.setText("你有" + count + "条新回复");
        } else {
            tvUnread.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener inboxListener = new NoDoubleViewClickListener() {
        @Override
        public void onNoDoubleClick(View v) {
            if (mContext instanceof Activity && QandATool.showLoginDialog((Activity) mContext, new ILoginListener() {
                @Override
                public void onLogin(String shecl, int userId, int exData) {
                    if (userId == 0) {
                        openInbox();
                    }
                }
            })) {
                return;
            }
            openInbox();
        }
    };

    private void openInbox() {
        showUnread(0);
        mContext.startActivity(new Intent(mContext, CommentToMeActivity.class));
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    public void refresh() {
        swipeRefreshLayout.setRefreshing(true);
        requestBoards();
        getUnReadFromNet();
        ForumServer.getAdPost(packageName);
        page = 0;
        noMoreData = false;
        isRequesting = false;
        requestPosts();
    }

    private void requestBoards() {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final List<ForumModel> forums = ForumServer.getPublishedForum(getForumAge());
                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showBoards(forums);
                    }
                });
            }
        });
    }

    private void showBoards(List<ForumModel> forums) {
        boardLayout.removeAllViews();
        if (forums == null) {
            return;
        }
        for (int i = 0; i < forums.size(); i++) {
            ForumModel forum = forums.get(i);
            View item = LayoutInflater.from(mContext).inflate(R.layout.post_top_single_layout, null);
            item.findViewById(R.id.toptext).setVisibility(View.GONE);
            ImageView icon = (ImageView) item.findViewById(R.id.icon);
            icon.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(forum.iconUrl, icon, ImageOption.getRoundOptions());
            ((TextView) item.findViewById(R.id.name)).setText(forum.nameCn);
            TextView des = (TextView) item.findViewById(R.id.des);
            des.setVisibility(TextUtils.isEmpty(forum.discription) ? View.GONE : View.VISIBLE);
            des.setText(forum.discription);
            if (i == forums.size() - 1) {
                item.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            item.setTag(forum);
            item.setOnClickListener(new NoDoubleViewClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    Intent intent = new Intent(mContext, PostListActivity.class);
                    intent.putExtra("forum", (ForumModel) v.getTag());
                    mContext.startActivity(intent);
                }
            });
            boardLayout.addView(item);
        }
    }

    private void selectTab(int which) {
        if (tab == which) {
            return;
        }
        tab = which;
        showTabState();
        adapter.clearList();
        adapter.notifyDataSetChanged();
        page = 0;
        noMoreData = false;
        isRequesting = false;
        swipeRefreshLayout.setRefreshing(true);
        requestPosts();
    }

    private void showTabState() {
        int on = getResources().getColor(R.color.title_bg_color);
        int off = getResources().getColor(R.color.main_text_color_gray);
        tvRecommend.setTextColor(tab == TAB_RECOMMEND ? on : off);
        tvTop.setTextColor(tab == TAB_TOP ? on : off);
    }

    /**
     * 推荐：按更新时间每页 20 条；热门：回复最多的 20 条，只有一页
     */
    private void requestPosts() {
        if (isRequesting || noMoreData) {
            return;
        }
        isRequesting = true;
        final int requestTab = tab;
        final int requestPage = page;
        if (requestPage > 0) {
            loading.setVisibility(View.VISIBLE);
        }
        ForumServer.IForumDataListener<PostModel> listener = new ForumServer.IForumDataListener<PostModel>() {
            @Override
            public void onData(final List<PostModel> listData, final AVException e) {
                BaseApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (requestTab != tab) {
                            return;
                        }
                        isRequesting = false;
                        swipeRefreshLayout.setRefreshing(false);
                        loading.setVisibility(View.GONE);
                        if (requestPage == 0) {
                            adapter.clearList();
                        }
                        noMoreData = true;
                        if (listData != null && listData.size() > 0) {
                            adapter.addList(listData);
                            if (requestTab == TAB_RECOMMEND && listData.size() >= 20) {
                                noMoreData = false;
                                page = requestPage + 1;
                            }
                        }
                        empty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        };
        if (tab == TAB_RECOMMEND) {
            ForumServer.getRecommendPost(requestPage, 2, listener, packageName);
        } else {
            ForumServer.getTopTenPost(listener, packageName);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (loaded && adapter.getCount() > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            requestPosts();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < listView.getHeaderViewsCount()) {
            return;
        }
        PostModel post = adapter.getItem(position - listView.getHeaderViewsCount());
        Intent intent = new Intent(mContext, PostDetailActivity.class);
        intent.putExtra("post", post);
        mContext.startActivity(intent);
        adapter.notifyDataSetChanged();
    }
}
