package com.quavatra.forum.adapter;

import android.view.View;
import android.widget.TextView;

import com.quavatra.Tool.ForumUserCenter;
import com.quavatra.forum.R;
import com.quavatra.forum.model.CommentModel;
import com.quavatra.forum.tool.TextTool;

/**
 * 一条评论下的回复列表，按时间先后，新回复追加在最后
 */
public class CommentAdapter extends PostCommentAdapter {

    @Override
    public void addComment(CommentModel model) {
        if (model != null) {
            mList.add(model);
        }
    }

    /**
     * 显示被回复的人
     */
    @Override
    protected void bindExtra(View convertView, CommentModel model) {
        convertView.findViewById(R.id.commentCount).setVisibility(View.GONE);
        TextView text = (TextView) convertView.findViewById(R.id.text);
        if (model.receiver != null) {
            text.setVisibility(View.VISIBLE);
            text.setText("回复 " + TextTool.splitPhone(ForumUserCenter.getInstance().getUserNickName(model.receiver,
                    text.getResources().getString(R.string.app_name))));
        } else {
            text.setVisibility(View.GONE);
        }
    }
}
