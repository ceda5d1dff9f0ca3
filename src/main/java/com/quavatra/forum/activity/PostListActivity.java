/*
 * Shows one forum board's post list: a header with the board's icon, name, description, follow
 * button and pinned posts, followed by pages of posts fetched with a reply-time cursor. The board
 * comes in as the parcelable "forum" extra, and the screen closes if that extra is absent.
 * Pull-to-refresh, scrolling to the end and returning from other screens all load through
 * requestNextPage, and they share the lastReplyTime, noMoreData and isRequestingNextPage fields.
 * Opening a post or the editor goes through startActivityForResult, and onActivityResult either
 * replaces one row or reloads from the first page. At start-up the screen also offers to empty the
 * diary picture cache when it is large.
 */
package com.quavatra.forum.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.Tool.BindPhone;
import com.quavatra.Tool.ForumUserCenter;
import com.quavatra.Tool.ImageOption;
import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.answer.QandATool;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.ToastTool;
import com.quavatra.forum.R;
import com.quavatra.forum.adapter.PostListAdapter;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;
import com.quavatra.forum.network.ForumServer;
import com.quavatra.forum.network.ForumServerExt;
import com.quavatra.forum.network.ForumUserServer;
import com.quavatra.forum.tool.CacheManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

public class PostListActivity extends BaseSwipeBackActivity implements
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, ILoginListener {
	private ImageView lefImg;
	private TextView tvTitle, tvAsk, attention;
	private ForumModel forum;
	private PostListAdapter adapter;
	private ListView listView;
	private View empty;

	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Number of posts asked for per request. The value is passed to the server call and is
	 * compared with the size of each returned page.
	 */
	private int PAGESIZE = 10;
	/**
	 * Paging cursor taken from the last loaded post's lastReplyTime. A value of 0 means the next
	 * request is for the first page and will replace the list instead of appending to it.
	 */
	private long lastReplyTime = 0;
	/**
	 * Set when a response comes back empty or null. It stops further page requests until
	 * refreshList clears it.
	 */
	private boolean noMoreData = false;
	/**
	 * Guards against overlapping requests. onScroll can fire many times while one page is still
	 * loading.
	 */
	private boolean isRequestingNextPage = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_list);
		// A NullPointerException anywhere in this block closes the screen. Execution then goes on
		// to the user fetch and the cache check below.
		try {
			if (getIntent().getExtras() == null
					|| getIntent().getExtras().getParcelable("forum") == null) {
				ToastTool.showToast("未找到相应板块");
				finish();
				return;
			}
			// initView needs forum to fill the title and header, so forum is read before it runs.
			// requestNextPage also needs the adapter that initView creates.
			forum = getIntent().getExtras().getParcelable("forum");
			initView();
			initListener();
			requestNextPage();
			// Sends a separate analytics event for each known board name. Any other name sends no
			// event.
			if (forum.nameCn.equals("爱情来了")) {
				MobclickAgent.onEvent(PostListActivity.this, "forum_love");
			} else if (forum.nameCn.equals("追星一族")) {
				MobclickAgent.onEvent(PostListActivity.this, "forum_star");
			} else if (forum.nameCn.equals("生活万花筒")) {
				MobclickAgent.onEvent(PostListActivity.this, "forum_life");
			} else if (forum.nameCn.equals("美肤穿搭馆")) {
				MobclickAgent.onEvent(PostListActivity.this, "forum_beauty");
			} else if (forum.nameCn.equals("健康养生")) {
				MobclickAgent.onEvent(PostListActivity.this, "forum_health");
			} else if (forum.nameCn.equals("电影发烧友")) {
				MobclickAgent.onEvent(PostListActivity.this, "forum_film");
			} else if (forum.nameCn.equals("一起旅行")) {
				MobclickAgent.onEvent(PostListActivity.this, "forum_travel");
			}
		} catch (NullPointerException e) {
			finish();
		}
		// Refreshes the cached signed-in user in the background. The callback ignores the result.
		if (AVUser.getCurrentUser() != null)
			AVUser.getCurrentUser().fetchInBackground(new GetCallback<AVObject>() {
				@Override
				public void done(AVObject avObject, AVException e) {
				}
			});

        WriteDiaryPicHelper.PIC_PATH = CommonData.ALBUM_PATH + "diary/pic/";
        File cacheFolder = new File(WriteDiaryPicHelper.PIC_PATH);
        final long cacheSize = CacheManager.getFolderSize(cacheFolder);
        String cleared = RhythmUtil.getValue("clean_cache_flag");
        // offer a cleanup once the picture cache exceeds 100 MB
        if(cacheSize > 104857600L && TextUtils.isEmpty(cleared)){
            AlertDialog.Builder builder = new AlertDialog.Builder(PostListActivity.this);
            // 设置对话框消息
            builder.setMessage("您有"+ CacheManager.getFormatSize(cacheSize)+"缓存文件可以清理，是否现在清理？");
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Saving any non-empty value is enough to suppress future prompts, because the
                    // check above only tests for emptiness.
                    RhythmUtil.saveValue("clean_cache_flag", "false");
                    ToastTool.showToast("您可以在设置中手动进行删除");
                }

            });
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProgressDialog("正在删除缓存...");
                    // Deleting the folder runs on the thread pool so the click handler returns at
                    // once. The progress dialog shown above is closed when the worker finishes.
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            WriteDiaryPicHelper.PIC_PATH = CommonData.ALBUM_PATH + "diary/pic/";
                            CacheManager.deleteFolderFile(WriteDiaryPicHelper.PIC_PATH, false);
                            closeProgressDialog();
                        }
                    });
                }
            });

            builder.show();
        }

	}

	private void initView() {
		lefImg = (ImageView) findViewById(R.id.imgBack);
		tvAsk = (TextView) findViewById(R.id.tvAsk);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(forum.nameCn);

		empty = findViewById(R.id.empty_bg);

		listView = (ListView) findViewById(R.id.list);
		// addHeader also creates the adapter and attaches it to the list, so that must happen
		// before initListener and requestNextPage.
		addHeader(listView);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bg_color));
		swipeRefreshLayout.setOnRefreshListener(this);
		// The spinner is shown before the first page is requested. The request callback turns it
		// off.
		swipeRefreshLayout.setRefreshing(true);
	}

	private void initListener() {
		lefImg.setOnClickListener(this);
		tvAsk.setOnClickListener(this);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
	}

	LinearLayout topPostLayout;

	/**
	 * Builds the header with fixed view ids 10000 (icon), 10001 (name) and 10002 (pinned-post
	 * container), which the RelativeLayout rules use to place the views. The list therefore always
	 * holds the header at position 0, and onItemClick and onScroll take that into account.
	 */
	private void addHeader(ListView listView) {
		RelativeLayout rl_top = new RelativeLayout(this);

		int id = 10000;
		final ImageView icon = new ImageView(this);
		icon.setId(id);
		LayoutParams params1 = new LayoutParams(DisplayUtil.dip2px(60),
				DisplayUtil.dip2px(60));
		params1.setMargins(DisplayUtil.dip2px(20), DisplayUtil.dip2px(10), 0, 0);
		// Loads the board icon asynchronously with rounded-image options.
		ImageLoader.getInstance().displayImage(forum.iconUrl, icon,
				ImageOption.getRoundOptions());
		rl_top.addView(icon, params1);

		TextView textView = new TextView(this);
		textView.setId(id + 1);
		textView.setTextColor(getResources().getColor(
				R.color.main_text_color_dark));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		textView.setText(forum.nameCn);
		textView.setGravity(Gravity.CENTER);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, DisplayUtil.dip2px(30));
		params.setMargins(DisplayUtil.dip2px(18), DisplayUtil.dip2px(10), 0, 0);
		params.addRule(RelativeLayout.RIGHT_OF, id);
		rl_top.addView(textView, params);

		final TextView des = new TextView(this);
		des.setTextColor(getResources().getColor(R.color.main_text_color_gray));
		des.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		des.setText(forum.discription);
		des.setLines(2);

		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, DisplayUtil.dip2px(40));
		params4.setMargins(DisplayUtil.dip2px(18), 0, DisplayUtil.dip2px(80), 0);
		params4.addRule(RelativeLayout.RIGHT_OF, id);
		params4.addRule(RelativeLayout.BELOW, id + 1);
		rl_top.addView(des, params4);

		attention = new TextView(this);
		attention.setText("关注");
		attention.setTextColor(Color.WHITE);
		attention.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		attention.setGravity(Gravity.CENTER);

		attention.setBackgroundDrawable(SelectorHelp.newSeletor(this,
				R.drawable.bg_pink_corner, R.drawable.bg_gray_corner_solid));

		RelativeLayout.LayoutParams paramsAttention = new RelativeLayout.LayoutParams(
				DisplayUtil.dip2px(50), DisplayUtil.dip2px(30));
		paramsAttention.setMargins(0, DisplayUtil.dip2px(20),
				DisplayUtil.dip2px(10), 0);
		paramsAttention.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);

		rl_top.addView(attention, paramsAttention);
		attention.setOnClickListener(this);
		attention.setVisibility(View.VISIBLE);
		// Replaces the default pink selector set above with the style that matches whether the
		// board is already followed.
		modifyAttentionButton();

		listView.addHeaderView(rl_top);
		// Created after addHeaderView so the header is registered before the list gets its
		// adapter.
		adapter = new PostListAdapter();
		listView.setAdapter(adapter);

		// topPostLayout must exist before requestTitledPost runs, because its asynchronous callback
		// adds the pinned rows into it.
		topPostLayout = new LinearLayout(this);
		topPostLayout.setOrientation(LinearLayout.VERTICAL);

		android.widget.RelativeLayout.LayoutParams params_2 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params_2.addRule(RelativeLayout.BELOW, id);
		params_2.setMargins(0, DisplayUtil.dip2px(5), 0, 0);
		topPostLayout.setId(id + 2);
		rl_top.addView(topPostLayout, params_2);

		View divider2 = new View(this);
		divider2.setBackgroundColor(getResources().getColor(R.color.bg_color_gray));
		LayoutParams params5 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(10));
		params5.addRule(RelativeLayout.BELOW, topPostLayout.getId());
		params5.setMargins(0, DisplayUtil.dip2px(5), 0, 0);
		rl_top.addView(divider2, params5);
		requestTitledPost();
	}

	/**
	 * Picks the button style from ForumUserServer.isFavoriteForum. A followed board gets a gray
	 * background in both pressed and normal states and the "followed" label, and any other board
	 * gets a pink background that turns gray when pressed.
	 */
	private void modifyAttentionButton() {
		if (ForumUserServer.isFavoriteForum(forum)) {
			attention.setBackgroundDrawable(SelectorHelp.newSeletor(this,
					R.drawable.bg_gray_corner_solid, R.drawable.bg_gray_corner_solid));
			attention.setText("已关注");
		} else {
			attention.setBackgroundDrawable(SelectorHelp.newSeletor(this,
					R.drawable.bg_pink_corner, R.drawable.bg_gray_corner_solid));
			attention.setText("关注");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Resets the cursor and end-of-data flag so the next response replaces the list. If a request
	 * is already in flight, requestNextPage returns at once, and that earlier request's callback
	 * clears the spinner.
	 */
	public void refreshList() {
		lastReplyTime = 0;
		noMoreData = false;
		swipeRefreshLayout.setRefreshing(true);
		requestNextPage();
	}

	@Override
	public void onClick(View v) {
		if (v == lefImg) {
			finish();
		} else if (v == tvAsk) {
			// When this returns true, nothing more happens here. onLogin later continues to the
			// editor if login succeeds.
			if (QandATool.showLoginDialog(this, this))
				return;
			toWritePostActivity();
		} else if (v == attention) {
			if (ForumUserServer.isFavoriteForum(forum)) {
				// Updates the button only after the server confirms the change. On failure the
				// button keeps its current state and the error message is shown.
				ForumUserServer.deleteFavoriteForum(forum, new DeleteCallback() {
					@Override
					public void done(AVException exception) {
						if (exception == null) {
							modifyAttentionButton();
						} else {
							ToastTool.showToast("取消关注失败：" + exception.getMessage());
						}
					}
				});
			} else {
				ForumUserServer.favoriteForum(forum, new SaveCallback() {
					@Override
					public void done(AVException exception) {
						if (exception == null) {
							modifyAttentionButton();
						} else {
							ToastTool.showToast("取消关注失败：" + exception.getMessage());
						}
					}
				});
			}
		}
	}

	/**
	 * Two checks come before the editor opens: a block from showForbiddenDialog, and a bound phone
	 * number. Request code 20000 lets onActivityResult reload the list after a post is published.
	 */
	private void toWritePostActivity() {
		if (ForumUserCenter.getInstance().showForbiddenDialog(this))
			return;
		if (TextUtils.isEmpty(ForumUserCenter.getPhoneNum())) {
			BindPhone.getInstance().showBindPhone(PostListActivity.this);
			return;
		}
		Intent intent = new Intent(this, WritePostActivity.class);
		intent.putExtra("forum", forum);
		startActivityForResult(intent, 20000);
	}

	/**
	 * Shows the placeholder only when no posts are loaded. Its height keeps a 680:268 ratio of the
	 * screen width less 40dp; for example, with a width of 1080 px and 40dp = 120 px, (1080 - 120)
	 * * 268 / 680 = 378 px after integer division.
	 */
	public void showEmptyBg() {
		if (adapter.getCount() == 0) {
			empty.getLayoutParams().height = (CommonData.screenWidth - DisplayUtil
					.dip2px(40)) * 268 / 680;
			empty.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRefresh() {
		refreshList();
	}

	public void requestNextPage() {
		if (isRequestingNextPage)
			return;
		if (noMoreData)
			return;
		isRequestingNextPage = true;
		// Captures the cursor value at request time so the callback can tell a first-page load (0)
		// from an appended page, even if refreshList has reset the field in the meantime.
		final long requestTime = lastReplyTime;
		// The bottom loading indicator appears only for later pages. The first page uses the swipe
		// spinner.
		if (lastReplyTime > 0) {
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
		}
		ForumServer.getPostListByPage(PAGESIZE, lastReplyTime, forum,
				new ForumServer.IForumDataListener<PostModel>() {
					@Override
					public void onData(List<PostModel> data, AVException e) {
						swipeRefreshLayout.setRefreshing(false);
						isRequestingNextPage = false;
						findViewById(R.id.loading).setVisibility(View.GONE);
						// Assumes the end has been reached unless the response has rows. A failed
						// call (null data) therefore also stops paging until refreshList runs.
						noMoreData = true;
						if (data != null && data.size() > 0) {
							noMoreData = false;
							if (data.size() < PAGESIZE) {
							}
							if (requestTime == 0)
								adapter.clearList();
							empty.setVisibility(View.GONE);
							adapter.addList(data);
							// Advances the cursor to the last post now in the adapter. For
							// example, if the last of 10 posts has lastReplyTime 5000, the next
							// call asks for posts after that point.
							lastReplyTime = adapter.getItem(
									adapter.getCount() - 1).lastReplyTime;
							adapter.notifyDataSetChanged();
						} else {
							showEmptyBg();
						}
					}
				});
	}

	/**
	 * Fills topPostLayout with one inflated row for each pinned post. Each row hides the icon and
	 * description, shows the top label, and stores its PostModel as a tag so the click handler can
	 * open it in post detail.
	 */
	private void requestTitledPost() {
		ForumServerExt.getTopPost(forum, new ForumServer.IForumDataListener<PostModel>() {
			@Override
			public void onData(List<PostModel> data, AVException e) {
				if (data != null && data.size() > 0) {
					View topPostView = null;
					for (int i = 0; i < data.size(); i++) {
						topPostView = LayoutInflater.from(
								PostListActivity.this).inflate(R.layout.post_top_single_layout, null);
						// The row is added before it is configured; the views it finds belong to
						// this row because each iteration inflates a fresh layout.
						topPostLayout.addView(topPostView);
						topPostView.findViewById(R.id.icon).setVisibility(View.GONE);
						topPostView.findViewById(R.id.toptext).setVisibility(View.VISIBLE);
						topPostView.findViewById(R.id.des).setVisibility(View.GONE);
						TextView textView = (TextView) topPostView
								.findViewById(R.id.name);
						textView.setTextColor(0xff666666);
						textView.setText(data.get(i).title);
						topPostView.setTag(data.get(i));
						topPostView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(PostListActivity.this, PostDetailActivity.class);
								intent.putExtra("post", (PostModel) v.getTag());
								startActivityForResult(intent, 20001);
							}
						});
					}
					// Hides the separator under the last pinned row only. topPostView is never null
					// here because the list is non-empty.
					topPostView.findViewById(R.id.divider).setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		// Fires when the last visible row reaches the total count, which includes the header. For
		// example, with the first visible row at 5, 8 rows visible and 13 in total, 5 + 8 >= 13
		// triggers a load. The guards in requestNextPage drop repeated calls.
		if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			requestNextPage();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		// Position 0 is the header, so adapter rows are shifted by one. For example, list position
		// 3 maps to adapter item 2.
		if (position == 0)
			return;
		Intent intent = new Intent();
		intent.setClass(this, PostDetailActivity.class);
		intent.putExtra("post", adapter.getItem(position - 1));
		// Grays the tapped title straight away to mark the post as read.
		final TextView title = (TextView) view.findViewById(R.id.title);
		title.setTextColor(parent.getContext().getResources()
				.getColor(R.color.main_text_color_gray));
		startActivityForResult(intent, 20001);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A post edited in detail comes back with RESULT_OK and a "post" extra. The loop swaps in
		// the returned model wherever the objectId matches, so the row keeps its position.
		if (requestCode == 20001 && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				PostModel model = data.getExtras().getParcelable("post");
				for (int i = 0; i < adapter.getList().size(); i++) {
					if (model.objectId.equals(adapter.getList().get(i).objectId)) {
						adapter.getList().remove(i);
						adapter.getList().add(i, model);
						adapter.notifyDataSetChanged();
					}
				}
			}
		} else if (requestCode == 20001
				&& resultCode == 10000) {
			refreshList();
		} else if (requestCode == 20000
				&& resultCode == Activity.RESULT_OK) {
			refreshList();
		}
	}

	@Override
	public void onLogin(String from, int result, int flag) {
		// Goes on to the editor only when the login callback reports result 0.
		if (result == 0) {
			toWritePostActivity();
		}
	}
}
