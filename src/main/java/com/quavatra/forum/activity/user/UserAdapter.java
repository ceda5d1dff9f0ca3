/*
 * Lists users in a ListView, each row showing a round avatar, a display name and a follow toggle.
 * getView binds a row and stores its AVUser as the toggle's tag. onClick reads that tag back, asks
 * ForumUserServer to follow or unfollow, and on success relabels the same view through
 * modifyAttentionButton, whose label comes from ForumUserServer.isFavoriteUser.
 */
package com.quavatra.forum.activity.user;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.Tool.ForumUserCenter;
import com.quavatra.Tool.ImageOption;
import com.quavatra.base.util.ToastTool;
import com.quavatra.forum.R;
import com.quavatra.forum.network.ForumUserServer;
import com.quavatra.forum.tool.TextTool;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class UserAdapter extends BaseAdapter implements View.OnClickListener
{

	/**
	 * Backing rows in display order; it only grows, through addUserList.
	 */
	private ArrayList<AVUser> userList = new ArrayList<AVUser>();

	/**
	 * Appends the given users after the current ones without removing duplicates, and ignores a
	 * null list. The caller must call notifyDataSetChanged afterwards for the rows to appear.
	 */
	public void addUserList(ArrayList<AVUser> list)
	{
		if (list == null)
		{
			return;
		}
		userList.addAll(list);
	}

	@Override
	public int getCount()
	{

		return userList.size();
	}

	@Override
	public AVUser getItem(int i)
	{

		return userList.get(i);
	}

	@Override
	public long getItemId(int i)
	{

		// Every row reports id 0, so rows are told apart only by position.
		return 0;
	}

	@Override
	public View getView(final int i, View convertView, ViewGroup viewGroup)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.user_adapter, null);
		}
		ImageView userIcon = (ImageView) convertView.findViewById(R.id.user_icon);
		TextView username = (TextView) convertView.findViewById(R.id.username);
		TextView likeHer = (TextView) convertView.findViewById(R.id.like_her);
		AVUser user = getItem(i);
		String userIconUrl = ForumUserCenter.getInstance().getUserIconUrl(user);
		ImageLoader.getInstance().displayImage(userIconUrl, userIcon, ImageOption.getRoundOptions());
		username.setText(TextTool.splitPhone(ForumUserCenter.getInstance().getUserNickName(user, convertView.getResources().getString(R.string.app_name))));

		// The tag carries this row's user to onClick, because one listener serves every row and a
		// recycled view gets a new tag on each bind.
		likeHer.setTag(getItem(i));
		likeHer.setOnClickListener(this);
		modifyAttentionButton(user, likeHer);
		return convertView;
	}

	private void modifyAttentionButton(AVUser user, TextView likeHer)
	{
		if (ForumUserServer.isFavoriteUser(user))
		{
			likeHer.setText("已关注");
		} else
		{
			likeHer.setText("关注");
		}

	}

	@Override
	public void onClick(final View v)
	{
		final AVUser user = (AVUser) v.getTag();

		// The current follow state picks the action: a followed user is unfollowed and any other
		// user is followed. The label is redrawn only after the server call succeeds.
		if (ForumUserServer.isFavoriteUser(user))
		{
			ForumUserServer.deleteFavoriteUser(user, new DeleteCallback()
			{

				@Override
				public void done(AVException e)
				{
					if (e == null)
					{
						modifyAttentionButton(user, (TextView) v);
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
						modifyAttentionButton(user, (TextView) v);
					} else
					{
						ToastTool.showToast("取消关注失败：" + e.getMessage());
					}
				}
			});
		}

	}

}
