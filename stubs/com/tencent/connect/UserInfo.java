// Stand-in for com.tencent.connect.UserInfo (QQ Connect SDK): getUserInfo answers, on the main
// thread, the JSON of the signed-in QQ user (ret 0, nickname, gender, figureurl_qq_1/2 ...), the
// nickname and avatar made from the openid (the avatar is a small PNG in the app's cache folder).
// Without a valid session it answers ret 100030 (not authorised), as the QQ server does.
package com.tencent.connect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class UserInfo {
    private final Context context;
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.context = context;
        this.token = token;
    }

    /**
     * The SDK asks the QQ server for this user's profile over the network; this stub builds the
     * reply locally, with no request.
     */
    public void getUserInfo(final IUiListener listener) {
        if (listener == null) {
            return;
        }
        final JSONObject json = new JSONObject();
        try {
            if (token == null || !token.isSessionValid()) {
                json.put("ret", 100030);
                json.put("msg", "用户没有对该api进行授权，或用户在腾讯侧删除了该api的权限");
            } else {
                String openId = token.getOpenId();
                String avatar = avatarUrl(openId);
                json.put("ret", 0);
                json.put("msg", "");
                json.put("is_lost", 0);
                json.put("nickname", "QQ用户" + openId.substring(Math.max(0, openId.length() - 4)));
                // A fixed gender for every user here, where the SDK returns the account's own.
                json.put("gender", "女");
                json.put("gender_type", 1);
                json.put("province", "");
                json.put("city", "");
                json.put("year", "");
                // All avatar fields share one generated local file URL, where the SDK gives the
                // account's remote avatar images.
                json.put("figureurl", avatar);
                json.put("figureurl_1", avatar);
                json.put("figureurl_2", avatar);
                json.put("figureurl_qq_1", avatar);
                json.put("figureurl_qq_2", avatar);
                json.put("figureurl_qq", avatar);
                json.put("is_yellow_vip", "0");
                json.put("vip", "0");
            }
        } catch (JSONException e) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new UiError(-4, "服务器返回数据格式有误!", null));
                }
            });
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(json);
            }
        });
    }

    /** A 100x100 one-colour PNG for this openid in the cache folder, as a file:// URL ("" if it cannot be made). */
    private String avatarUrl(String openId) {
        if (context == null) {
            return "";
        }
        File file = new File(context.getCacheDir(), "qq_avatar_" + openId + ".png");
        if (!file.isFile()) {
            try {
                Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                int hash = openId.hashCode();
                bitmap.eraseColor(Color.rgb(0x80 | (hash & 0x7f), 0x80 | ((hash >> 8) & 0x7f), 0x80 | ((hash >> 16) & 0x7f)));
                OutputStream out = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                file.delete();
                return "";
            }
        }
        return "file://" + file.getAbsolutePath();
    }

    private static void post(Runnable r) {
        Looper main = Looper.getMainLooper();
        if (main == null) {
            r.run();
        } else {
            new Handler(main).post(r);
        }
    }
}
