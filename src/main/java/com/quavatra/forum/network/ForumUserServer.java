/*
 * Keeps the signed-in user's follows of boards and other users, and lists or counts follows, fans
 * and a user's posts. The static lists mirror the current user's stored rows, so isFavoriteForum
 * and isFavoriteUser answer without a callback. Each cached list is tied to the objectId in
 * favoriteUserOwner or favoriteForumOwner. When the signed-in user differs, the next lookup
 * reloads the list with a blocking query. Follow and unfollow calls touch the cache only after the
 * server save or delete succeeds.
 */
package com.quavatra.forum.network;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 关注板块、关注用户、粉丝以及某个用户的帖子。
 * 关注用户存为 FavoriteUser（user 关注者，like 被关注者），关注板块存为 FavoriteForum（user, forum）。
 * 当前用户的关注列表缓存在本类中，isFavoriteForum/isFavoriteUser 同步读取缓存，缓存未加载时先加载一次。
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ForumUserServer {
    public static final String FAVORITE_USER = "FavoriteUser";
    public static final String FAVORITE_FORUM = "FavoriteForum";

    // 当前用户关注的人（每项的 like 为被关注者）
    public static List<AVObject> favoriteUserList = new ArrayList<>();
    // 当前用户的粉丝（每项的 user 为关注者）
    public static List<AVObject> fansList = new ArrayList<>();
    // 当前用户关注的板块（每项的 forum 为板块）
    public static List<AVObject> favoriteForumList = new ArrayList<>();

    // 缓存所属的用户 objectId，换了用户缓存作废
    private static String favoriteUserOwner;
    private static String favoriteForumOwner;

    // Returns null when nobody is signed in, and every cache lookup then finds nothing.
    private static String currentId() {
        AVUser me = AVUser.getCurrentUser();
        return me == null ? null : me.getObjectId();
    }

    // query.find() blocks the calling thread until the server answers. The method returns at once
    // when nobody is signed in or the cache already belongs to this user. A failed query leaves
    // the owner unchanged, so the next call retries while the old list stays in place.
    private static void loadFavoriteUser() {
        String me = currentId();
        if (me == null || me.equals(favoriteUserOwner)) {
            return;
        }
        AVQuery<AVObject> query = new AVQuery<>(FAVORITE_USER);
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.include("like");
        try {
            List<AVObject> list = query.find();
            favoriteUserList = list == null ? new ArrayList<AVObject>() : new ArrayList<>(list);
            // Setting the owner only after a successful load is what marks the cache valid for
            // this user.
            favoriteUserOwner = me;
        } catch (AVException e) {
            e.printStackTrace();
        }
    }

    // Same blocking load and owner rule as loadFavoriteUser. No include is requested because
    // lookups compare only the forum pointer's objectId.
    private static void loadFavoriteForum() {
        String me = currentId();
        if (me == null || me.equals(favoriteForumOwner)) {
            return;
        }
        AVQuery<AVObject> query = new AVQuery<>(FAVORITE_FORUM);
        query.whereEqualTo("user", AVUser.getCurrentUser());
        try {
            List<AVObject> list = query.find();
            favoriteForumList = list == null ? new ArrayList<AVObject>() : new ArrayList<>(list);
            favoriteForumOwner = me;
        } catch (AVException e) {
            e.printStackTrace();
        }
    }

    // Loads the cache first, then scans it for the row whose forum pointer has the board's
    // objectId. A null board, a signed-out user or a board without an objectId gives null.
    private static AVObject findFavoriteForum(ForumModel forum) {
        loadFavoriteForum();
        if (forum == null || currentId() == null) {
            return null;
        }
        for (AVObject object : favoriteForumList) {
            AVObject f = object.getAVObject("forum");
            if (f != null && forum.objectId != null && forum.objectId.equals(f.getObjectId())) {
                return object;
            }
        }
        return null;
    }

    // Works like findFavoriteForum, but matches the followed user stored under like against the
    // given user's objectId.
    private static AVObject findFavoriteUser(AVUser user) {
        loadFavoriteUser();
        if (user == null || currentId() == null) {
            return null;
        }
        for (AVObject object : favoriteUserList) {
            AVUser like = object.getAVUser("like");
            if (like != null && user.getObjectId() != null && user.getObjectId().equals(like.getObjectId())) {
                return object;
            }
        }
        return null;
    }

    public static boolean isFavoriteForum(ForumModel forum) {
        return findFavoriteForum(forum) != null;
    }

    public static boolean isFavoriteUser(AVUser user) {
        return findFavoriteUser(user) != null;
    }

    // Saves a new FavoriteForum row that points at the board by objectId. The callback is always
    // called; when nobody is signed in it gets an error and nothing is saved.
    public static void favoriteForum(ForumModel forum, final SaveCallback callback) {
        if (AVUser.getCurrentUser() == null) {
            callback.done(new AVException(AVException.OTHER_CAUSE, "请先登录"));
            return;
        }
        final AVObject object = new AVObject(FAVORITE_FORUM);
        object.put("user", AVUser.getCurrentUser());
        // The pointer's class name is the Java class name ForumModel, so board rows must be stored
        // under that name.
        object.put("forum", AVObject.createWithoutData(ForumModel.class.getSimpleName(), forum.objectId));
        object.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    // If the cache already belongs to the saver, the new row is appended locally.
                    // Otherwise the blocking loader fetches the whole list, which includes the new
                    // row.
                    if (object.getAVUser("user").getObjectId().equals(favoriteForumOwner)) {
                        favoriteForumList.add(object);
                    } else {
                        loadFavoriteForum();
                    }
                }
                callback.done(e);
            }
        });
    }

    // A board that is not in the cache counts as already unfollowed: the callback receives null
    // and nothing is sent to the server.
    public static void deleteFavoriteForum(ForumModel forum, final DeleteCallback callback) {
        final AVObject object = findFavoriteForum(forum);
        if (object == null) {
            callback.done(null);
            return;
        }
        object.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    // The row is removed only after the server delete succeeds, so a failed delete
                    // leaves the cache matching the server.
                    favoriteForumList.remove(object);
                }
                callback.done(e);
            }
        });
    }

    // Same flow as favoriteForum: the signed-in user is stored under user and the followed user
    // under like.
    public static void favoriteUser(AVUser user, final SaveCallback callback) {
        if (AVUser.getCurrentUser() == null) {
            callback.done(new AVException(AVException.OTHER_CAUSE, "请先登录"));
            return;
        }
        final AVObject object = new AVObject(FAVORITE_USER);
        object.put("user", AVUser.getCurrentUser());
        object.put("like", user);
        object.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    if (object.getAVUser("user").getObjectId().equals(favoriteUserOwner)) {
                        favoriteUserList.add(object);
                    } else {
                        loadFavoriteUser();
                    }
                }
                callback.done(e);
            }
        });
    }

    public static void deleteFavoriteUser(AVUser user, final DeleteCallback callback) {
        final AVObject object = findFavoriteUser(user);
        if (object == null) {
            callback.done(null);
            return;
        }
        object.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    favoriteUserList.remove(object);
                }
                callback.done(e);
            }
        });
    }

    /**
     * 当前用户关注的人，结果同时存入 favoriteUserList
     */
    public static void getFavoriteUser(final ForumServer.IForumDataListener listener) {
        // When nobody is signed in, the cache is cleared and the listener gets an empty list with
        // no error, without any query.
        if (AVUser.getCurrentUser() == null) {
            favoriteUserList = new ArrayList<>();
            listener.onData(favoriteUserList, null);
            return;
        }
        // Captured before the query so the cache is credited to the user who asked, even if the
        // signed-in user changes before the answer arrives.
        final String me = currentId();
        AVQuery<AVObject> query = new AVQuery<>(FAVORITE_USER);
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.include("like");
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null && list != null) {
                    favoriteUserList = new ArrayList<>(list);
                    favoriteUserOwner = me;
                }
                // On failure the listener receives the previous cached list together with the
                // error, not null.
                listener.onData(favoriteUserList, e);
            }
        });
    }

    /**
     * 关注当前用户的人，结果同时存入 fansList
     */
    public static void getFans(final ForumServer.IForumDataListener listener) {
        // Fans have no owner field, so this list is replaced on each successful call and otherwise
        // keeps whatever the last call stored.
        if (AVUser.getCurrentUser() == null) {
            fansList = new ArrayList<>();
            listener.onData(fansList, null);
            return;
        }
        AVQuery<AVObject> query = new AVQuery<>(FAVORITE_USER);
        query.whereEqualTo("like", AVUser.getCurrentUser());
        query.include("user");
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null && list != null) {
                    fansList = new ArrayList<>(list);
                }
                listener.onData(fansList, e);
            }
        });
    }

    // Counts rows where the given user is the follower, that is, how many people they follow.
    public static void getFavoriteUserCount(AVUser user, CountCallback callback) {
        AVQuery<AVObject> query = new AVQuery<>(FAVORITE_USER);
        query.whereEqualTo("user", user);
        query.countInBackground(callback);
    }

    // Counts rows where the given user is the one followed, that is, their number of fans.
    public static void getFansCount(AVUser user, CountCallback callback) {
        AVQuery<AVObject> query = new AVQuery<>(FAVORITE_USER);
        query.whereEqualTo("like", user);
        query.countInBackground(callback);
    }

    /**
     * 某个用户的帖子，最新的在前；last > 0 时取 lastUpdateTime 更早的一页。
     * 本人看到自己未删除的全部帖子（含审核中的），他人只看到已发布的帖子。
     */
    public static void getPostListByUser(AVUser user, boolean isMe, int limit, long last, final ForumServer.IForumDataListener<Object> listener) {
        AVQuery<AVObject> query = new AVQuery<>(PostModel.class.getSimpleName());
        query.whereEqualTo("user", user);
        // For the user's own posts, every row whose delete value is not 1 is returned. For other
        // users, only rows with delete equal to 10 and anonymous false are returned, so anonymous
        // posts never appear on someone else's list.
        if (isMe) {
            query.whereNotEqualTo("delete", 1);
        } else {
            query.whereEqualTo("delete", 10);
            query.whereEqualTo("anonymous", false);
        }
        // Paging: pass the lastUpdateTime of the last post already shown to get the next older
        // page. A value of 0 or less returns the newest page.
        if (last > 0) {
            query.whereLessThan("lastUpdateTime", last);
        }
        query.orderByDescending("lastUpdateTime");
        query.limit(limit);
        query.include("user");
        query.include("forum");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // Errors and null results reach the listener as a null list with the error.
                // Success gives a list of PostModel objects built by parsePost.
                if (e != null || list == null) {
                    listener.onData(null, e);
                    return;
                }
                List<Object> posts = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    posts.add(DataParser.parsePost(list.get(i)));
                }
                listener.onData(posts, null);
            }
        });
    }
}
