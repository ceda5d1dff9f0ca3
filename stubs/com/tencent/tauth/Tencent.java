// Stand-in for com.tencent.tauth.Tencent (QQ Connect SDK). There is no QQ app here: login (and
// reAuth) completes at once with an openid, access token and expiry made by this stand-in, and sets
// them as the session. The openid is the system property "tencent.qq.openid" when given (a second
// QQ account), else one fixed per app id and OS user (the same "QQ account" after a reinstall).
// Shares check their parameters and report success. Results arrive on the main thread.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.Constants;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzonePublish;
import com.tencent.connect.share.QzoneShare;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;

public class Tencent {
    public static final String OPENID_PROPERTY = "tencent.qq.openid";
    static final String EXPIRES_IN = "7776000";
    public static final int ERROR_PARAM = -6;

    private static Tencent instance;

    private final QQToken qqToken;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.qqToken = new QQToken(appId);
        this.context = context == null ? null : context.getApplicationContext();
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        if (instance == null || !TextUtils.equals(instance.getAppId(), appId)) {
            instance = new Tencent(appId, context);
        }
        return instance;
    }

    public String getAppId() {
        return qqToken.getAppId();
    }

    public QQToken getQQToken() {
        return qqToken;
    }

    public String getOpenId() {
        return qqToken.getOpenId();
    }

    public String getAccessToken() {
        return qqToken.getAccessToken();
    }


    public boolean isSessionValid() {
        return qqToken.isSessionValid();
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        qqToken.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        qqToken.setOpenId(openId);
    }

    public void logout(Context context) {
        qqToken.clear();
    }


    // ---------------------------------------------------------------- login

    public int login(Activity activity, String scope, final IUiListener listener) {
        // The SDK's login opens the QQ app or a web page, and the user's choice comes back through
        // onActivityResult; this stub shows nothing, ignores activity and scope, and completes at
        // once with a session it makes itself.
        if (listener == null) {
            return -1;
        }
        final JSONObject result = new JSONObject();
        try {
            // The SDK gets the openid from Tencent's server, per user and app; here it is the
            // system property or a digest of app id and OS user name.
            String openId = openIdFor(getAppId());
            String token = randomHex(32);
            qqToken.setOpenId(openId);
            qqToken.setAccessToken(token, EXPIRES_IN);
            result.put("ret", 0);
            result.put("openid", openId);
            result.put("access_token", token);
            result.put("pay_token", randomHex(32));
            result.put("expires_in", EXPIRES_IN);
            result.put("expires_time", System.currentTimeMillis() + Long.parseLong(EXPIRES_IN) * 1000L);
            result.put("pf", "desktop_m_qq-10000144-android-2002-");
            result.put("msg", "");
        } catch (JSONException e) {
            postError(listener, new UiError(ERROR_PARAM, e.getMessage(), null));
            return -1;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(result);
            }
        });
        return 0;
    }

    public int reAuth(Activity activity, String scope, IUiListener listener) {
        return login(activity, scope, listener);
    }

    /** Hands a result of one of the SDK's screens (login, share) to listener; false for other codes. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != Constants.REQUEST_LOGIN && requestCode != Constants.REQUEST_QQ_SHARE
                && requestCode != Constants.REQUEST_QZONE_SHARE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            if (listener != null) {
                listener.onCancel();
            }
            return true;
        }
        handleResultData(data, listener);
        return true;
    }

    public static void handleResultData(Intent data, IUiListener listener) {
        if (listener == null) {
            return;
        }
        if (data == null) {
            listener.onCancel();
            return;
        }
        int code = data.getIntExtra(Constants.KEY_ERROR_CODE, 0);
        if (code != 0) {
            listener.onError(new UiError(code, data.getStringExtra(Constants.KEY_ERROR_MSG), null));
            return;
        }
        String response = data.getStringExtra(Constants.KEY_RESPONSE);
        if (response == null) {
            listener.onCancel();
            return;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(ERROR_PARAM, "服务器返回数据格式有误!", response));
        }
    }

    // ---------------------------------------------------------------- share

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        // The SDK hands the share to the QQ app and the result comes back from that app; this stub
        // only checks the parameters and reports success without sharing anything.
        int type = params == null ? 0 : params.getInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        if (params == null) {
            finishShare(listener, "传入参数不可以为空");
        } else if (type == QQShare.SHARE_TO_QQ_TYPE_IMAGE) {
            finishShare(listener, isLocalFile(params.getString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL)) ? null : "非法的图片地址!");
        } else if (type == QQShare.SHARE_TO_QQ_TYPE_DEFAULT) {
            if (TextUtils.isEmpty(params.getString(QQShare.SHARE_TO_QQ_TARGET_URL))) {
                finishShare(listener, "传入参数有误!（缺少链接）");
            } else if (TextUtils.isEmpty(params.getString(QQShare.SHARE_TO_QQ_TITLE))) {
                finishShare(listener, "title不能为空!");
            } else {
                finishShare(listener, null);
            }
        } else {
            finishShare(listener, "不支持的分享类型");
        }
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        // Likewise no share to Qzone takes place; only the parameters are checked.
        if (params == null) {
            finishShare(listener, "传入参数不可以为空");
        } else if (params.getInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT)
                != QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT) {
            finishShare(listener, "不支持的分享类型");
        } else if (TextUtils.isEmpty(params.getString(QzoneShare.SHARE_TO_QQ_TARGET_URL))) {
            finishShare(listener, "传入参数有误!（缺少链接）");
        } else if (TextUtils.isEmpty(params.getString(QzoneShare.SHARE_TO_QQ_TITLE))) {
            finishShare(listener, "title不能为空!");
        } else {
            finishShare(listener, null);
        }
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        // Same for publishing: no post is made.
        if (params == null || params.getInt(QzonePublish.PUBLISH_TO_QZONE_KEY_TYPE, 0) != QzonePublish.PUBLISH_TO_QZONE_TYPE_PUBLISHMOOD) {
            finishShare(listener, "传入参数有误!");
            return;
        }
        ArrayList<String> images = params.getStringArrayList(QzonePublish.PUBLISH_TO_QZONE_IMAGE_URL);
        boolean hasImage = images != null && !images.isEmpty();
        if (hasImage) {
            for (String path : images) {
                if (!isLocalFile(path)) {
                    finishShare(listener, "非法的图片地址!");
                    return;
                }
            }
        }
        if (!hasImage && TextUtils.isEmpty(params.getString(QzonePublish.PUBLISH_TO_QZONE_SUMMARY))) {
            finishShare(listener, "传入参数有误!");
            return;
        }
        finishShare(listener, null);
    }

    private static boolean isLocalFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        return new File(path).isFile();
    }

    private static void finishShare(final IUiListener listener, final String error) {
        if (listener == null) {
            return;
        }
        if (error != null) {
            postError(listener, new UiError(ERROR_PARAM, error, null));
            return;
        }
        final JSONObject ok = new JSONObject();
        try {
            ok.put("ret", 0);
        } catch (JSONException ignored) {
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(ok);
            }
        });
    }

    // ---------------------------------------------------------------- helpers

    private static void postError(final IUiListener listener, final UiError error) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    static void post(Runnable r) {
        Looper main = Looper.getMainLooper();
        if (main == null) {
            r.run();
        } else {
            new Handler(main).post(r);
        }
    }

    /** The openid of the QQ user of this stand-in: the property, or one fixed per app id and OS user. */
    static String openIdFor(String appId) {
        String given = System.getProperty(OPENID_PROPERTY);
        if (!TextUtils.isEmpty(given)) {
            return given;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest((appId + ":" + System.getProperty("user.name")).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    static String randomHex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(String.format(Locale.US, "%X", RANDOM.nextInt(16)));
        }
        return sb.toString();
    }
}
