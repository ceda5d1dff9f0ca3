/*
 * Reuses QuestionListAdapter's list and shared row binding, but inflates an answer layout and
 * shows the like count instead of the reply count. When the answered question was loaded, it also
 * adds a line showing that question.
 */
package com.quavatra.answer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavatra.answer.model.AnswerModel;
import com.quavatra.forum.R;

/**
 * 回答列表：回答者、回答内容（我的回答另显示所答问题）、浏览数与赞数
 */
public class AnswerListAdapter extends QuestionListAdapter {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_answer_item, parent, false);
        }
        // The cast assumes every item added is an AnswerModel; any other BaseModel here throws
        // ClassCastException.
        AnswerModel model = (AnswerModel) getItem(position);
        bindItem(convertView, model);
        TextView question = (TextView) convertView.findViewById(R.id.title_question);
        TextView count = (TextView) convertView.findViewById(R.id.count);
        // replyTo is only filled when answers were queried without a question id, so answers
        // listed under a single question hide this line.
        if (model.replyTo != null && model.replyTo.content != null) {
            question.setVisibility(View.VISIBLE);
            question.setText("问：" + plainText(model.replyTo.content));
        } else {
            question.setVisibility(View.GONE);
        }
        count.setText(model.viewerCount + "人看过 · " + model.likeCount + "人赞过");
        return convertView;
    }
}
