/*
 * Reads and writes one string value per key for the logged-in user through the LeanCloud SDK.
 * getValue and saveValue build the same query on user and key, so reads and saves work on the same
 * row. Without a logged-in user, getValue reports null and saveValue does nothing. Both calls are
 * asynchronous: results arrive later through SDK callbacks.
 */
package com.quavatra.anquanqi.utils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;

import java.util.List;

/**
 * 当前登录用户在云端保存的键值（每个用户一份），存放在云端表 anquanqi_UserValue 中：
 * user 指向用户，key 为键，value 为值。
 */
public class RhythmNetUtil {

    public static final String valueClassName = "anquanqi_UserValue";

    public interface ILeanCloudListener {
        /**
         * 取到的值；没有登录、没有保存过或查询出错时为 null
         */
        public void onDataReceive(Object value);
    }

    private static AVQuery<AVObject> buildQuery(AVUser user, String key) {
        AVQuery<AVObject> query = new AVQuery<AVObject>(valueClassName);
        query.whereEqualTo("user", user);
        query.whereEqualTo("key", key);
        // Sorting newest first makes the first result the row that both methods use if a key ever
        // has more than one row.
        query.orderByDescending("updatedAt");
        return query;
    }

    /**
     * 读取当前用户在云端保存的值
     */
    public static void getValue(final String key, final ILeanCloudListener listener) {
        AVUser user = AVUser.getCurrentUser();
        if (user == null) {
            // Reported immediately on the calling thread; in the other cases the answer arrives
            // later through the query callback.
            listener.onDataReceive(null);
            return;
        }
        buildQuery(user, key).findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null && list != null && list.size() > 0) {
                    // Only the newest matching row is read. An error and no match both map to
                    // null, so callers cannot tell them apart.
                    listener.onDataReceive(list.get(0).getString("value"));
                } else {
                    listener.onDataReceive(null);
                }
            }
        });
    }

    /**
     * 把值保存到当前用户的云端记录，已有记录时更新，没有时新建
     */
    public static void saveValue(final String key, final String value) {
        final AVUser user = AVUser.getCurrentUser();
        if (user == null) {
            return;
        }
        buildQuery(user, key).findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // On a query error nothing is saved, so a failed lookup never creates a second
                // row.
                if (e != null) {
                    return;
                }
                AVObject obj;
                if (list != null && list.size() > 0) {
                    obj = list.get(0);
                } else {
                    // No row exists yet for this user and key, so a new one is created with both
                    // fields set, which lets later queries find it.
                    obj = new AVObject(valueClassName);
                    obj.put("user", user);
                    obj.put("key", key);
                }
                obj.put("value", value);
                // The save result is not reported to the caller.
                obj.saveInBackground();
            }
        });
    }
}
