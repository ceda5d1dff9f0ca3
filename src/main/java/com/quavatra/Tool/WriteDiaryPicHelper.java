/*
 * Handles pictures for posts and comments: choosing the camera or the gallery, cropping, saving
 * bitmaps to disk, and showing img tags in text as pictures. The camera and crop targets are
 * stored in the static imageUri and outputUri before the external activity starts, so the caller's
 * result handling can read them once the request code comes back. parseText and pickContent share
 * IMG_TAG, so the tags that are drawn as images are the same ones that are stripped.
 */
package com.quavatra.Tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.quavatra.base.listener.OnDownloadListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.ToastTool;
import com.quavatra.forum.tool.TextTool;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 发帖/评论时的图片：拍照或相册选图（请求码 1 / 0、3），裁剪（请求码 2），保存，
 * 以及把正文中的 img 标签显示成图片。
 */
public class WriteDiaryPicHelper {
    /**
     * Every camera, crop and saved file is created under this directory through newPicFile. The
     * field is not final, so reassigning it changes where later files go.
     */
    public static String PIC_PATH = CommonData.ALBUM_PATH + "diary/pic/";
    // 拍照输出
    public static Uri imageUri;
    // 裁剪输出
    public static Uri outputUri;

    /**
     * The match runs from "<img" to the first ">", ignoring case. For example, "a<IMG src=x.jpg>b"
     * matches "<IMG src=x.jpg>".
     */
    private static final Pattern IMG_TAG = Pattern.compile("<img[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * The lazy group stops at the first quote, ">" or whitespace, so both src="a.jpg" and
     * src=a.jpg> give "a.jpg". This pattern is case-sensitive, so a tag that uses SRC= does not
     * match it.
     */
    private static final Pattern IMG_SRC = Pattern.compile("src=\"?(.*?)(\"|>|\\s+)");

    private static Uri fileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, CommonData.PACKAGENAME + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * The directory is created on demand, and the result of mkdirs is not checked. The name is the
     * current milliseconds plus the suffix, so two calls with the same suffix in the same
     * millisecond produce the same file.
     */
    private static File newPicFile(String suffix) {
        File dir = new File(PIC_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, System.currentTimeMillis() + suffix);
    }

    /**
     * 选择拍照（请求码 1）或相册（API 19 起请求码 3，之前 0）
     */
    public static void openPic(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            // Item 0 is "拍照" (take a photo), and every other index is the gallery.
                            if (which == 0) {
                                // The target file and URI are set before launching, so the camera
                                // writes into this file and the result handler finds it through
                                // imageUri.
                                imageUri = fileUri(activity, newPicFile("_camera.jpg"));
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                // The grants let the camera app write through the content URI on
                                // API 24+.
                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                activity.startActivityForResult(intent, 1);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setType("image/*");
                                // The caller tells the two gallery results apart by this request
                                // code.
                                activity.startActivityForResult(intent, Build.VERSION.SDK_INT >= 19 ? 3 : 0);
                            }
                        } catch (ActivityNotFoundException e) {
                            ToastTool.showToast("没有可用的应用");
                        }
                    }
                }).show();
    }

    /**
     * 裁剪图片，结果写到 outputUri，请求码 2
     */
    public static void startPhotoZoom(Activity activity, Uri uri) {
        // outputUri is replaced on every call before the intent is built, so it always names the
        // newest crop target.
        outputUri = fileUri(activity, newPicFile("_crop.jpg"));
        // Only apps that register this action can handle it. When none does, the catch below shows
        // a toast.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        // With this set to false, the cropped image goes to EXTRA_OUTPUT instead of coming back as
        // a bitmap in the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {
            ToastTool.showToast("没有可用的裁剪应用");
        }
    }

    /**
     * 保存为 PIC_PATH 下的 jpg，返回绝对路径，失败返回 null
     */
    public static String saveBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        File file = newPicFile(".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // The image is saved as JPEG at quality 80. Any failure while writing prints the trace
            // and returns null, which can leave a partly written file behind.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This is the screen width minus 40dp (20dp on each side). For example, a 1080px screen where
     * dip2px(40) returns 120 gives 960.
     */
    private static int fitWidth() {
        return CommonData.screenWidth - DisplayUtil.dip2px(40);
    }

    /**
     * 本地图片按屏幕宽度（减去两侧 20dp）缩放后的 ImageSpan
     */
    public static ImageSpan getFitScreenSpanFromFile(Context context, String filename) {
        BitmapDrawable drawable = TextTool.loadDrawable(context.getResources(), "file://" + filename, fitWidth(), null);
        return new ImageSpan(drawable, "file://" + filename);
    }

    /**
     * 把 content 显示到 textView：showPic 为 true 时 img 标签显示为图片（标签文字仍在，
     * 可再次编辑发布），为 false 时去掉图片只留文字。
     */
    public static void parseText(TextView textView, String content, boolean showPic, OnDownloadListener listener) {
        // Before layout, getWidth returns 0, so the fitWidth estimate is used instead. After
        // layout, the padded content width is used.
        int width = textView.getWidth() > 0 ? textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight() : fitWidth();
        parseText(textView, width, content, showPic, listener);
    }

    public static void parseText(TextView textView, int width, String content, boolean showPic, OnDownloadListener listener) {
        if (content == null) {
            content = "";
        }
        if (!showPic) {
            // With pictures off, tags are removed entirely through pickContent.
            textView.setText(pickContent(content));
            return;
        }
        // The spans cover the tag characters instead of replacing them, so the text still contains
        // the img markup.
        SpannableString ss = new SpannableString(content);
        Matcher tag = IMG_TAG.matcher(content);
        while (tag.find()) {
            Matcher src = IMG_SRC.matcher(tag.group());
            // A tag without a matching src is left as plain text.
            if (!src.find()) {
                continue;
            }
            String url = src.group(1);
            // The listener is passed through to TextTool.loadDrawable, and each image is sized for
            // the given width.
            BitmapDrawable drawable = TextTool.loadDrawable(textView.getResources(), url, width, listener);
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from joining the image span.
            ss.setSpan(new ImageSpan(drawable, url), tag.start(), tag.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(ss);
    }

    /**
     * 去掉 img 标签后的文字
     */
    public static String pickContent(String content) {
        if (content == null) {
            return "";
        }
        // For example, "hi<img src=a.jpg>there" becomes "hithere".
        return IMG_TAG.matcher(content).replaceAll("");
    }
}
