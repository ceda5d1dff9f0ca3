/*
 * Tracks a user's VIP status by caching a JSON record per user in local storage, keyed by the
 * user's object id. queryVipInfo reads the record from the server's UserConfig table and passes it
 * to saveVipInfo, which stores it and broadcasts an event. isVip later reads only that cached
 * value and compares its expire time with the clock, so it reflects whatever the last successful
 * query or save wrote.
 */
package com.quavatra.anquanqi.vip;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.eventbus.MessageEvent;
import com.quavatra.base.util.RhythmUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class VipCenter {
    public static final int VIP = 0; // 是VIP
    public static final int NOT_VIP = 1; // 不是VIP
    public static final int VIP_EXPIRE = 2; // VIP到期
    /**
     * Returned when a cached value exists but cannot be parsed as JSON or has no numeric expire
     * field.
     */
    public static final int VIP_ERROR = 3;

    public static int isVip(AVUser avUser) {
        if (avUser == null) {
            return NOT_VIP;
        }

        // The key is "vip_" plus the object id, the same key saveVipInfo writes, so both places
        // must build it the same way.
        String value = RhythmUtil.getValue("vip_" + avUser.getObjectId());
        if (TextUtils.isEmpty(value)) {
            return NOT_VIP;
        }

        try {
            JSONObject jsonObject = new JSONObject(value);
            // expire is compared with the clock as epoch milliseconds. For example, expire 5000 at
            // current 4000 gives VIP, but at 5000 or 6000 it gives VIP_EXPIRE because the test is
            // strict.
            long expire = jsonObject.getLong("expire");
            long current = System.currentTimeMillis();
            if (expire > current) {
                return VIP;
            }
            return VIP_EXPIRE;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return VIP_ERROR;
    }

    public static void queryVipInfo() {
        queryVipInfo(null);
    }

    public static void queryVipInfo(final SaveCallback callback) {
        // 查服务器判断是不是VIP
        final AVQuery<AVObject> query = new AVQuery<>("UserConfig");
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // Only the first matching row is used. A failed or empty query leaves the cached
                // value untouched, so the previous status stays.
                if (e == null && list != null && list.size() > 0) {
                    AVObject avObject = list.get(0);
                    String vipJson = avObject.getString("vip");
                    // The record is stored under whoever is the current user when the reply
                    // arrives.
                    saveVipInfo(AVUser.getCurrentUser(), vipJson);
                }

                // The callback gets the query error, which is null on success even when no row was
                // found and nothing was saved.
                if (callback != null) {
                    callback.done(e);
                }
            }
        });
    }

    public static void saveVipInfo(AVUser user, String json) {
        RhythmUtil.saveValue("vip_" + user.getObjectId(), json);
        // Event 1007 is posted after every save so subscribers can call isVip again.
        EventBus.getDefault().post(new MessageEvent(1007));
    }
}
