/*
 * Shows one user's profile page: nickname, avatar, VIP marks, follow and fan counts, a follow
 * toggle and a paged list of their posts. onCreate takes the AVUser from the "user" extra, as
 * gotoUserMainpage sets it. initData then fires separate background requests for the counts, the
 * VIP status and the first page of posts, and each request updates its own views in its callback.
 * Further pages are requested as the list scrolls to its end, keyed by the last post's update
 * time. EventBus like events change the like count of a shown post in place.
 */
package com.quavatra.forum.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.Tool.ForumUserCenter;
import com.quavatra.Tool.ImageOption;
import com.quavatra.base.eventbus.MessageEvent;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.view.SupportDividerItemDecoration;
import com.quavatra.forum.R;
import com.quavatra.forum.activity.PostDetailActivity;
import com.quavatra.forum.adapter.PostList1Adapter;
import com.quavatra.forum.model.PostModel;
import com.quavatra.forum.network.ForumServer;
import com.quavatra.forum.network.ForumUserServer;
import com.quavatra.forum.tool.PicViewer;
import com.quavatra.forum.tool.TextTool;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yuyh.easyadapter.recyclerview.OnRvItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class UserMainPageActivity extends BaseSwipeBackActivity implements OnRvItemClickListener<PostModel>
{
	/**
	 * Passed to PostList1Adapter in initData; pages are then added through the adapter's methods.
	 */
	private List<Object> postList = new ArrayList<Object>();

	private AVUser user;

	private TextView userName;

	private ImageView imgBack, icon, imgVip;

	private TextView likeHer;
	
	private ProgressBar loading;

	private TextView fans;

	private TextView favorite;

	private RecyclerView recyclerview;
	
	/**
	 * favoriteCount and fansCount are filled by the count callbacks and stay 0 until then, which
	 * keeps the list screens from opening.
	 */
	private int favoriteCount;

	private int fansCount;

	/**
	 * True when the viewed user is the logged-in user. It is set in initData and passed to
	 * getPostListByUser.
	 */
	private boolean isMe = false;

	private PostList1Adapter adapter;

	private MyClickListener listener = new MyClickListener();

	/**
	 * Guards requestNextPage, so scroll events fired while a page is in flight do not start a
	 * second request.
	 */
	private boolean isRequestingNextPage = false;

	private int PAGESIZE = 10;

	/**
	 * Set once a page comes back shorter than PAGESIZE or empty; after that, requestNextPage does
	 * nothing.
	 */
	private boolean noMoreData = false;

	private Context mContext;

	private ImageView vip_icon;

	private View vip_bg;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		// Registered before any work so onReceiveMsg can run, and unregistered in onDestroy.
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_user_mainpage);
		user = getIntent().getParcelableExtra("user");

		// initData reads the views found here and uses mContext set above, so this order must
		// hold.
		initView();

		initData();

		bindListener();

	}

	private void initView()
	{
		imgBack = (ImageView) findViewById(R.id.imgBack);
		userName = (TextView) findViewById(R.id.name);
		imgVip = (ImageView) findViewById(R.id.imgVip);
		vip_icon = (ImageView) findViewById(R.id.vip_icon);
		vip_bg = findViewById(R.id.vip_bg);
		icon = (ImageView) findViewById(R.id.portrait);
		likeHer = (TextView) findViewById(R.id.like_her);
		fans = (TextView) findViewById(R.id.fans);
		favorite = (TextView) findViewById(R.id.like);
		recyclerview = (RecyclerView) findViewById(R.id.recyclerview);
		loading = (ProgressBar) findViewById(R.id.loading);
	}

	private void initData()
	{
		// A logged-out viewer is never isMe. Otherwise the two users are matched by objectId.
		if (AVUser.getCurrentUser() != null && user.getObjectId().equals(AVUser.getCurrentUser().getObjectId()))
		{
			isMe = true;
		} else
		{
			isMe = false;
		}

		String nickName = ForumUserCenter.getInstance().getUserNickName(user, getResources().getString(R.string.app_name));
		nickName = TextTool.splitPhone(nickName);
		userName.setText(nickName);
		String userIconUrl = ForumUserCenter.getInstance().getUserIconUrl(user);
		ImageLoader.getInstance().displayImage(userIconUrl, icon, ImageOption.getRoundOptions());

		// The follow button is hidden when nobody is logged in or when the page is the viewer's
		// own.
		if (AVUser.getCurrentUser() == null || user.getObjectId().equals(AVUser.getCurrentUser().getObjectId()))
		{
			likeHer.setVisibility(View.GONE);
		}

		requestFansAndFavoriteCount();

		modifyAttentionButton();

		queryUserVip(user, new FindCallback<AVObject>()
		{

			@Override
			public void done(List<AVObject> list, AVException e)
			{
				// The "vip" field of the first UserConfig row is a JSON string whose "expire"
				// value is compared with the current time in milliseconds. The three VIP views
				// become visible only while that time lies in the future. A missing field, bad
				// JSON or a missing key leaves them as the layout has them.
				if (e == null && list != null && list.size() > 0)
				{
					String vip = list.get(0).getString("vip");
					if (!TextUtils.isEmpty(vip))
					{
						try
						{
							JSONObject jsonObject = new JSONObject(vip);
							long expire = jsonObject.getLong("expire");
							if (expire > System.currentTimeMillis())
							{
								imgVip.setVisibility(View.VISIBLE);
								vip_icon.setVisibility(View.VISIBLE);
								vip_bg.setVisibility(View.VISIBLE);
							}
						} catch (Exception ex)
						{
							ex.printStackTrace();
						}

					}
				}
			}
		});

		recyclerview.setHasFixedSize(true);
		recyclerview.setItemViewCacheSize(10);
		recyclerview.setDrawingCacheEnabled(true);
		recyclerview.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

		LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
		recyclerview.setLayoutManager(layoutManager);
		SupportDividerItemDecoration dividerItemDecoration = new SupportDividerItemDecoration(mContext, LinearLayoutManager.VERTICAL, 10,
				false);
		recyclerview.addItemDecoration(dividerItemDecoration);
		// Row clicks come back to this activity through onItemClick.
		adapter = new PostList1Adapter(mContext, postList, this, null);
		adapter.isIconClick(false);
		recyclerview.setAdapter(adapter);
		recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				// Once the last row shows, the next page is asked for.
				if (layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1)
				{
					// This fires on every scroll step near the end, and the flags in
					// requestNextPage drop the extra calls.
					requestNextPage();
				}
			}
		});

		// Loads the first page while last is still 0.
		requestNextPage();
	}

	private void bindListener()
	{
		fans.setOnClickListener(listener);
		favorite.setOnClickListener(listener);
		imgBack.setOnClickListener(listener);
		likeHer.setOnClickListener(listener);
		icon.setOnClickListener(listener);
	}

	/**
	 * Handles every header click; taps reach it through the onNoDoubleClick hook of its base
	 * class.
	 */
	private final class MyClickListener extends NoDoubleViewClickListener
	{
		@Override
		public void onNoDoubleClick(View v)
		{
			if (v == imgBack)
			{
				finish();
			} else if (v == likeHer)
			{
				// Same toggle as in the list adapter: unfollow if followed, follow otherwise, and
				// relabel only after the server confirms.
				if (ForumUserServer.isFavoriteUser(user))
				{
					ForumUserServer.deleteFavoriteUser(user, new DeleteCallback()
					{

						@Override
						public void done(AVException e)
						{
							if (e == null)
							{
								modifyAttentionButton();
							} else
							{
								ToastTool.showToast("取消关注失败：" + e.getMessage());
							}

						}
					});
				} else
				{
					ForumUserServer.favoriteUser(user, new SaveCallback()
					{

						@Override
						public void done(AVException e)
						{
							if (e == null)
							{
								modifyAttentionButton();
							} else
							{
								ToastTool.showToast("取消关注失败：" + e.getMessage());
							}

						}
					});
				}
			} else if (v == icon)
			{
				String userIconUrl = ForumUserCenter.getInstance().getUserIconUrl(user);
				PicViewer.showPic(mContext, userIconUrl);
			} else if (v == favorite)
			{
				// 查看我的关注
				if (favoriteCount > 0 && ForumUserCenter.getInstance().isMe(user))
				{
					// The followed-users list opens only on the viewer's own page and only when
					// the count is above zero, because UserListActivity is given a type but no
					// user.
					Intent intent = new Intent(mContext, UserListActivity.class);
					intent.putExtra("type", UserListActivity.TYPE_FAVOR);
					startActivity(intent);
				}

			} else if (v == fans)
			{
				// 查看我的粉丝
				if (fansCount > 0 && ForumUserCenter.getInstance().isMe(user))
				{
					Intent intent = new Intent(mContext, UserListActivity.class);
					intent.putExtra("type", UserListActivity.TYPE_FANS);
					startActivity(intent);
				}
			}
		}
	}

	private void queryUserVip(AVUser user, FindCallback<AVObject> callback)
	{
		// Finds the UserConfig rows whose "user" field equals the given user; the caller reads
		// only the first result.
		AVQuery<AVObject> avQuery = new AVQuery<>("UserConfig");
		avQuery.whereEqualTo("user", user);
		avQuery.findInBackground(callback);
	}

	private void requestFansAndFavoriteCount()
	{
		ForumUserServer.getFavoriteUserCount(user, new CountCallback()
		{

			@Override
			public void done(int count, AVException e)
			{
				// The count is stored for the click checks and shown above its label, split by a
				// line break.
				favoriteCount = count;
				favorite.setText(favoriteCount + "\r\n关注");
			}
		});

		ForumUserServer.getFansCount(user, new CountCallback()
		{

			@Override
			public void done(int count, AVException e)
			{
				fansCount = count;
				fans.setText(fansCount + "\r\n粉丝");
			}
		});
	}

	private void modifyAttentionButton()
	{
		if (ForumUserServer.isFavoriteUser(user))
		{
			likeHer.setBackgroundDrawable(SelectorHelp.newSeletor(this, R.drawable.bg_white_corner, R.drawable.bg_white_corner));
			likeHer.setText("已关注");
		} else
		{
			likeHer.setBackgroundDrawable(SelectorHelp.newSeletor(this, R.drawable.bg_white_corner, R.drawable.bg_white_corner));
			likeHer.setText("关  注");
		}

	}

	private long last;

	private void requestNextPage()
	{
		if (isRequestingNextPage || noMoreData)
		{
			return;
		}

		isRequestingNextPage = true;
		// The spinner shows only for later pages; the first page loads without it.
		if (last != 0)
		{
			loading.setVisibility(View.VISIBLE);
		}
		ForumUserServer.getPostListByUser(user, isMe, PAGESIZE, last, new ForumServer.IForumDataListener<Object>()
		{

			@Override
			public void onData(List<Object> list, AVException e)
			{
				isRequestingNextPage = false;
				loading.setVisibility(View.GONE);
				// The end of the list is assumed until a full page proves otherwise. With PAGESIZE
				// 10, a reply of 7 items leaves noMoreData true, while a reply of 10 items resets
				// it.
				noMoreData = true;
				if (list != null && list.size() > 0)
				{
					if (list.size() == PAGESIZE)
					{
						noMoreData = false;
					}

					// last == 0 marks the first page, so the old rows are cleared before it is
					// added.
					if (last == 0)
					{
						adapter.clearList();
					}
					adapter.addAll(list);
					// The cursor moves to the last item's lastUpdateTime, and the next request
					// passes it as last to fetch the following page.
					PostModel p = (PostModel) list.get(list.size() - 1);
					last = p.lastUpdateTime;
				} else
				{
					// 如果返回是空而且是第一条，清除数据
					if (last == 0)
					{
						adapter.clear();
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy()
	{

		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onItemClick(View view, int position, PostModel model)
	{
		Intent intent = new Intent(this, PostDetailActivity.class);
		intent.putExtra("post", model);
		startActivityForResult(intent, 20001);
	}

	/**
	 * Entry point used by the user list. The AVUser travels as a Parcelable extra under "user",
	 * which onCreate reads back.
	 */
	public static void gotoUserMainpage(Context context, AVUser user)
	{
		Intent intent = new Intent();
		intent.setClass(context, UserMainPageActivity.class);
		intent.putExtra("user", user);
		context.startActivity(intent);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onReceiveMsg(MessageEvent event)
	{
		// 1100: like added, 1101: like removed
		if (event.eventType == 1100 || event.eventType == 1101)
		{
			if (adapter != null)
			{
				// Walks the shown items to find the post whose objectId equals event.message,
				// changes its like count by one, redraws only that row, and stops at the first
				// match. Items that are not posts are skipped.
				List<Object> objectList = adapter.getAll();
				if (objectList != null && objectList.size() > 0)
				{

					for (int i = 0; i < objectList.size(); i++)
					{
						Object object = objectList.get(i);
						if (object instanceof PostModel)
						{
							if (event.message.equals(((PostModel) object).objectId))
							{
								if (event.eventType == 1100)
								{
									((PostModel) object).like++;
								} else
								{
									((PostModel) object).like--;
								}
								adapter.notifyItemChanged(i);
								break;
							}
						}
					}
				}
			}
		}

	}

}
