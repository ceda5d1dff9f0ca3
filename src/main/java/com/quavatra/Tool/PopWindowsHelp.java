/*
 * Shows bottom share panels for Weixin and QQ targets, each built from the same pop_share_grid
 * layout with a cancel button and four target cells. Some methods host the layout in a full-width
 * Dialog anchored to the bottom, others in a PopupWindow shown at the bottom of the parent view.
 * Each tap dismisses the panel before handing a bitmap, a saved file path or link data to
 * WeixinShareHelper or QQShareHelper. Panels that call doRebound slide their target row upward
 * through a Rebound spring chain, and getImgStr is a separate utility that pulls image sources out
 * of an HTML string.
 */
package com.quavatra.Tool;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringChain;
import com.quavatra.Tool.share.QQShareHelper;
import com.quavatra.Tool.share.WeixinShareHelper;
import com.quavatra.base.R;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.view.WarpLinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PopWindowsHelp {

    public static final int SHARE_TO_WEIXIN = 1;
    public static final int SHARE_TO_WEIXIN_FRIEND = 2;
    public static final int SHARE_TO_QQ = 3;
    public static final int SHARE_TO_QZONE = 4;

    /**
     * Status 0 and 2 centre the target row, and status 2 also hides the layout3 target, while
     * layout4 is hidden for every status. Only layout1 uses the bitmap; layout2 and layout3 read a
     * PNG under CommonData.ALBUM_PATH whose name ends with dateStr, so that file must already
     * exist. With dateStr "_7" the path is ALBUM_PATH + "share_img/share_img_7.png".
     */
    public static void popShareImagePanel(final View parent, final Bitmap bitmap, int status, final String dateStr) {
        // The dialog style comes from com.quavatra.base.R, while the layout, view ids and
        // animation style come from com.quavatra.forum.R.
        final Dialog dialog = new Dialog(parent.getContext(), R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        View view = LayoutInflater.from(parent.getContext()).inflate(com.quavatra.forum.R.layout.pop_share_grid, null);
        final WarpLinearLayout toplayout = (WarpLinearLayout) view.findViewById(com.quavatra.forum.R.id.toplayout);
        if (status == 0) {
            toplayout.setGrivate(WarpLinearLayout.GRAVITY_CENTER);
        }

        if (status == 2) {
            toplayout.setGrivate(WarpLinearLayout.GRAVITY_CENTER);
        }
        view.findViewById(com.quavatra.forum.R.id.tvShareCancel).setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(com.quavatra.forum.R.id.layout1).setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dialog.dismiss();
                // A null or recycled bitmap cannot be sent, so the user sees a failure toast
                // instead; the dialog has already been dismissed either way.
                if (bitmap == null || bitmap.isRecycled()) {
                    ToastTool.showToast("分享失败");
                    return;
                }
                WeixinShareHelper.sendImgToWeiXin(parent, 0, bitmap);
            }
        });
        view.findViewById(com.quavatra.forum.R.id.layout2).setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dialog.dismiss();

                // This target reads the saved file rather than the bitmap, so the null and
                // recycled check used by layout1 does not apply here.
                File file = new File(CommonData.ALBUM_PATH + "share_img/share_img" + dateStr + ".png");
                WeixinShareHelper.sendImgToWeiXinLine(parent, file);
            }
        });
        View layout3 = view.findViewById(com.quavatra.forum.R.id.layout3);
        if (status == 2) {
            layout3.setVisibility(View.GONE);
        } else {
            layout3.setVisibility(View.VISIBLE);
        }

        layout3.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dialog.dismiss();
                String img = CommonData.ALBUM_PATH + "share_img/share_img" + dateStr + ".png";
                // The cast requires parent to sit in an Activity context; any other Context type
                // throws ClassCastException.
                QQShareHelper.shareImgToQQ((Activity) parent.getContext(), img);
            }
        });
        View layout4 = view.findViewById(com.quavatra.forum.R.id.layout4);
        // Hidden unconditionally, so its listener only runs if the visibility is changed
        // elsewhere.
        layout4.setVisibility(View.GONE);
        layout4.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dialog.dismiss();
                String img = CommonData.ALBUM_PATH + "share_img/share_img" + dateStr + ".png";
                QQShareHelper.shareImgToQzone((Activity) parent.getContext(), img);
            }
        });

        // Starts the spring animation on the row's children before the view is attached to the
        // dialog.
        doRebound(toplayout);
        Window window = dialog.getWindow();
        window.setWindowAnimations(com.quavatra.forum.R.style.PopupAnimation);
        WindowManager.LayoutParams params = window.getAttributes();
        // Bottom gravity with MATCH_PARENT width makes the dialog a full-width sheet along the
        // bottom edge; onWindowAttributesChanged applies the edited params.
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.onWindowAttributesChanged(params);
        dialog.setContentView(view);
    }


    /**
     * Unlike the dateStr overload, layout1 and layout2 both send the bitmap, with 0 and 1 as the
     * second argument, and both QQ targets read the fixed file share_img.png with no suffix; no
     * target is hidden and no spring animation runs.
     */
    public static void popShareImagePanel(final View parent, final Bitmap bitmap) {
        final PopupWindow sharePop = new PopupWindow();
        sharePop.setWidth(CommonData.screenWidth);
        sharePop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        sharePop.setFocusable(true);
        // An empty background drawable is set so that, together with setOutsideTouchable and
        // setFocusable, touches outside the window dismiss the popup.
        sharePop.setBackgroundDrawable(new BitmapDrawable());
        sharePop.setOutsideTouchable(true);
        sharePop.setAnimationStyle(com.quavatra.forum.R.style.PopupAnimation);

        View view = LayoutInflater.from(parent.getContext()).inflate(com.quavatra.forum.R.layout.pop_share_grid, null);
        view.findViewById(com.quavatra.forum.R.id.tvShareCancel).setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                sharePop.dismiss();
            }
        });
        view.findViewById(com.quavatra.forum.R.id.layout1).setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                sharePop.dismiss();
                if (bitmap == null || bitmap.isRecycled()) {
                    ToastTool.showToast("分享失败");
                    return;
                }
                WeixinShareHelper.sendImgToWeiXin(parent, 0, bitmap);
            }
        });

        view.findViewById(com.quavatra.forum.R.id.layout2).setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                sharePop.dismiss();
                if (bitmap == null || bitmap.isRecycled()) {
                    ToastTool.showToast("分享失败");
                    return;
                }
                WeixinShareHelper.sendImgToWeiXin(parent, 1, bitmap);
            }
        });

        view.findViewById(com.quavatra.forum.R.id.layout3).setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                sharePop.dismiss();
                String img = CommonData.ALBUM_PATH + "share_img/share_img.png";
                QQShareHelper.shareImgToQQ((Activity) parent.getContext(), img);
            }
        });

        view.findViewById(com.quavatra.forum.R.id.layout4).setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                sharePop.dismiss();
                String img = CommonData.ALBUM_PATH + "share_img/share_img.png";
                QQShareHelper.shareImgToQzone((Activity) parent.getContext(), img);
            }
        });
        sharePop.setContentView(view);
        // Shown at the bottom of the window that contains parent with zero offsets; the width
        // comes from CommonData.screenWidth rather than from the parent's width.
        sharePop.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Same PopupWindow panel as the two-argument overload, but the row is centred, both QQ targets
     * are hidden and the children slide in through doRebound.
     */
    public static void popShareImagePanel1(final View parent, final Bitmap bitmap) {
        final PopupWindow sharePop = new PopupWindow();
        sharePop.setWidth(CommonData.screenWidth);
        sharePop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        sharePop.setFocusable(true);
        sharePop.setBackgroundDrawable(new BitmapDrawable());
        sharePop.setOutsideTouchable(true);
        sharePop.setAnimationStyle(com.quavatra.forum.R.style.PopupAnimation);

        View view = LayoutInflater.from(parent.getContext()).inflate(com.quavatra.forum.R.layout.pop_share_grid, null);
        final WarpLinearLayout toplayout = view.findViewById(com.quavatra.forum.R.id.toplayout);
        toplayout.setGrivate(WarpLinearLayout.GRAVITY_CENTER);
        view.findViewById(com.quavatra.forum.R.id.tvShareCancel).setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                sharePop.dismiss();
            }
        });
        view.findViewById(com.quavatra.forum.R.id.layout1).setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                sharePop.dismiss();
                if (bitmap == null || bitmap.isRecycled()) {
                    ToastTool.showToast("分享失败");
                    return;
                }
                WeixinShareHelper.sendImgToWeiXin(parent, 0, bitmap);
            }
        });

        view.findViewById(com.quavatra.forum.R.id.layout2).setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                sharePop.dismiss();
                if (bitmap == null || bitmap.isRecycled()) {
                    ToastTool.showToast("分享失败");
                    return;
                }
                WeixinShareHelper.sendImgToWeiXin(parent, 1, bitmap);
            }
        });
        View layout3 = view.findViewById(com.quavatra.forum.R.id.layout3);
        layout3.setVisibility(View.GONE);
        layout3.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                sharePop.dismiss();
                String img = CommonData.ALBUM_PATH + "share_img/share_img.png";
                QQShareHelper.shareImgToQQ((Activity) parent.getContext(), img);
            }
        });
        View layout4 = view.findViewById(com.quavatra.forum.R.id.layout4);
        layout4.setVisibility(View.GONE);
        layout4.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                sharePop.dismiss();
                String img = CommonData.ALBUM_PATH + "share_img/share_img.png";
                QQShareHelper.shareImgToQzone((Activity) parent.getContext(), img);
            }
        });
        doRebound(toplayout);
        sharePop.setContentView(view);
        sharePop.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }


    /**
     * Shares a link rather than an image: each target receives url, title, content and img, with 0
     * and 1 choosing between the two Weixin calls. All four targets keep the visibility they have
     * in the layout, and the row keeps its default gravity.
     */
    public static void popSharePanel(final View parent, int[] status, final String url, final String title, final String content, final String img) {
        final Dialog dialog = new Dialog(parent.getContext(), com.quavatra.forum.R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        View view = LayoutInflater.from(parent.getContext()).inflate(com.quavatra.forum.R.layout.pop_share_grid, null);
        WarpLinearLayout toplayout = view.findViewById(com.quavatra.forum.R.id.toplayout);
        view.findViewById(com.quavatra.forum.R.id.tvShareCancel).setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(com.quavatra.forum.R.id.layout1).setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dialog.dismiss();
                WeixinShareHelper.sendToWeixin(parent.getContext(), 0, url, title, content, img);
            }
        });
        view.findViewById(com.quavatra.forum.R.id.layout2).setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dialog.dismiss();
                WeixinShareHelper.sendToWeixin(parent.getContext(), 1, url, title, content, img);
            }
        });
        view.findViewById(com.quavatra.forum.R.id.layout3).setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dialog.dismiss();
                QQShareHelper.shareUrlToQQ((Activity) parent.getContext(), url, title, content, img);
            }
        });
        view.findViewById(com.quavatra.forum.R.id.layout4).setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dialog.dismiss();
                QQShareHelper.shareUrlToQzone((Activity) parent.getContext(), url, title, content, img);
            }
        });
        doRebound(toplayout);
        Window window = dialog.getWindow();
        window.setWindowAnimations(com.quavatra.forum.R.style.PopupAnimation);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.onWindowAttributesChanged(params);
        dialog.setContentView(view);
    }

    public static void doRebound(ViewGroup viewGroup) {
        // Rebound's create takes main tension and friction, then attachment tension and friction;
        // each child's spring follows the one before it, which staggers the slide across the row.
        SpringChain chain = SpringChain.create(40, 6, 50, 7);
        int childCount = viewGroup.getChildCount();
        // One spring is added per direct child in child order, so spring i moves child i.
        for (int i = 0; i < childCount; i++) {
            final View view = viewGroup.getChildAt(i);
            chain.addSpring(new SimpleSpringListener() {
                @Override
                public void onSpringUpdate(Spring spring) {
                    float value = (float) spring.getCurrentValue();
                    view.setTranslationY(value);
                }
            });
        }
        List<Spring> springs = chain.getAllSprings();
        for (int i = 0; i < springs.size(); i++) {
            Spring spring = springs.get(i);
            // Each spring starts at 400, which its listener applies as a translationY offset in
            // pixels below the child's laid-out position.
            spring.setCurrentValue(400);
        }
        // Only the first spring is driven to 0, and the chain pulls the others after it in order;
        // a group with no children has no spring at index 0 to fetch.
        Spring firstSpring = chain.setControlSpringIndex(0).getControlSpring();
        firstSpring.setEndValue(0);
    }

    /**
     * Returns the src values of img tags in order of appearance; an empty string yields an empty
     * list, and a null string throws NullPointerException from matcher.
     */
    public static List<String> getImgStr(String htmlStr) {
        List<String> imagList = new ArrayList<>();
        Pattern p_image;
        Matcher m_image;
        // The greedy .* lets one match span several img tags on the same line, which the inner
        // scan then splits into separate sources; without DOTALL, tags on different lines are
        // matched separately.
        String regEx_img = "<img.*src=(.*?)[^>]*?>";
        p_image = Pattern.compile(regEx_img, Pattern.CASE_INSENSITIVE);
        m_image = p_image.matcher(htmlStr);
        while (m_image.find()) {
            // only scan the tag just found so earlier sources are not added again
            Matcher m = Pattern.compile("src=\"?(.*?)(\"|>|\\s+)").matcher(m_image.group());
            // The capture stops at the first quote, > or whitespace after src=, so src="a.png" and
            // src=a.png both give a.png; this pattern is case-sensitive, so an uppercase SRC=
            // inside a matched tag is not extracted.
            while (m.find()) {
                imagList.add(m.group(1));
            }
        }
        return imagList;
    }
}
