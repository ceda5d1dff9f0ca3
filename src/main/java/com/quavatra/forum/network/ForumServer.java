/*
 * Static gateway between the forum screens and the cloud backend. Writes turn ForumModel,
 * PostModel, CommentModel, VoteModel and SearchKeyWordModel fields into AVObjects, and reads build
 * AVQuery filters whose rows DataParser turns back into models. Writes that carry pictures run on
 * ThreadPool first, because AnswerServer.uploadAnswerPics is called synchronously there. List
 * reads report through IForumDataListener: some parse on ThreadPool and return via
 * BaseApplication.runOnUiThread, while others call the listener straight from the SDK callback.
 * getAdPost fills the static adModel, and getRecommendPost and getTopTenPost put it first in their
 * lists, so whether it has completed decides whether those lists lead with it.
 */
package com.quavatra.forum.network;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.answer.network.AnswerServer;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.ToastTool;
import com.quavatra.forum.ForumMainView;
import com.quavatra.forum.model.CommentModel;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;
import com.quavatra.forum.model.SearchKeyWordModel;
import com.quavatra.forum.model.VoteModel;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"unchecked", "rawtypes"})
public class ForumServer {
    // This is a column name, not a value. Saved forums, posts and comments are stamped under this
    // key with CommonData.PACKAGENAME, and the read queries filter on it to scope rows to one app.
    public static final String PACKAGE_NAME = "package_name";

    // getAdPost's async callback writes this field and the list builders read it. It stays null
    // until that query returns a row, and it is set back to null on an empty result or an error.
    private static PostModel adModel;
    // Row limit for getTopTenPost's query, so that method returns up to 20 posts plus the ad post.
    private static final int top_size = 20;

    // Builds one ForumModel row per argument and saves them all in a single batch call, so
    // callback fires once for the whole set. A null varargs array returns without ever calling
    // callback. Each row starts published, with weight 0 and the current user as creator.
    public static void newForum(SaveCallback callback, ForumModel... forumModels) {
        if (forumModels == null) {
            return;
        }
        ArrayList<AVObject> objects = new ArrayList<>();
        for (int i = 0; i < forumModels.length; i++) {
            ForumModel forumModel = forumModels[i];
            AVObject obj = new AVObject(ForumModel.class.getSimpleName());
            obj.put("nameCn", forumModel.nameCn);
            obj.put("nameEng", forumModel.nameEng);
            obj.put("iconUrl", forumModel.iconUrl);
            obj.put("discription", forumModel.discription);
            obj.put("minAge", forumModel.minAge);
            obj.put("maxAge", forumModel.maxAge);
            obj.put("publish", true);
            obj.put("creator", AVUser.getCurrentUser());
            obj.put("weight", 0);
            obj.put(PACKAGE_NAME, CommonData.PACKAGENAME);
            objects.add(obj);
        }
        AVObject.saveAllInBackground(objects, callback);
    }

