/*
 * Renders post HTML in a TextView by laying clickable picture spans over each img tag, and masks
 * nicknames that are phone numbers. getSpannableString fits the width, finds the tags and asks
 * loadDrawable for each picture. loadDrawable maps the address to a file with localPath and
 * decodes it, downsampled, when the file exists. Otherwise it starts one background download and
 * returns a gray placeholder. The shared downloading set makes sure one address is fetched at most
 * once at a time.
 */
package com.quavatra.forum.tool;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavatra.base.listener.OnDownloadListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DownLoadUtils;
import com.quavatra.forum.clickimagespan.ClickableImageSpan;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 帖子正文的图文混排：img 标签换成图片 Span；手机号昵称打码。
 */
public class TextTool {
    // 用户保存的图片
    public static String SAVE_PIC_PATH = CommonData.ALBUM_PATH + "save_pic/";
    // 网络图片的本地缓存
    public static String CACHE_PIC_PATH = CommonData.ALBUM_PATH + "diary/pic/cache/";

    private static final Pattern IMG_TAG = Pattern.compile("<img[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern IMG_SRC = Pattern.compile("src=\"?(.*?)(\"|>|\\s+)");
    private static final Set<String> downloading = new HashSet<>();

    /**
     * 11 位手机号形式的昵称显示为 138****5678
     */
    public static String splitPhone(String name) {
        if (name == null) {
            return "";
        }
        // Only exactly 11 digits starting with 1 are masked; names such as 12345 or 2381234567 are
        // returned unchanged.
        if (name.matches("1\\d{10}")) {
            return name.substring(0, 3) + "****" + name.substring(7);
        }
        return name;
    }

    /**
     * 把 content 中的每个 img 标签覆盖为可点击的图片，点击回调图片序号。width 为窗口宽度，图片缩放到
     * 其中去掉 textView 及其上层左右内边距和外边距后的文字宽度。
     * 网络图片先查本地缓存，没有时显示灰色占位并在后台下载，下载完成回调 downloadListener。
     */
    public static SpannableString getSpannableString(TextView textView, int width, String content,
                                                     ClickableImageSpan.OnClickListener listener,
                                                     OnDownloadListener downloadListener) {
        if (content == null) {
            content = "";
        }
        // Walks from the TextView up through its View parents, subtracting left and right padding
        // and margins, and stops once width reaches 0 or below. Example: 1080 with TextView
        // padding 16+16 and a parent margin 20+20 leaves 1008.
        for (View v = textView; width > 0 && v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            width -= v.getPaddingLeft() + v.getPaddingRight();
            if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                width -= ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).leftMargin
                        + ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).rightMargin;
            }
        }
        SpannableString ss = new SpannableString(content);
        Resources res = textView.getResources();
        Matcher tag = IMG_TAG.matcher(content);
        int index = 0;
        while (tag.find()) {
            Matcher src = IMG_SRC.matcher(tag.group());
            if (!src.find()) {
                // Tags without a src match get no span and no index. The index therefore counts
                // pictures the same way DataParser.pickPicList fills its list and lines up with
                // that list's positions.
                continue;
            }
            String url = src.group(1);
            BitmapDrawable drawable = loadDrawable(res, url, width, downloadListener);
            ss.setSpan(new ClickableImageSpan(drawable, url, index, listener), tag.start(), tag.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            index++;
        }
        return ss;
    }

    /**
     * 图片地址对应的本地文件：file:// 或 local: 为本地路径，网络图片为缓存文件
     */
    public static String localPath(String url) {
        if (url.startsWith("file://")) {
            return url.substring("file://".length());
        }
        if (url.startsWith("local:")) {
            return url.substring("local:".length());
        }
        if (url.startsWith("/")) {
            return url;
        }
        // Network addresses map to a cache file named by the address's hashCode, which can be
        // negative, as in CACHE_PIC_PATH + "-12345".
        return CACHE_PIC_PATH + url.hashCode();
    }

    /**
     * 读取图片并缩放到 width 宽；读不到时是同样宽度的灰色占位图
     */
    public static BitmapDrawable loadDrawable(Resources res, String url, int width, OnDownloadListener downloadListener) {
        String path = localPath(url);
        Bitmap bitmap = null;
        // A missing file whose address is not http, such as a local path that no longer exists,
        // gets the placeholder and no download.
        if (new File(path).exists()) {
            bitmap = decode(path, width);
        } else if (url.startsWith("http")) {
            download(url, path, downloadListener);
        }
        if (bitmap == null) {
            // The placeholder takes the target width, or 300 when width is 0 or less, with half
            // that height, so 300x150.
            int w = width > 0 ? width : 300;
            bitmap = Bitmap.createBitmap(w, w / 2, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.LTGRAY);
        }
        BitmapDrawable drawable = new BitmapDrawable(res, bitmap);
        int w = width > 0 ? width : bitmap.getWidth();
        // Bounds keep the aspect ratio at the target width: an 800x600 bitmap at width 1008 gets
        // 1008x756.
        int h = bitmap.getWidth() > 0 ? bitmap.getHeight() * w / bitmap.getWidth() : bitmap.getHeight();
        drawable.setBounds(0, 0, w, h);
        return drawable;
    }

    private static Bitmap decode(String path, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        if (width > 0) {
            // The sample size doubles while the decoded width would stay at least the target, so
            // the bitmap is never decoded narrower than needed. A 4000-wide image at width 1008
            // stops at sample 2 and decodes 2000 wide.
            while (options.outWidth / (sample * 2) >= width) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private static void download(final String url, final String path, final OnDownloadListener listener) {
        synchronized (downloading) {
            // The check and the add happen under one lock, so two callers for the same address
            // cannot both start a download.
            if (TextUtils.isEmpty(url) || downloading.contains(url)) {
                return;
            }
            downloading.add(url);
        }
        new DownLoadUtils(url, new File(path), new OnDownloadListener() {
            @Override
            public void onDownloadComplete(DownLoadUtils downloadTask, Object o) {
                synchronized (downloading) {
                    // The address is released on both completion and error, so a later
                    // loadDrawable can try again. The file is written to the same path localPath
                    // computed, which loadDrawable checks on its next call.
                    downloading.remove(url);
                }
                if (listener != null) {
                    listener.onDownloadComplete(downloadTask, o);
                }
            }

            @Override
            public void onDownloadError(DownLoadUtils downloadTask, Exception e) {
                synchronized (downloading) {
                    downloading.remove(url);
                }
                if (listener != null) {
                    listener.onDownloadError(downloadTask, e);
                }
            }
        }).start();
    }
}
