package com.quavatra.forum.adapter;

import android.view.View;
import android.widget.TextView;

import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.forum.R;
import com.quavatra.forum.model.CommentModel;

/**
 * 回复我的评论，每条显示所在帖子的开头
 */
public class CommentToMeAdapter extends PostCommentAdapter {

    @Override
    public void addComment(CommentModel model) {
        if (model != null) {
            mList.add(model);
        }
    }

    @Override
    protected void bindExtra(View convertView, CommentModel model) {
        convertView.findViewById(R.id.commentCount).setVisibility(View.GONE);
        TextView text = (TextView) convertView.findViewById(R.id.text);
        text.setVisibility(View.VISIBLE);
        String post = model.postModel == null ? "" : WriteDiaryPicHelper.pickContent(model.postModel.content).trim();
        if ("CommentModel".equals(model.replyModel)) {
            text.setText("回复了你的评论 · " + post);
        } else {
            text.setText("评论了你的帖子 · " + post);
        }
        text.setSingleLine(true);
    }
}
