/*
 * Builds QQ Connect SDK parameter bundles for four kinds of share: a link to a QQ friend, a link
 * to Qzone, a local image to a friend, and a local image as a Qzone mood post. All calls reuse one
 * lazily created Tencent instance and one static listener that turns the outcome into a toast.
 */
package com.quavatra.Tool.share;

import android.app.Activity;
import android.os.Bundle;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.ToastTool;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzonePublish;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

/**
 * 分享到QQ好友、QQ空间（QQ互联 SDK 的 Tencent.shareToQQ / shareToQzone / publishToQzone）。
 */
public class QQShareHelper {

    /**
     * Created on the first share and reused for every later call from any activity.
     */
    private static Tencent mTencent;

    private static Tencent getTencent(Activity activity) {
        if (mTencent == null) {
            // The app id comes from BaseApplication, and the application context is used so the
            // cached instance does not keep the first activity alive.
            mTencent = Tencent.createInstance(BaseApplication.applicationContext.getQQId(), activity.getApplicationContext());
        }
        return mTencent;
    }

    /**
     * One listener shared by all four methods, so a result only produces a toast and never reaches
     * the calling screen.
     */
    private static IUiListener shareListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            ToastTool.showToast("分享成功");
        }

        @Override
        public void onError(UiError uiError) {
            ToastTool.showToast("分享失败：" + uiError.errorMessage);
        }

        @Override
        public void onCancel() {
            ToastTool.showToast("已取消分享");
        }
    };

    /**
     * 分享链接到QQ好友
     */
    public static void shareUrlToQQ(Activity activity, String url, String title, String content, String img) {
        Bundle params = new Bundle();
        // The default type is a link card: title, summary, the target URL opened on tap, and a
        // remote image URL.
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, content);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, img);
        getTencent(activity).shareToQQ(activity, params, shareListener);
    }

    /**
     * 分享链接到QQ空间
     */
    public static void shareUrlToQzone(Activity activity, String url, String title, String content, String img) {
        Bundle params = new Bundle();
        // The Qzone image-text share takes its image as a list, so the single URL is wrapped in an
        // ArrayList.
        params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
        params.putString(QzoneShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, content);
        params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, url);
        ArrayList<String> imgs = new ArrayList<String>();
        imgs.add(img);
        params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, imgs);
        getTencent(activity).shareToQzone(activity, params, shareListener);
    }

    /**
     * 分享本地图片到QQ好友
     */
    public static void shareImgToQQ(Activity activity, String path) {
        Bundle params = new Bundle();
        // The image-only type reads a local file path and not a URL.
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, path);
        getTencent(activity).shareToQQ(activity, params, shareListener);
    }

    /**
     * 发表本地图片到QQ空间（说说）
     */
    public static void shareImgToQzone(Activity activity, String path) {
        Bundle params = new Bundle();
        // The mood type is sent through publishToQzone and not shareToQzone. Its images are also
        // passed as a list of local paths.
        params.putInt(QzonePublish.PUBLISH_TO_QZONE_KEY_TYPE, QzonePublish.PUBLISH_TO_QZONE_TYPE_PUBLISHMOOD);
        ArrayList<String> imgs = new ArrayList<String>();
        imgs.add(path);
        params.putStringArrayList(QzonePublish.PUBLISH_TO_QZONE_IMAGE_URL, imgs);
        getTencent(activity).publishToQzone(activity, params, shareListener);
    }
}