    /**
     * 获取论坛列表
     *
     * @param age
     * @return
     */
    public static List<ForumModel> getPublishedForum(int age) {
        // Rows are scoped to this app's package. For com.quavatra.anquanqi the minAge filter is
        // skipped, so every age band is returned.
        String package_name = BaseApplication.applicationContext.getPackageName();
        AVQuery<AVObject> query = new AVQuery<AVObject>(ForumModel.class.getSimpleName());
        query.whereEqualTo("publish", true);
        if (!"com.quavatra.anquanqi".equals(package_name)) {
            query.whereEqualTo("minAge", age);
        }
        query.whereEqualTo(PACKAGE_NAME, package_name);
        query.orderByDescending("weight");
        try {
            // query.find() blocks, so this method cannot run on the UI thread. On an AVException
            // it returns null rather than an empty list, so callers have to handle both cases.
            List<AVObject> list = query.find();
            List<ForumModel> models = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                ForumModel model = DataParser.parseForum(list.get(i));
                models.add(model);
            }
            return models;
        } catch (AVException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 发帖
     *
     * @param postModel
     * @param callback
     */
    public static void sendPost(final PostModel postModel, final SaveCallback callback) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final AVObject object = new AVObject(PostModel.class.getSimpleName());
                object.put("title", postModel.title);
                // The upload step rewrites the content before it is stored, so the saved text is
                // the uploader's result. The caller's postModel.content is reassigned as well.
                postModel.content = AnswerServer.uploadAnswerPics(postModel.content);
                object.put("content", postModel.content);
                object.put("anonymous", postModel.anonymous);
                object.put("canReply", postModel.canReply);
                object.put("replyCount", postModel.replyCount);
                object.put("hasVote", postModel.hasVote);
                object.put("user", postModel.user);
                object.put("delete", postModel.delete);
                object.put("reportCount", postModel.reportCount);
                object.put("lastUpdateTime", postModel.lastUpdateTime);
                object.put("lastReplyTime", postModel.lastReplyTime);
                object.put("tag", postModel.tag);
                object.put("status", postModel.status);
                object.put("version", postModel.version);
                object.put(ForumServer.PACKAGE_NAME, CommonData.PACKAGENAME);
                // The forum is stored as a pointer built from its objectId alone. A post without a
                // forum is saved without that column.
                if (postModel.forum != null) object.put("forum", AVObject.createWithoutData(ForumModel.class.getSimpleName(), postModel.forum.objectId));

                // Vote options are saved only after the post exists, because each VoteModel row
                // points at the saved post object. For a voting post, callback fires once from the
                // batch vote save and not from the post save. When hasVote is true, postModel.vote
                // must be non-null.
                object.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            // Writes the server-assigned id back, so the caller's postModel is
                            // usable once callback runs.
                            postModel.objectId = object.getObjectId();
                            if (postModel.hasVote) {
                                List<AVObject> objects = new ArrayList<>();
                                for (int i = 0; i < postModel.vote.size(); i++) {
                                    AVObject vote = new AVObject(VoteModel.class.getSimpleName());
                                    vote.put("post", object);
                                    vote.put("content", postModel.vote.get(i).content);
                                    vote.put("value", postModel.vote.get(i).value);
                                    objects.add(vote);
                                }
                                AVObject.saveAllInBackground(objects, callback);
                            } else {
                                callback.done(e);
                            }
                        } else {
                            callback.done(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * 保存用户搜索历史键
     *
     * @param search
     */
    public static void saveSearchHistory(final SearchKeyWordModel search) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final AVObject object = new AVObject(SearchKeyWordModel.class.getSimpleName());
                object.put("keyWord", search.keyWord);
                object.put("packageName", search.packageName);
                object.put("version", search.version);
                // The current user is written into the caller's search model as a side effect
                // before the row is saved.
                search.user = AVUser.getCurrentUser();
                object.put("user", search.user);

                // The save result is ignored, so a failed save of a search keyword goes
                // unreported.
                object.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {

                    }
                });
            }
        });
    }


    // Result callback for the list reads. On error, the comment readers pass an empty list
    // together with the exception, while the post readers pass null.
    public interface IForumDataListener<T> {
        void onData(List<T> listData, AVException e);
    }

    // Pages the top-level comments of a post. sort_time_desc 0 reads oldest first and, given
    // initTime, continues after it. Mode 1 reads newest first and continues before initTime. Any
    // other value orders by replyCount and applies skip only when initTime is non-null, so the
    // first page of that mode ignores skip. Example: limit 20, mode 1, with initTime set to the
    // last row's createdAt, gives the next 20 older comments.
    public static void getCommentListByPage(int limit, int skip, int sort_time_desc, Date initTime, PostModel postModel, IForumDataListener<CommentModel> listener) {
        AVQuery<AVObject> query = new AVQuery<AVObject>(CommentModel.class.getSimpleName());
        if (sort_time_desc == 0) {
            query.orderByAscending("createdAt");
            if (initTime != null) {
                query.whereGreaterThan("createdAt", initTime);
            }
        } else if (sort_time_desc == 1) {
            query.orderByDescending("createdAt");
            if (initTime != null) {
                query.whereLessThan("createdAt", initTime);
            }
        } else {
            query.orderByDescending("replyCount");
            if (initTime != null) {
                query.skip(skip);
            }
        }
        query.limit(limit);
        query.include("user");
        query.include("post");
        query.include("receiver");
        // Comments are filtered on delete 0, which is the value sendComment writes.
        query.whereEqualTo("delete", 0);
        // A comment's parent is named by replyModel (the class name) plus replyId, so this selects
        // direct replies to the post and leaves out replies to comments.
        query.whereEqualTo("replyModel", PostModel.class.getSimpleName());
        query.whereEqualTo("replyId", postModel.objectId);

        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                // The list is created before the error check, so the listener always receives a
                // non-null list, which is empty on failure.
                List<CommentModel> commentModels = new ArrayList<CommentModel>();
                if (e == null) {
                    for (int i = 0; i < avObjects.size(); i++) {
                        AVObject object = avObjects.get(i);
                        CommentModel commentModel = DataParser.parseComment(object);
                        commentModels.add(commentModel);
                    }
                }
                listener.onData(commentModels, e);
            }
        });
    }

    // Loads the replies to one comment, oldest first by lastUpdateTime. A positive initTime
    // continues after that time, while 0 or less starts from the beginning. Unlike the post
    // variant, this one has no skip and no choice of ordering.
    public static void getCommentListByPage(int limit, long initTime, CommentModel comment, IForumDataListener<CommentModel> listener) {
        AVQuery<AVObject> query = new AVQuery<AVObject>(CommentModel.class.getSimpleName());
        query.orderByAscending("lastUpdateTime");
        query.limit(limit);
        query.include("user");
        query.include("receiver");
        query.include("post");
        query.whereEqualTo("delete", 0);
        query.whereEqualTo("replyModel", CommentModel.class.getSimpleName());
        query.whereEqualTo("replyId", comment.objectId);
        if (initTime > 0) {
            query.whereGreaterThan("lastUpdateTime", initTime);
        }

        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                List<CommentModel> commentModels = new ArrayList<CommentModel>();
                if (e == null) {
                    for (int i = 0; i < avObjects.size(); i++) {
                        AVObject object = avObjects.get(i);
                        CommentModel commentModel = DataParser.parseComment(object);
                        commentModels.add(commentModel);
                    }
                }
                listener.onData(commentModels, e);
            }
        });
    }

    /**
     * 获取回复当前用户的评论列表
     * @param limit
     * @param initTime
     * @param user
     * @param listener
     */
    public static void getCommentToUserListByPage(int limit, long initTime, AVUser user, IForumDataListener<CommentModel> listener) {
        AVQuery<AVObject> query = new AVQuery<AVObject>(CommentModel.class.getSimpleName());
        query.orderByDescending("lastUpdateTime");
        query.limit(limit);
        query.include("user");
        query.include("post");
        query.include("post.user");
        query.include("post.forum");
        query.whereEqualTo("delete", 0);
        query.whereEqualTo("receiver", user);
        if (initTime > 0) {
            query.whereLessThan("lastUpdateTime", initTime);
        }

        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                List<CommentModel> commentModels = new ArrayList<CommentModel>();
                if (e == null) {
                    for (int i = 0; i < avObjects.size(); i++) {
                        AVObject object = avObjects.get(i);
                        CommentModel commentModel = DataParser.parseComment(object);
                        commentModels.add(commentModel);
                    }
                }
                listener.onData(commentModels, e);
            }
        });
    }

    // Counts undeleted comments sent to user that are newer than initTime, leaving out those the
    // user wrote. Example: an initTime equal to the last time the inbox was opened counts what
    // arrived since then. A null user returns without calling callback.
    public static void getUnReadComment(long initTime, AVUser user, CountCallback callback) {
        if (user == null) {
            return;
        }
        AVQuery<AVObject> query = new AVQuery<AVObject>(CommentModel.class.getSimpleName());
        query.orderByDescending("lastUpdateTime");
        query.whereEqualTo("delete", 0);
        query.whereEqualTo("receiver", user);
        query.whereNotEqualTo("user", user);
        query.whereGreaterThan("lastUpdateTime", initTime);

        query.countInBackground(callback);
    }

    // Uploads the pictures in content and saves the comment with its counters at zero, then bumps
    // the parent's replyCount. The parent is whatever replyModel and replyId name, so a reply to a
    // comment bumps that comment while post still points at the top-level post.
    public static void sendComment(final CommentModel commentModel, final SaveCallback callback) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                commentModel.content = AnswerServer.uploadAnswerPics(commentModel.content);
                final AVObject object = new AVObject("CommentModel");
                object.put("anonymous", commentModel.anonymous);
                object.put("content", commentModel.content);
                object.put("user", commentModel.user);
                object.put("receiver", commentModel.receiver);
                object.put("lastUpdateTime", commentModel.lastUpdateTime);
                object.put("post", AVObject.createWithoutData(PostModel.class.getSimpleName(), commentModel.postModel.objectId));
                object.put("replyModel", commentModel.replyModel);
                object.put("replyId", commentModel.replyId);
                object.put("replyCount", 0);
                object.put("delete", 0);
                object.put("like", 0);
                object.put("viewCount", 0);
                object.put("status", commentModel.status);
                object.put("version", CommonData.LOCAL_VERSION);
                object.put(ForumServer.PACKAGE_NAME, CommonData.PACKAGENAME);

                object.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            commentModel.objectId = object.getObjectId();
                            // The parent update is a separate save whose outcome is not reported,
                            // and callback fires once the comment itself has saved. increment is
                            // sent as a counter operation, so replies arriving at the same time
                            // each add one.
                            AVObject reply = AVObject.createWithoutData(commentModel.replyModel, commentModel.replyId);
                            reply.increment("replyCount");
                            // A post records activity in lastReplyTime, which getPostListByPage
                            // sorts on. A comment records it in lastUpdateTime, which the
                            // comment-reply queries sort on.
                            if (commentModel.replyModel.equals(PostModel.class.getSimpleName())) {
                                reply.put("lastReplyTime", System.currentTimeMillis());
                            } else {
                                reply.put("lastUpdateTime", System.currentTimeMillis());
                            }
                            reply.setFetchWhenSave(true);
                            reply.saveInBackground();
                        }
                        callback.done(e);
                    }
                });
            }
        });
    }

    // Pages a forum's posts tagged normal by latest reply, newest first, and a positive time
    // continues with posts replied to before it. Only rows with delete 10 and reportCount at most
    // CommonData.DEFAULT_REPORT_COUNT qualify.
    public static void getPostListByPage(int limit, long time, ForumModel forum, final IForumDataListener<PostModel> listener) {
        AVQuery<AVObject> query = new AVQuery<AVObject>(PostModel.class.getSimpleName());
        query.orderByDescending("lastReplyTime");
        query.limit(limit);
        query.include("user");
        query.include("forum");
        query.whereEqualTo("tag", "normal");
        query.whereLessThanOrEqualTo("reportCount", CommonData.DEFAULT_REPORT_COUNT);
        query.whereEqualTo("delete", 10);
        query.whereEqualTo("forum", AVObject.createWithoutData(ForumModel.class.getSimpleName(), forum.objectId));
        if (time > 0) {
            query.whereLessThan("lastReplyTime", time);
        }

        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(final List<AVObject> avObjects, final AVException e) {
                if (e == null) {
                    if (avObjects == null) {
                        listener.onData(null, e);
                        return;
                    }
                    // Parsing runs on ThreadPool and the listener is called through runOnUiThread.
                    // Posts whose included user has forbidden set are dropped after the server's
                    // limit is applied, so a page can hold fewer than limit rows even when more
                    // exist.
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            final List<PostModel> postModels = new ArrayList<PostModel>();
                            for (int i = 0; i < avObjects.size(); i++) {
                                AVObject object = avObjects.get(i);
                                PostModel postModel = DataParser.parsePost(object);
                                if (postModel.user != null) {
                                    if (!postModel.user.getBoolean("forbidden")) {
                                        postModels.add(postModel);
                                    }
                                } else {
                                    // Posts with no user pointer are kept.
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


    // Uses fixed pages of 20: page 0 skips none and page 2 skips 40. sort_result 2 orders by
    // lastUpdateTime, and any other value orders by replyCount. A set adModel is put ahead of
    // every page, not only the first, so a page can hold 21 entries. The package filter is always
    // applied and forbidden users are not removed.
    public static void getRecommendPost(int page, int sort_result, final IForumDataListener listener, String package_name) {
        AVQuery<AVObject> query = new AVQuery<AVObject>(PostModel.class.getSimpleName());
        if (sort_result == 2) {
            query.orderByDescending("lastUpdateTime");
        } else {
            query.orderByDescending("replyCount");
        }
        query.limit(20);
        query.skip(page * 20);
        query.include("user");
        query.whereEqualTo("tag", "normal");
        query.whereEqualTo("delete", 10);
        query.whereEqualTo(ForumServer.PACKAGE_NAME, package_name);

        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if (e == null) {
                    if (avObjects == null) {
                        // The listener is called with no list and no exception here.
                        listener.onData(null, null);
                        return;
                    }
                    List<PostModel> postModels = new ArrayList<PostModel>();
                    if (adModel != null) {
                        postModels.add(adModel);
                    }
                    for (int i = 0; i < avObjects.size(); i++) {
                        AVObject object = avObjects.get(i);
                        PostModel postModel = DataParser.parsePost(object);
                        postModels.add(postModel);
                    }
                    listener.onData(postModels, null);
                } else {
                    listener.onData(null, e);
                }
            }
        });
    }

    // Loads at most one post into adModel and reports nothing else. An empty package_name drops
    // the package filter. Unless the package is com.quavatra.anquanqi, the post's forum must match
    // ForumMainView.getForumAge(). No order is set, so the server decides which post comes back.
    public static void getAdPost(String package_name) {
        AVQuery<AVObject> query = new AVQuery<AVObject>(PostModel.class.getSimpleName());
        query.limit(1);
        query.include("user");
        query.include("forum");
        query.whereEqualTo("delete", 10);
        if (!TextUtils.isEmpty(package_name)) {
            query.whereEqualTo(PACKAGE_NAME, package_name);
        }

        AVQuery<AVObject> fquery = new AVQuery<AVObject>(ForumModel.class.getSimpleName());
        if (!"com.quavatra.anquanqi".equals(package_name)) {
            fquery.whereEqualTo("minAge", ForumMainView.getForumAge());
        }
        // Keeps only the posts whose forum pointer matches fquery. With the package special case,
        // fquery has no constraint and so accepts any forum row.
        query.whereMatchesQuery("forum", fquery);

        // The result arrives asynchronously, so lists built before this callback runs do not
        // include the ad post.
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(final List<AVObject> avObjects, final AVException e) {
                if (e == null) {
                    if (avObjects == null || avObjects.size() == 0) {
                        adModel = null;
                        return;
                    }
                    AVObject object = avObjects.get(0);
                    adModel = DataParser.parsePost(object);
                } else {
                    adModel = null;
                }
            }
        });
    }

    // Uses the same forum-age and package scoping as getAdPost, but returns up to top_size normal
    // posts ordered by replyCount, with adModel first when it is set. Unlike getPostListByPage, no
    // report-count filter applies and posts by forbidden users are kept.
    public static void getTopTenPost(final IForumDataListener<PostModel> listener, String package_name) {
        AVQuery<AVObject> query = new AVQuery<AVObject>(PostModel.class.getSimpleName());
        query.orderByDescending("replyCount");
        query.limit(top_size);
        query.include("user");
        query.include("forum");
        query.whereEqualTo("tag", "normal");
        query.whereEqualTo("delete", 10);
        if (!TextUtils.isEmpty(package_name)) {
            query.whereEqualTo(PACKAGE_NAME, package_name);
        }
        AVQuery<AVObject> fquery = new AVQuery<AVObject>(ForumModel.class.getSimpleName());
        if (!"com.quavatra.anquanqi".equals(package_name)) {
            fquery.whereEqualTo("minAge", ForumMainView.getForumAge());
        }
        query.whereMatchesQuery("forum", fquery);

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
                            if (adModel != null) {
                                postModels.add(adModel);
                            }
                            for (int i = 0; i < avObjects.size(); i++) {
                                AVObject object = avObjects.get(i);
                                PostModel postModel = DataParser.parsePost(object);
                                postModels.add(postModel);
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

    /**
     * 获取日历显示的帖子
     * @param listener
     */
    public static void getCalendarShowPost(final IForumDataListener<PostModel> listener) {
        AVQuery<AVObject> query = new AVQuery<AVObject>(PostModel.class.getSimpleName());
        query.include("user");
        query.include("forum");
        query.getInBackground("5a659dd8d50eee004448958b", new GetCallback<AVObject>() {
            @Override
            public void done(final AVObject object, final AVException e) {
                if (e == null) {
                    // A null object with no exception is passed on as null.
                    if (object == null) {
                        listener.onData(null, e);
                        return;
                    }
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            final List<PostModel> postModels = new ArrayList<PostModel>();
                            PostModel postModel = DataParser.parsePost(object);
                            postModels.add(postModel);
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

    // Increments the option's value by objectId alone, without reading the row first, so
    // simultaneous votes each count. setFetchWhenSave makes the save return the updated fields.
    public static void vote(VoteModel vote, SaveCallback callback) {
        AVObject object = AVObject.createWithoutData(VoteModel.class.getSimpleName(), vote.objectId);
        object.increment("value");
        object.setFetchWhenSave(true);
        object.saveInBackground(callback);
    }

    // Uploads synchronously, so it blocks the calling thread until the file is stored. The remote
    // name is the decimal form of filePath.hashCode(), so the same path always gets the same name.
    // Either failure shows a toast and returns null, so callers have to check for null.
    public static String upLoadPic(String filePath) {
        try {
            AVFile pic = AVFile.withAbsoluteLocalPath(filePath.hashCode() + "", filePath);
            pic.save();
            return pic.getUrl();
        } catch (AVException e) {
            ToastTool.showToast("上传失败：" + e.getMessage());
        } catch (FileNotFoundException e) {
            ToastTool.showToast("文件不存在：" + e.getMessage());
        }
        return null;
    }

}
