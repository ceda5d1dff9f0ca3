/*
 * Further forum backend calls. App notifications are fetched from the cloud and mirrored into a
 * local table through CommDao, which queryFromLocal reads back, so a caller without network sees
 * the last non-empty result. Also counts a forum's best-tagged posts and loads its top-tagged
 * posts. For those, the vote options of voting posts are loaded with blocking queries on
 * ThreadPool before the list is handed back on the UI thread.
 */
package com.quavatra.forum.network;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.forum.model.AppNotificationModel;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;
import com.quavatra.forum.model.VoteModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ForumServerExt {

    /**
     * Signed-in users get notifications addressed to their objectId or to "all", while anonymous
     * users get only "all". The package and abandoned filters are added to the combined query
     * after the or.
     */
    public static void queryAppNotification(final IAppNotificationListener listener) {
        AVQuery<AVObject> queryLocal = new AVQuery<>("AppNotification");
        // This condition is built even when no one is signed in, but its query is only used when a
        // current user exists.
        queryLocal.whereEqualTo("user", AVUser.getCurrentUser() != null ? AVUser.getCurrentUser().getObjectId() : null);
        AVQuery<AVObject> queryAll = new AVQuery<>("AppNotification");
        queryAll.whereEqualTo("user", "all");

        AVQuery<AVObject> mainQuery = queryAll;
        if (AVUser.getCurrentUser() != null) {
            mainQuery = AVQuery.or(Arrays.asList(queryLocal, queryAll));
        }
        mainQuery.orderByDescending("createdAt");
        mainQuery.whereEqualTo("packageName", BaseApplication.applicationContext.getPackageName());
        mainQuery.whereEqualTo("abandoned", false);
        mainQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // The local copy is refreshed before the listener runs, and the listener is called
                // whether or not e is set.
                saveToLocal(list);
                listener.onNotification(list);
            }
        });
    }

    /**
     * Rebuilds AVObjects from the strings that saveToLocal stored. An entry that fails to parse is
     * skipped, so the result can be shorter than the table. It returns an empty list, never null.
     */
    public static List<AVObject> queryFromLocal() {
        List<AVObject> objects = new ArrayList<>();
        List<AppNotificationModel> notify = CommDao.queryAll(AppNotificationModel.class);
        if (notify != null) {
            for (int i = 0; i < notify.size(); i++) {
                try {
                    AVObject object = AVObject.parseAVObject(notify.get(i).objectStr);
                    objects.add(object);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return objects;
    }

    /**
     * Replaces the whole table only when the new list is non-empty, so an empty result keeps the
     * previous notifications. Each row stores the object's toString() form, which queryFromLocal
     * parses back. A null list throws at list.size(), and the NullPointerException handler catches
     * it, leaving the table unchanged.
     */
    private static void saveToLocal(final List<AVObject> list) {
        try {
            // 将本地的清楚，保存更新的
            if (list.size() > 0) {
                CommDao.deleteBuilder(AppNotificationModel.class).delete();
                for (int i = 0; i < list.size(); i++) {
                    String objectStr = list.get(i).toString();
                    AppNotificationModel model = new AppNotificationModel();
                    model.objectId = list.get(i).getObjectId();
                    model.objectStr = objectStr;
                    CommDao.createOrUpdateModel(model);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取精华帖数量
     *
     * @param forumModel
     * @param callback
     */
    public static void getBestPostCount(ForumModel forumModel, CountCallback callback) {
        // Only live (delete 10) rows tagged best in the forum are counted; no report filter is applied.
        AVQuery<AVObject> query = new AVQuery<AVObject>(PostModel.class.getSimpleName());
        // Counts only rows tagged best with delete 10, and no report filter is applied.
        query.whereEqualTo("forum", AVObject.createWithoutData(ForumModel.class.getSimpleName(), forumModel.objectId));
        query.whereEqualTo("tag", "best");
        query.whereEqualTo("delete", 10);
        query.countInBackground(callback);
    }

    /**
     * 获取置顶帖
     *
     * @param forumModel
     * @param listener
     */
    public static void getTopPost(ForumModel forumModel, final ForumServer.IForumDataListener<PostModel> listener) {
        // Loads up to 10 top-tagged posts of the forum, latest reply first. For each voting post,
        // a blocking VoteModel query runs on the ThreadPool worker. The loop walks those results
        // from last to first, so options are stored in the reverse of the server's order. A failed
        // vote query keeps the post with its vote as parsed. Posts by forbidden users are dropped.
        AVQuery<AVObject> query = new AVQuery<AVObject>(PostModel.class.getSimpleName());
        query.orderByDescending("lastReplyTime");
        query.limit(10);
        query.include("user");
        query.include("forum");
        query.whereEqualTo("tag", "top");
        query.whereEqualTo("delete", 10);
        query.whereEqualTo("forum", AVObject.createWithoutData(ForumModel.class.getSimpleName(), forumModel.objectId));

        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(final List<AVObject> avObjects, final AVException e) {
                if (e == null) {
                    if (avObjects == null) {
                        listener.onData(null, e);
                        return;
                    }
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            final List<PostModel> postModels = new ArrayList<PostModel>();
                            for (int i = 0; i < avObjects.size(); i++) {
                                AVObject object = avObjects.get(i);
                                PostModel postModel = DataParser.parsePost(object);
                                if (postModel.hasVote) {
                                    AVQuery<AVObject> voteQuery = new AVQuery<>(VoteModel.class.getSimpleName());
                                    voteQuery.whereEqualTo("post", avObjects.get(i));
                                    try {
                                        List<AVObject> list = voteQuery.find();
                                        ArrayList<VoteModel> models = new ArrayList<VoteModel>();
                                        for (int k = list.size() - 1; k >= 0; k--) {
                                            VoteModel model = DataParser.parseVote(list.get(k));
                                            models.add(model);
                                        }
                                        postModel.vote = models;
                                    } catch (AVException ee) {
                                        ee.printStackTrace();
                                    }
                                }
                                if (postModel.user != null) {
                                    if (!postModel.user.getBoolean("forbidden")) {
                                        postModels.add(postModel);
                                    }
                                } else {
                                    postModels.add(postModel);
                                }
                            }
                            BaseApplication.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onData(postModels, e);
                                }
                            });
                        }
                    });
                } else {
                    listener.onData(null, e);
                }
            }
        });
    }

    public interface IAppNotificationListener {
        void onNotification(List<AVObject> list);
    }
}
