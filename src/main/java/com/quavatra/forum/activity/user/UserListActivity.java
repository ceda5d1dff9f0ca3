/*
 * Shows either the current viewer's followed users or their fans, chosen by the integer "type"
 * extra. onCreate reads the extra, sets the title and an empty UserAdapter, and then initData asks
 * ForumUserServer for the chosen list. Its callback copies users out of a shared static list in
 * ForumUserServer into the adapter. Tapping a row opens that user's main page, and the back image
 * finishes the activity.
 */
package com.quavatra.forum.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.forum.R;
import com.quavatra.forum.network.ForumServer;
import com.quavatra.forum.network.ForumUserServer;

import java.util.ArrayList;
import java.util.List;

public class UserListActivity extends BaseSwipeBackActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{

	private ImageView imgBack;

	private TextView tvTitle;

	private ListView listView;

	/**
	 * Created empty in initView and filled only from the initData callbacks.
	 */
	private UserAdapter adapter;

	/**
	 * Only 0 and 1 are expected for the "type" extra. The title is chosen by comparing with TYPE_FANS
	 * and the data by comparing with TYPE_FAVOR.
	 */
	public static final int TYPE_FAVOR = 0;

	public static final int TYPE_FANS = 1;

	private int type = TYPE_FAVOR;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_list);
		type = getIntent().getIntExtra("type", TYPE_FAVOR);// 默认关注人列表
		// The views must exist before listeners are bound and before initData, whose callbacks
		// write into adapter.
		initView();
		bindListener();
		initData();
	}

	private void initView()
	{
		imgBack = (ImageView) findViewById(R.id.imgBack);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		if (type == TYPE_FANS)
		{
			tvTitle.setText("我的粉丝");
		} else
		{
			tvTitle.setText("我的关注");
		}

		listView = (ListView) findViewById(R.id.list);

		adapter = new UserAdapter();

		listView.setAdapter(adapter);

	}

	private void bindListener()
	{
		imgBack.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	private void initData()
	{

		if (type == TYPE_FAVOR)
		{
			ForumUserServer.getFavoriteUser(new ForumServer.IForumDataListener()
			{

				@Override
				public void onData(List data, AVException e)
				{
					ArrayList<AVUser> userList = new ArrayList<AVUser>();
					// The callback ignores its data and e arguments and builds the rows from the
					// shared ForumUserServer.favoriteUserList, taking each entry's "like" user.
					for (int i = 0; i < ForumUserServer.favoriteUserList.size(); i++)
					{
						userList.add(ForumUserServer.favoriteUserList.get(i).getAVUser("like"));
					}
					adapter.addUserList(userList);
					adapter.notifyDataSetChanged();
				}
			});
		} else
		{
			ForumUserServer.getFans(new ForumServer.IForumDataListener()
			{

				@Override
				public void onData(List data, AVException e)
				{
					// The adapter is updated on the UI thread. Rows come from the shared
					// ForumUserServer.fansList, taking each entry's "user" user rather than the
					// data argument.
					UserListActivity.this.runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{

							ArrayList<AVUser> userList = new ArrayList<AVUser>();
							for (int i = 0; i < ForumUserServer.fansList.size(); i++)
							{
								userList.add(ForumUserServer.fansList.get(i).getAVUser("user"));
							}
							adapter.addUserList(userList);
							adapter.notifyDataSetChanged();

						}
					});
				}
			});
		}

	}

	@Override
	public void onClick(View view)
	{
		if (view == imgBack)
		{
			finish();

		}

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
	{
		// A position maps straight to the adapter's list, so row i opens the main page of the i-th
		// user added.
		UserMainPageActivity.gotoUserMainpage(this, adapter.getItem(i));

	}
}
