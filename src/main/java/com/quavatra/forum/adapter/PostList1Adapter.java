/*
 * A RecyclerView adapter over one list of plain objects that holds posts and native express ad
 * views side by side. getLayoutIndex picks the row layout from each item's runtime type, and
 * onBindData fills the matching row. Post rows show the author, a VIP badge fetched in the
 * background, a praise toggle, a relative date and up to three thumbnails. A praise tap writes a
 * local PraiseRecord, changes the server-side like counter and posts an EventBus event. Ad rows
 * move the ad view into their container and render it.
 */
package com.quavatra.forum.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavatra.Tool.ForumUserCenter;
import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.base.db.BaseOrmModel;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.eventbus.MessageEvent;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.forum.R;
import com.quavatra.forum.activity.PostListActivity;
import com.quavatra.forum.activity.user.UserMainPageActivity;
import com.quavatra.forum.db.PraiseRecord;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;
import com.quavatra.forum.network.DataParser;
import com.quavatra.forum.tool.TextTool;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.yuyh.easyadapter.recyclerview.EasyRVAdapter;
import com.yuyh.easyadapter.recyclerview.EasyRVHolder;
import com.yuyh.easyadapter.recyclerview.OnRvItemClickListener;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class PostList1Adapter extends EasyRVAdapter<Object> {

    private Context mContext;
    private List<Object> dataList;
    private OnRvItemClickListener itemClickListener;
    private View.OnClickListener clickListener;
    private LinearLayout.LayoutParams imgPa;

    /**
     * Per-instance formatter, used by getFormatDate only for posts at least seven days old.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Read on every bind, so a change through isIconClick applies only to rows bound afterwards.
     */
    private boolean isIconClick = true;

    /**
     * These values follow the order of the layout ids handed to the super constructor: 0 is the
     * post layout and 1 is the ad layout.
     */
    private final int TYPE_DATA = 0;    //数据的itemType
    private final int TYPE_AD = 1;      //广告的itemType
    //用来保存广告和位置的映射关系
    private Map<NativeExpressADView, Integer> mAdViewPositionMap = new HashMap<NativeExpressADView, Integer>();

    public PostList1Adapter(Context context, List<Object> list, OnRvItemClickListener itemClickListener, View.OnClickListener clickListener) {
        super(context, list, R.layout.adapter_post_item1, R.layout.view_express_ad_item);
        this.mContext = context;
        this.dataList = list;
        this.itemClickListener = itemClickListener;
        this.clickListener = clickListener;

        // Three thumbnails share the screen width minus 50dp. For example, with a screenWidth of
        // 1080 and dip2px(50) returning 150, each image is 310 wide and (int)(310 * 0.618) = 191
        // high.
        int width = CommonData.screenWidth - DisplayUtil.dip2px(50.0F);
        // This single LayoutParams instance is assigned to all three image views of every post
        // row.
        imgPa = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imgPa.width = width / 3;
        imgPa.height = (int) (imgPa.width * 0.618);
    }

    /**
     * 通过数据类型判断ItemType
     */
    @Override
    public int getLayoutIndex(int position, Object item) {
        if (item instanceof PostModel) {
            return TYPE_DATA;
        }else if (item instanceof NativeExpressADView) {
            return TYPE_AD;
        }
        return TYPE_DATA;
    }

    @Override
    public EasyRVHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return super.onCreateViewHolder(viewGroup, viewType);
    }

    /**
     * Empties the list kept since construction without any change notification, so the caller must
     * tell the RecyclerView separately.
     */
    @Override
    public void clearNotNotify() {
        dataList.clear();
    }

    @Override
    public boolean addAllNotNotify(List<Object> list) {
        // A null list returns false and changes nothing. Otherwise the result of addAll is
        // returned, which is false for an empty list.
        return list != null && dataList.addAll(list);
    }

    /**
     * 绑定数据
     */
    @Override
    protected void onBindData(EasyRVHolder viewHolder, int position, Object item) {
        // The branch is chosen by view type, so the cast below matches the layout that was
        // inflated for this row.
        int type = getItemViewType(position);
        if (type == TYPE_DATA) {
            PostModel data = (PostModel) item;
            // A new selector is built from white and light grey on every bind.
            viewHolder.setBackgroundDrawable(R.id.layoutPost, SelectorHelp.newSeletor(new ColorDrawable(Color.WHITE), new ColorDrawable(0xffe0e0e0)));
            if (data.hasVote) {
                viewHolder.setVisible(R.id.imgleft, View.VISIBLE);
            } else {
                viewHolder.setVisible(R.id.imgleft, View.GONE);
            }
            // The app name is passed as the fallback nickname, and the result then goes through
            // splitPhone.
            String nickName = TextTool.splitPhone(ForumUserCenter.getInstance().getUserNickName(data.user, mContext.getString(R.string.app_name)));
            viewHolder.setText(R.id.username, nickName);
            // The colour is reset on every bind because a recycled holder may still carry the VIP
            // colour set for an earlier user.
            viewHolder.setTextColorRes(R.id.username, R.color.main_text_color_dark);

            if (data.user != null) {
                // The badges are hidden before the background query starts, so a recycled row does
                // not keep showing them unless the query confirms an active VIP.
                viewHolder.setVisible(R.id.imgVip, View.GONE);
                viewHolder.setVisible(R.id.imgVipIcon, View.GONE);

                queryUserVip(data.user, new FindCallback<AVObject>() {
                    @Override
                    public void done(List<AVObject> list, AVException e) {
                        // Only the first matching UserConfig record is checked. An error, a null
                        // list or an empty result leaves the badges hidden.
                        if (e == null && null != list && list.size() > 0) {
                            String vipString = list.get(0).getString("vip");
                            if (!TextUtils.isEmpty(vipString)) {
                                try {
                                    // The "vip" field is parsed as JSON, and the badge shows only
                                    // while "expire" is later than the current time in
                                    // milliseconds. A parse failure is printed and the badges stay
                                    // hidden.
                                    JSONObject jsonObject = new JSONObject(vipString);
                                    long expire = jsonObject.getLong("expire");
                                    if (expire > System.currentTimeMillis()) {
                                        viewHolder.setTextColorRes(R.id.username, R.color.title_bg_color);
                                        viewHolder.setVisible(R.id.imgVip, View.VISIBLE);
                                        viewHolder.setVisible(R.id.imgVipIcon, View.VISIBLE);
                                    }
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }

            String userIcon = ForumUserCenter.getInstance().getUserIconUrl(data.user);
            viewHolder.setCircleImageUrl(R.id.user_icon, userIcon, ForumUserCenter.getInstance().getDefaultIcon());
            // Both the text preview and the picture list further down are derived from the same
            // content field.
            String content = WriteDiaryPicHelper.pickContent(data.content).trim();
            if (TextUtils.isEmpty(content)) {
                viewHolder.setVisible(R.id.content, View.GONE);
                ((TextView) viewHolder.getView(R.id.content)).setSingleLine(true);
            } else {
                viewHolder.setText(R.id.content, content);
                viewHolder.setVisible(R.id.content, View.VISIBLE);
                ((TextView) viewHolder.getView(R.id.content)).setSingleLine(false);
                ((TextView) viewHolder.getView(R.id.content)).setMaxLines(2);
            }
            // The praise area appears only when the remote value "show_praise" equals "0".
            // Otherwise it is hidden and its listener is removed, so a recycled row keeps no stale
            // handler.
            if ("0".equals(RhythmUtil.getValue("show_praise"))) {
                viewHolder.setVisible(R.id.layoutPraise, View.VISIBLE);
                // The liked state comes only from the local PraiseRecord table, not from the
                // server.
                if (isPraise(data.objectId)) {
                    viewHolder.setImageDrawableRes(R.id.imgPraise, R.drawable.icon_praise_click);
                    viewHolder.setTextColor(R.id.praise, mContext.getResources().getColor(R.color.title_bg_color));
                } else {
                    viewHolder.setImageDrawableRes(R.id.imgPraise, R.drawable.icon_praise_unclick);
                    viewHolder.setTextColor(R.id.praise, mContext.getResources().getColor(R.color.main_text_color_gray));
                }
                // Negative counts are clamped, so a like value of -2 is shown as "0".
                viewHolder.setText(R.id.praise, "" + Math.max(data.like, 0));
                viewHolder.setOnClickListener(R.id.layoutPraise, new NoDoubleViewClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // The tap toggles the praise. Unliking deletes every local record with
                        // this id, decrements "like" by one and posts event 1101. Liking stores a
                        // record, increments by one and posts event 1100. The row itself is not
                        // redrawn here.
                        if (isPraise(data.objectId)) {
                            try {
                                // If the local delete throws, the catch below skips the remote
                                // decrement and the event as well.
                                DeleteBuilder<BaseOrmModel, Integer> db = CommDao.deleteBuilder(PraiseRecord.class);
                                db.where().eq("uuid", data.objectId);
                                db.delete();

                                // The object is referenced by id without being fetched. The
                                // increment is sent as a counter change rather than as an absolute
                                // value.
                                AVObject object = AVObject.createWithoutData(PostModel.class.getSimpleName(), data.objectId);
                                object.increment("like", -1);
                                object.setFetchWhenSave(true);
                                object.saveInBackground();

                                MessageEvent event = new MessageEvent(1101);
                                event.message = data.objectId;
                                EventBus.getDefault().post(event);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        } else {
                            PraiseRecord record = new PraiseRecord();
                            record.uuid = data.objectId;
                            CommDao.createOrUpdateModel(record);

                            AVObject object = AVObject.createWithoutData(PostModel.class.getSimpleName(), data.objectId);
                            object.increment("like", 1);
                            object.setFetchWhenSave(true);
                            object.saveInBackground();

                            MessageEvent event = new MessageEvent(1100);
                            event.message = data.objectId;
                            EventBus.getDefault().post(event);
                        }
                    }
                });
            } else {
                viewHolder.setVisible(R.id.layoutPraise, View.GONE);
                viewHolder.setOnClickListener(R.id.layoutPraise, null);
            }
            viewHolder.setText(R.id.reply, data.replyCount + " 回复");
            viewHolder.setText(R.id.date, getFormatDate(data.lastUpdateTime));

            // At most three pictures are shown. A post with five pictures displays only the first
            // three.
            List<String> list = DataParser.pickPicList(data.content);
            // Only img1 is cleared, so the picture of a recycled row does not flash before its new
            // image loads.
            viewHolder.setImageDrawable(R.id.img1, new ColorDrawable(Color.WHITE));
            viewHolder.getView(R.id.img1).setLayoutParams(imgPa);
            viewHolder.getView(R.id.img2).setLayoutParams(imgPa);
            viewHolder.getView(R.id.img3).setLayoutParams(imgPa);
            // With no pictures, all three slots are GONE and the strip takes no height. With one
            // or two pictures, the unused slots are INVISIBLE, so the shown thumbnails keep their
            // third-width positions.
            if (list.size() == 0) {
                viewHolder.setVisible(R.id.img1, View.GONE);
                viewHolder.setVisible(R.id.img2, View.GONE);
                viewHolder.setVisible(R.id.img3, View.GONE);
            } else if (list.size() == 1) {
                viewHolder.setVisible(R.id.img1, View.VISIBLE);
                viewHolder.setImageUrl(R.id.img1, list.get(0));
                viewHolder.setVisible(R.id.img2, View.INVISIBLE);
                viewHolder.setVisible(R.id.img3, View.INVISIBLE);
            } else if (list.size() == 2) {
                viewHolder.setVisible(R.id.img1, View.VISIBLE);
                viewHolder.setImageUrl(R.id.img1, list.get(0));
                viewHolder.setVisible(R.id.img2, View.VISIBLE);
                viewHolder.setImageUrl(R.id.img2, list.get(1));
                viewHolder.setVisible(R.id.img3, View.INVISIBLE);
            } else {
                viewHolder.setVisible(R.id.img1, View.VISIBLE);
                viewHolder.setImageUrl(R.id.img1, list.get(0));
                viewHolder.setVisible(R.id.img2, View.VISIBLE);
                viewHolder.setImageUrl(R.id.img2, list.get(1));
                viewHolder.setVisible(R.id.img3, View.VISIBLE);
                viewHolder.setImageUrl(R.id.img3, list.get(2));
            }
            if (!isIconClick) {
                viewHolder.setOnClickListener(R.id.user_icon, null);
                viewHolder.setOnClickListener(R.id.username, null);
            } else {
                // The AVUser is stored as the view's tag so a listener such as onClick below can
                // read it back from the clicked view.
                viewHolder.setOnClickListener(R.id.user_icon, clickListener);
                viewHolder.setTag(R.id.user_icon, data.user);
                viewHolder.setOnClickListener(R.id.username, clickListener);
                viewHolder.setTag(R.id.username, data.user);
            }
            viewHolder.setOnItemViewClickListener(new NoDoubleViewClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    // The position captured at bind time is passed to the listener together with
                    // the row view and the post.
                    itemClickListener.onItemClick(viewHolder.getItemView(), position, data);
                }
            });
        } else if (TYPE_AD == type){
            NativeExpressADView adView = (NativeExpressADView)item;
            mAdViewPositionMap.put(adView, position);
            FrameLayout adContainer = (FrameLayout) viewHolder.getView(R.id.express_ad_container);
            // 已经添加过同一个广告则不再重复添加
            if (adContainer.getChildCount() > 0 && adContainer.getChildAt(0) == adView) {
                return;
            }
            if (adContainer.getChildCount() > 0) {
                adContainer.removeAllViews();
            }
            // A View can have only one parent, so an ad still attached to another container has to
            // be detached before addView, or Android throws.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }

            adContainer.addView(adView);
            // 渲染广告
            adView.render();
        }
    }

    public void isIconClick(boolean isIconClick) {
        this.isIconClick = isIconClick;
    }

    /**
     * 已经点赞
     */
    private boolean isPraise(String uuid) {
        try {
            long count = CommDao.queryWhere(PraiseRecord.class).where().eq("uuid", uuid).countOf();
            if (count > 0) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void clearList() {
        this.mList.clear();
    }

    public void addAdToPosition(int position, NativeExpressADView adView) {
        // The position must fall in [0, size), so an ad cannot be appended at the end. With 10
        // items, positions 0 to 9 are accepted and 10 is ignored. A null ad is ignored, and no
        // notification is sent.
        if (position >= 0 && position < dataList.size() && adView != null) {
            dataList.add(position, adView);
        }
    }

    /**
     * Under 10 minutes returns "刚刚" (this includes timestamps in the future, whose difference is
     * negative). Under an hour gives whole minutes, for example 25 minutes gives "25分钟前". Under a
     * day gives whole hours, so 3h40m gives "3小时前". Under a week gives whole days. Anything older
     * uses yyyy/MM/dd.
     */
    private String getFormatDate(long start) {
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

    private void queryUserVip(AVUser user, FindCallback<AVObject> callback) {
        // Finds UserConfig records whose "user" pointer equals this user. Results arrive
        // asynchronously through the callback.
        AVQuery<AVObject> query = new AVQuery<>("UserConfig");
        query.whereEqualTo("user", user);
        query.findInBackground(callback);
    }

    /**
     * This is not an override, because the class does not implement View.OnClickListener, so it
     * runs only when called directly. A ForumModel tag opens the forum's post list and requires
     * the view's context to be an Activity. Any other tag is cast to AVUser and opens that user's
     * page.
     */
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
            intent.putExtra("user", (AVUser)object);
            v.getContext().startActivity(intent);
        }
    }
}
