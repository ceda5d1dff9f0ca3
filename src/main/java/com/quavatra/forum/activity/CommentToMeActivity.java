/*
 * Lists the comments addressed to the current user, ten per page, paging backwards with a
 * lastUpdateTime cursor that onScroll advances. A tap opens CommentDetailActivity for that comment
 * with request code 20002. Every response also stores the current time under "LAST_FORUM_UNREAD".
 */
package com.quavatra.forum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.forum.R;
import com.quavatra.forum.adapter.CommentToMeAdapter;
import com.quavatra.forum.model.CommentModel;
import com.quavatra.forum.network.ForumServer;

import java.util.List;

public class CommentToMeActivity extends BaseSwipeBackActivity implements
		View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private ImageView imgBack;
	private ListView listView;
	private CommentToMeAdapter adapter;


	/**
	 * Blocks overlapping requests while one is in flight; noMoreData ends paging after a short or
	 * empty page.
	 */
	private boolean isRequestingNextPage = false;
	private boolean noMoreData = false;

	/**
	 * Cursor for the next page; zero means the first load, which clears the adapter and shows no
	 * loading indicator.
	 */
	private long lastReplyTime = 0;
	private int PAGESIZE = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_to_me);
		initViews();
		bindListener();
		initData();
	}

	private void initViews() {
		imgBack = (ImageView) findViewById(R.id.imgBack);
		listView = (ListView) findViewById(R.id.listView);
	}

	private void bindListener() {
		imgBack.setOnClickListener(this);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
	}

	private void initData() {
		adapter = new CommentToMeAdapter();
		listView.setAdapter(adapter);	
		requestNextPage();
	}

	public void requestNextPage() {
		if (isRequestingNextPage || noMoreData) {
			return;
		}
		isRequestingNextPage = true;
		if (lastReplyTime > 0)
			findViewById(R.id.loading).setVisibility(View.VISIBLE);
		ForumServer.getCommentToUserListByPage(PAGESIZE, lastReplyTime, AVUser.getCurrentUser(), new ForumServer.IForumDataListener<CommentModel>() {

			@Override
			public void onData(List<CommentModel> list, AVException e) {
				// The time is stored on every response, including failed or empty ones.
				RhythmUtil.saveValue("LAST_FORUM_UNREAD", ""+System.currentTimeMillis());
				isRequestingNextPage = false;
				findViewById(R.id.loading).setVisibility(View.GONE);
				// The end is assumed unless a full PAGESIZE page arrives, so 10 items keep paging
				// and 3 items or a null list stop it.
				noMoreData = true;
				if (list != null && list.size() > 0) {
					if (list.size() == PAGESIZE) {
						noMoreData = false;
					}
					if (lastReplyTime == 0) {
						adapter.clearList();
					}
					adapter.addList(list);
					// The cursor comes from the last item of the page just received.
					lastReplyTime = list.get(list.size() -1).lastUpdateTime;
					adapter.notifyDataSetChanged();
				}
			}

		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires whenever the last row is visible, including the first layout of an empty list;
		// requestNextPage's guards drop repeats.
		if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			requestNextPage();
		}
	}

	@Override
	public void onClick(View v) {
		if(v == imgBack){
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this,CommentDetailActivity.class);
		// This list has no header, so the tapped position indexes the adapter directly.
		intent.putExtra("model", adapter.getItem(position));
		startActivityForResult(intent, 20002);
	}

}
