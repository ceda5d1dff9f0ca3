/*
 * ListView adapter over an in-memory list of questions or answers. Callers append pages with
 * addList or empty the list with clearList, and then must call notifyDataSetChanged themselves,
 * since neither method does. getView reuses convertView and delegates avatar, nickname and text to
 * bindItem, which subclasses share, then fills its own counter line.
 */
package com.quavatra.answer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.Tool.ForumUserCenter;
import com.quavatra.Tool.ImageOption;
import com.quavatra.answer.model.BaseModel;
import com.quavatra.forum.R;
import com.quavatra.forum.tool.TextTool;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 问题列表：提问者、问题内容、浏览数与回复数（回答列表在此基础上显示所答问题与赞数）
 */
public class QuestionListAdapter extends BaseAdapter {

    private List<BaseModel> list = new ArrayList<>();

    /**
     * Appends, so paging keeps earlier items; a null argument makes addAll throw
     * NullPointerException.
     */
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
        // Position doubles as the id, so ids are not stable across clearList or other changes to
        // the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled one is offered; its child views are looked up
        // again on every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_question_item, parent, false);
        }
        BaseModel model = getItem(position);
        bindItem(convertView, model);
        TextView count = (TextView) convertView.findViewById(R.id.count);
        count.setText(model.viewerCount + "人看过 · " + model.replyCount + "人回复");
        return convertView;
    }

    /**
     * 列表项共有的部分：头像、昵称与内容（图片标签显示为 [图片]）
     */
    protected void bindItem(View item, BaseModel model) {
        ImageView userIcon = (ImageView) item.findViewById(R.id.user_icon);
        TextView userName = (TextView) item.findViewById(R.id.username);
        TextView content = (TextView) item.findViewById(R.id.content);

        String url = ForumUserCenter.getInstance().getUserIconUrl(model.user);
        ImageLoader.getInstance().displayImage(url, userIcon, ImageOption.getRoundOptions());
        String nickName = ForumUserCenter.getInstance().getUserNickName(model.user,
                item.getContext().getResources().getString(R.string.app_name));
        userName.setText(TextTool.splitPhone(nickName));
        content.setText(plainText(model.content));
    }

    /**
     * Package-private so AnswerListAdapter can reuse it; null becomes an empty string.
     */
    static String plainText(String html) {
        if (html == null) {
            return "";
        }
        // Case-insensitive: every img tag up to its first '>' is replaced, so 'hi<IMG
        // src="a.png"/>' becomes 'hi[图片]'. Other tags stay as they are.
        return html.replaceAll("(?i)<img[^>]*>", "[图片]");
    }
}
