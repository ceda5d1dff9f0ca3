package com.quavatra.forum.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavatra.Tool.ForumUserCenter;
import com.quavatra.Tool.ImageOption;
import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.forum.R;
import com.quavatra.forum.activity.user.UserMainPageActivity;
import com.quavatra.forum.model.CommentModel;
import com.quavatra.forum.tool.TextTool;

import java.util.ArrayList;
import java.util.List;

/**
 * 帖子详情页的评论列表，新发的评论放在最前面
 */
public class PostCommentAdapter extends BaseAdapter implements View.OnClickListener {

    protected ArrayList<CommentModel> mList = new ArrayList<CommentModel>();

    public void clearList() {
        mList.clear();
    }

    public void addList(List<CommentModel> list) {
        if (list != null) {
            mList.addAll(list);
        }
    }

    public void addComment(CommentModel model) {
        if (model != null) {
            mList.add(0, model);
        }
    }

    public void deleteByObjectId(String objectId) {
        if (objectId == null) {
            return;
        }
        for (int i = mList.size() - 1; i >= 0; i--) {
            if (objectId.equals(mList.get(i).objectId)) {
                mList.remove(i);
            }
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public CommentModel getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_detail_adapter, null);
        }
        CommentModel model = getItem(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        bindUser(icon, name, model, this);
        WriteDiaryPicHelper.parseText((TextView) convertView.findViewById(R.id.comment),
                CommonData.screenWidth - DisplayUtil.dip2px(40), model.content, true, null);
        ((TextView) convertView.findViewById(R.id.date)).setText(PostListAdapter.getFormatDate(model.lastUpdateTime));
        bindExtra(convertView, model);
        return convertView;
    }

    /**
     * 评论收到的回复数
     */
    protected void bindExtra(View convertView, CommentModel model) {
        TextView count = (TextView) convertView.findViewById(R.id.commentCount);
        count.setVisibility(View.VISIBLE);
        count.setText(model.commentCount + "回复");
        convertView.findViewById(R.id.text).setVisibility(View.GONE);
    }

    /**
     * 头像与昵称；楼主匿名发的评论显示匿名
     */
    public static void bindUser(ImageView icon, TextView name, CommentModel model, View.OnClickListener listener) {
        if (model.anonymous) {
            icon.setImageResource(R.drawable.default_user_icon);
            name.setText("匿名楼主");
            icon.setOnClickListener(null);
            name.setOnClickListener(null);
        } else {
            String url = ForumUserCenter.getInstance().getUserIconUrl(model.user);
            ImageLoader.getInstance().displayImage(url, icon, ImageOption.getRoundOptions());
            name.setText(TextTool.splitPhone(ForumUserCenter.getInstance().getUserNickName(model.user,
                    name.getResources().getString(R.string.app_name))));
            icon.setTag(model.user);
            name.setTag(model.user);
            icon.setOnClickListener(listener);
            name.setOnClickListener(listener);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof AVUser) {
            UserMainPageActivity.gotoUserMainpage(v.getContext(), (AVUser) v.getTag());
        }
    }
}
