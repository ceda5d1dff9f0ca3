/*
 * Builds WeChat Open SDK messages, as a webpage card or an image, and sends them through
 * BaseApplication.weixinApi to a chat or the timeline. Every public method first calls
 * checkWeixin. Then it builds a WXMediaMessage with a JPEG thumbnail made by scaleThumb or a
 * fixed-size scale, and ends in send, which chooses the scene and a transaction id. For webpages,
 * the thumbnail image is downloaded asynchronously with Universal Image Loader, and the message is
 * sent from its callback.
 */
package com.quavatra.Tool.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.ToastTool;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 分享到微信（scene 0：微信好友，1：朋友圈），通过微信开放平台 SDK（BaseApplication.weixinApi）发出。
 */
public class WeixinShareHelper {

    /**
     * The thumbnail width in pixels. Webpage thumbnails are forced to 150x150, while image
     * thumbnails keep their aspect ratio at this width.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * 分享网页：链接、标题、描述，缩略图取自 img 地址（取不到时不带缩略图）
     */
    public static void sendToWeixin(Context context, final int scene, final String url, final String title, final String content, String img) {
        if (!checkWeixin()) {
            return;
        }
        // Both callbacks send the message, so a failed download only drops the thumbnail. The
        // share itself is still sent.
        ImageLoader.getInstance().loadImage(img, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                sendWebpage(scene, url, title, content, loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                sendWebpage(scene, url, title, content, null);
            }
        });
    }

    private static void sendWebpage(int scene, String url, String title, String content, Bitmap thumb) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = content;
        if (thumb != null) {
            // The thumbnail is scaled to a fixed square, so non-square images are stretched.
            msg.thumbData = bmpToByteArray(Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true));
        }
        send("webpage", msg, scene);
    }

    /**
     * 分享图片
     */
    public static void sendImgToWeiXin(View parent, int scene, Bitmap bitmap) {
        if (!checkWeixin()) {
            return;
        }
        // The full bitmap goes into the image object, and a smaller copy goes into thumbData.
        WXImageObject imgObj = new WXImageObject(bitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        msg.thumbData = bmpToByteArray(scaleThumb(bitmap));
        send("img", msg, scene);
    }

    /**
     * 把保存好的图片文件分享到朋友圈
     */
    public static void sendImgToWeiXinLine(View parent, File file) {
        if (!checkWeixin()) {
            return;
        }
        // A missing file and an unreadable file both end in the same "分享失败" toast.
        if (file == null || !file.exists()) {
            ToastTool.showToast("分享失败");
            return;
        }
        // The image is decoded only to make the thumbnail. The image itself is sent by path
        // through imagePath.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            ToastTool.showToast("分享失败");
            return;
        }
        WXImageObject imgObj = new WXImageObject();
        imgObj.imagePath = file.getAbsolutePath();
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        msg.thumbData = bmpToByteArray(scaleThumb(bitmap));
        // The scene is fixed to 1, so this method always targets the timeline.
        send("img", msg, 1);
    }

    private static boolean checkWeixin() {
        // A null API object is treated the same as WeChat not being installed.
        if (BaseApplication.weixinApi == null || !BaseApplication.weixinApi.isWXAppInstalled()) {
            ToastTool.showToast("请先安装微信！");
            return false;
        }
        return true;
    }

    private static void send(String type, WXMediaMessage msg, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The type prefix plus the current milliseconds gives a per-request id such as "img"
        // followed by the time.
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        // Only 1 selects the timeline. Any other value, including 0, sends to a chat session.
        req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        BaseApplication.weixinApi.sendReq(req);
    }

    private static Bitmap scaleThumb(Bitmap bitmap) {
        // Height follows the aspect ratio: a 600x400 bitmap gives 150*400/600 = 100, so the
        // thumbnail is 150x100. The max(1, ...) guards avoid dividing by zero and a zero height,
        // as with a 2000x1 bitmap, where 150*1/2000 is 0 and becomes 1.
        int height = THUMB_SIZE * bitmap.getHeight() / Math.max(1, bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, Math.max(1, height), true);
    }

    private static byte[] bmpToByteArray(Bitmap bmp) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Thumbnails are encoded as JPEG at quality 85.
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, output);
        return output.toByteArray();
    }
}
