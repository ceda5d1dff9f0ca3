package com.quavatra.answer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.Tool.ForumUserCenter;
import com.quavatra.Tool.ImageOption;
import com.quavatra.answer.model.AnswerModel;
import com.quavatra.answer.model.BaseModel;
import com.quavatra.forum.R;
import com.quavatra.forum.tool.TextTool;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 回答列表：回答者、回答内容（我的回答另显示所答问题）、浏览数与赞数
 */
public class AnswerListAdapter extends BaseAdapter {

    private List<BaseModel> list = new ArrayList<>();

    public void addList(List<BaseModel> models) {
        list.addAll(models);
    }

    public void clearList() {
        list.clear();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public BaseModel getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_answer_item, parent, false);
        }
        AnswerModel model = (AnswerModel) getItem(position);
        ImageView userIcon = (ImageView) convertView.findViewById(R.id.user_icon);
        TextView userName = (TextView) convertView.findViewById(R.id.username);
        TextView question = (TextView) convertView.findViewById(R.id.title_question);
        TextView content = (TextView) convertView.findViewById(R.id.content);
        TextView count = (TextView) convertView.findViewById(R.id.count);

        String url = ForumUserCenter.getInstance().getUserIconUrl(model.user);
        ImageLoader.getInstance().displayImage(url, userIcon, ImageOption.getRoundOptions());
        String nickName = ForumUserCenter.getInstance().getUserNickName(model.user,
                parent.getContext().getResources().getString(R.string.app_name));
        userName.setText(TextTool.splitPhone(nickName));
        if (model.replyTo != null && model.replyTo.content != null) {
            question.setVisibility(View.VISIBLE);
            question.setText("问：" + plainText(model.replyTo.content));
        } else {
            question.setVisibility(View.GONE);
        }
        content.setText(plainText(model.content));
        count.setText(model.viewerCount + "人看过 · " + model.likeCount + "人赞过");
        return convertView;
    }

    /**
     * 列表中图片标签显示为 [图片]
     */
    static String plainText(String html) {
        if (html == null) {
            return "";
        }
        return html.replaceAll("(?i)<img[^>]*>", "[图片]");
    }
}
