/*
 * A ListView adapter for posts that inflates or reuses a row in getView and fills it from the
 * PostModel at that position. The row shows a title greyed out once a ReadRecord exists, the
 * author with a round avatar, a content preview, the reply count, a relative date and the first
 * picture. The adapter is its own click listener, and avatar and name views carry the post's user
 * as a tag for onClick. The static helpers isRead, getDio and getFormatDate need no instance.
 */
package com.quavatra.forum.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.quavatra.Tool.ForumUserCenter;
import com.quavatra.Tool.ImageOption;
import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.forum.R;
import com.quavatra.forum.activity.PostListActivity;
import com.quavatra.forum.activity.user.UserMainPageActivity;
import com.quavatra.forum.db.ReadRecord;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;
import com.quavatra.forum.network.DataParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PostListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * This formatter is static, so every instance and the static getFormatDate share it.
     */
    private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
    private ArrayList<PostModel> mList = new ArrayList<PostModel>();
    private boolean isIconClick = true;

    /**
     * The parameter is a raw List, so elements are added unchecked. A null list is ignored, and no
     * change notification is sent.
     */
    public void addList(List list) {
        if (list != null) {
            mList.addAll(list);
        }
    }

    public void clearList() {
        this.mList.clear();
    }

    /**
     * Returns the live backing list, so changes made through it affect the rows shown.
     */
    public ArrayList<PostModel> getList() {
        return mList;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public PostModel getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        if (itemView == null) {
            // With a null root, the layout attributes on the item layout's root are not applied.
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_post_item, null);
        }
        itemView.setBackgroundDrawable(SelectorHelp.newSeletor(new ColorDrawable(Color.WHITE), new ColorDrawable(0xffe0e0e0)));
        PostModel data = getItem(position);
        ImageView userIcon = (ImageView) itemView.findViewById(R.id.user_icon);
        TextView username = (TextView) itemView.findViewById(R.id.username);
        TextView title = (TextView) itemView.findViewById(R.id.title);
        TextView content = (TextView) itemView.findViewById(R.id.content);
        // Titles of posts with a local ReadRecord are drawn grey, and all others are drawn black.
        if (isRead(data.objectId)) {
            title.setTextColor(parent.getContext().getResources().getColor(R.color.main_text_color_gray));
        } else {
            title.setTextColor(parent.getContext().getResources().getColor(R.color.main_text_color_black));
        }
        if (data.hasVote) {
            itemView.findViewById(R.id.imgleft).setVisibility(View.VISIBLE);
        } else {
            itemView.findViewById(R.id.imgleft).setVisibility(View.GONE);
        }

        TextView replyCount = (TextView) itemView.findViewById(R.id.reply);
        TextView date = (TextView) itemView.findViewById(R.id.date);

        username.setText(ForumUserCenter.getInstance().getUserNickName(data.user, parent.getContext().getString(R.string.app_name)));
        String userIconUrl = ForumUserCenter.getInstance().getUserIconUrl(data.user);
        ImageLoader.getInstance().displayImage(userIconUrl, userIcon, ImageOption.getRoundOptions());

        title.setText(data.title);
        String text = WriteDiaryPicHelper.pickContent(data.content).trim();
        // With no text content, the title may take two lines in place of the preview. Otherwise
        // the title is single-line and the preview is shown.
        if (TextUtils.isEmpty(text)) {
            content.setVisibility(View.GONE);
            title.setSingleLine(false);
            title.setMaxLines(2);
        } else {
            content.setVisibility(View.VISIBLE);
            content.setText(text);
            title.setSingleLine(true);
        }
        replyCount.setText(data.replyCount + "回复");
        date.setText(getFormatDate(data.lastUpdateTime));

        List<String> list = DataParser.pickPicList(data.content);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.img);
        // The grey placeholder is set before loading, and getDio does not reset the view, so a
        // recycled row does not show the previous post's picture. Only the first picture is
        // loaded.
        imageView.setImageDrawable(new ColorDrawable(0xffe0e0e0));
        if (list.size() == 0) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(list.get(0), imageView, getDio());
        }
        if (!isIconClick) {
            userIcon.setOnClickListener(null);
            username.setOnClickListener(null);
        } else {
            // The post's user is placed in the tag so onClick below can open that user's page.
            userIcon.setOnClickListener(this);
            userIcon.setTag(data.user);
            username.setOnClickListener(this);
            username.setTag(data.user);
        }
        return itemView;
    }

    public void isIconClick(boolean isIconClick) {
        this.isIconClick = isIconClick;
    }

    /**
     * 已经阅读
     */
    public static boolean isRead(String uuid) {
        try {
            long count = CommDao.queryWhere(ReadRecord.class).where().eq("uuid", uuid).countOf();
            if (count > 0) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds new options on each call: memory and disk caching, EXIF orientation applied,
     * ARGB_8888 bitmaps, and no reset of the view before loading.
     */
    public static DisplayImageOptions getDio() {
        return new DisplayImageOptions.Builder().resetViewBeforeLoading(false).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
    }

    /**
     * Uses the same thresholds as the post list adapter: "刚刚" under 10 minutes, then whole
     * minutes, hours or days up to a week, and yyyy/MM/dd after that. For example, 90 minutes
     * gives "1小时前".
     */
    public static String getFormatDate(long start) {
        long diff = System.currentTimeMillis() - start;
        if (diff < 60 * 60 * 1000) {
            long mins = diff / 60000;
            if (mins < 10) {
                return "刚刚";
            }
            return mins + "分钟前";
        } else if (diff < 24 * 60 * 60 * 1000) {
            long hours = diff / (60 * 60 * 1000);
            return hours + "小时前";
        } else if (diff < 7 * 24 * 3600 * 1000) {
            long days = diff / (24 * 3600 * 1000);
            return days + "天前";
        }
        return sdf.format(new Date(start));
    }

    @Override
    public void onClick(View v) {
        Object object = v.getTag();
        if (object instanceof ForumModel) {
            ForumModel model = (ForumModel) v.getTag();
            Activity activity = (Activity) v.getContext();
            Intent intent = new Intent(activity, PostListActivity.class);
            intent.putExtra("forum", model);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(v.getContext(), UserMainPageActivity.class);
            intent.putExtra("user", (AVUser) object);
            v.getContext().startActivity(intent);
        }
    }
}
