/*
 * Shows a swipeable strip of ten daily picture cards, with today first and each later card one day
 * earlier, each card holding a date label, an image and a text. Card dates come from one shared
 * Calendar that setDateText moves back a day per call. Each date label's tag (yyyyMMdd) keys the
 * cached files that loadItem reads, or downloads in the background before posting the result back
 * to the UI thread. Swiping to another card reloads it and hides the animated swipe hint; the top
 * bar shares a screenshot of the current card, reports where its image is cached, or opens the QR
 * code screen. Two seconds after creation a follow prompt may appear, limited by two stored
 * preferences.
 */
package com.quavatra.anquanqi.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.RhythmApp;
import com.quavatra.anquanqi.net.OneServer;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.anquanqi.view.slideview.SlideBodyView1;
import com.quavatra.anquanqi.view.slideview.SlidePositionListener;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.FileUtils;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.ToastTool;
import com.quavatra.Tool.PopWindowsHelp;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

public class OneActivityTest extends BaseSwipeBackActivity {
    private SlideBodyView1 slideBody;
    private ImageView imgMenu, imgBack, imgNext,imgDownload;
    private LinearLayout layoutAttention;
    private Context context;
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, because that field runs from 1 for Sunday to 7
     * for Saturday.
     */
    private String weekdayNames[] = {"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};
    /**
     * Indexed directly by Calendar.MONTH, which is zero-based.
     */
    private String monthNames[] = {
            "JAN.", "FEB.", "MAR.", "APR.", "MAY.", "JUN.", "JUL.", "AUG.", "SEP.", "OCT.", "NOV.", "DEC."};

    /**
     * Shared cursor for card dates: setDateText reads it and then moves it one day back, so its
     * value depends on how many cards have been built so far.
     */
    private final Calendar calendar = Calendar.getInstance();
    private DisplayImageOptions imageOptions = null;
    private ButtonClickListener clickListener = new ButtonClickListener();
    private AnimationDrawable nextAnimation;
    /**
     * Index of the card on screen; the menu and download buttons read the card at this index, and
     * slideToIndex reloads only when it changes.
     */
    private int currentPosition = 0;
    /**
     * Built on the first prompt and reused afterwards; onDestroy dismisses it.
     */
    private Dialog attentionDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_test);
        MobclickAgent.onEvent(context, "OneActivity_onCreate");
        bindViews();
        // initViews needs the bound views, and setListeners runs last so swipe callbacks only ever
        // see fully built cards.
        initViews();
        setListeners();
        //显示每日一图弹确
        RhythmApp.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                // A rotation destroys this instance without finishing it; the new one shows its own.
                if (isFinishing() || isDestroyed())
                    return;
                showDailyDialog();
            }
        }, 2000);
    }


    private void bindViews() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgMenu = (ImageView) findViewById(R.id.imgMenu);
        imgNext = (ImageView) findViewById(R.id.imgNext);
        imgDownload = (ImageView) findViewById(R.id.imgDownload);
        slideBody = (SlideBodyView1) findViewById(R.id.body);
        layoutAttention = (LinearLayout) findViewById(R.id.layoutAttention);
    }


    private void initViews() {
        // Loader options shared by every card: one placeholder for loading, empty and failed
        // images, with memory and disk caching.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnLoading(R.drawable.icon_default_loading1)
                .showImageForEmptyUri(R.drawable.icon_default_loading1)
                .showImageOnFail(R.drawable.icon_default_loading1)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        // Set before populateItems builds the labels, so the dates and tags follow this zone
        // rather than the device zone.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        populateItems();
        // The swipe hint keeps animating until slideToIndex first sees a different card, then it
        // is stopped and hidden.
        imgNext.setImageResource(R.drawable.anim_one_next);
        nextAnimation = (AnimationDrawable) imgNext.getDrawable();
        nextAnimation.start();

    }


    private void setListeners() {
        imgBack.setOnClickListener(clickListener);
        imgMenu.setOnClickListener(clickListener);
        layoutAttention.setOnClickListener(clickListener);
        imgDownload.setOnClickListener(clickListener);
        slideBody.setSlidePositionListener(new SlidePositionListener() {
            @Override
            public void slideToPosition(float slidePercent) {

            }

            @Override
            public void slideToIndex(int slidePosition) {
                if (currentPosition != slidePosition) {
                    imgNext.setVisibility(View.GONE);
                    nextAnimation.stop();
                    currentPosition = slidePosition;
                    // Child indexes follow the item layout as the code reads it: 0 is the image, 1
                    // the text and 2 the date label whose tag keys the files.
                    TextView dateView = (TextView) ((RelativeLayout) slideBody.getChildAt(slidePosition)).getChildAt(2);
                    TextView descView = (TextView) ((RelativeLayout) slideBody.getChildAt(slidePosition)).getChildAt(1);
                    ImageView imageView = (ImageView) ((RelativeLayout) slideBody.getChildAt(slidePosition)).getChildAt(0);
                    // The first card is reloaded this way too when the user swipes back to it, so
                    // from then on it uses the tag files rather than the stored today values.
                    loadItem(imageView, dateView, descView, true);
                }
            }
        });
    }


    private void populateItems() {
        // Cards are built in order, so card i carries the date i days before today.
        for (int i = 0; i < 10; i++) {
            View view = LayoutInflater.from(context).inflate(R.layout.view_one_item, null);
            final ImageView imageView = (ImageView) view.findViewById(R.id.imgOneDetail);
            final TextView descView = (TextView) view.findViewById(R.id.tvOneDetail);
            final TextView dateView = (TextView) view.findViewById(R.id.tvDate);
            // Each call also moves the shared calendar back one day, so it must run exactly once
            // per card and in this order.
            setDateText(dateView);
            slideBody.addView(view);
            if (i == 0) {
                // Today's card reads stored today values instead of files; when either value is
                // empty, they are cleared and fetched again off the UI thread.
                String url = RhythmUtil.getTodayValue("img_url");
                final String txt = RhythmUtil.getTodayValue("forward");
                if (TextUtils.isEmpty(url) || TextUtils.isEmpty(txt)) {
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            RhythmUtil.clearToday();
                            // Only a "0" result counts as success; any other result leaves the
                            // card on its placeholder with no text.
                            if ("0".equals(OneServer.download(false))) {
                                RhythmApp.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String url = RhythmUtil.getTodayValue("img_url");
                                        String txt = RhythmUtil.getTodayValue("forward");
                                        ImageLoader.getInstance().displayImage(url, imageView, imageOptions);
                                        // Trims, then deletes every literal backslash-n pair, so
                                        // stored text "one\ntwo" (backslash and n as two
                                        // characters) is shown as "onetwo".
                                        String text = txt.trim();
                                        text = text.replaceAll("\\\\n", "");
                                        descView.setText(text);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    ImageLoader.getInstance().displayImage(url, imageView, imageOptions);
                    descView.setText(txt);
                }
            } else {
                // Earlier days go through the file cache keyed by their date tag.
                loadItem(imageView, dateView, descView, false);
            }
        }

    }


    /**
     * Shows a day's image and text from ALBUM_PATH under the hash codes of <tag>.jpg and <tag>.txt, downloading
     * them first when either file is missing.
     */
    private void loadItem(final ImageView imageView, final TextView dateView, final TextView descView, final boolean callWeb) {
        // The tag is the yyyyMMdd string from setDateText, so it must be set before this is
        // called.
        final String tag = dateView.getTag().toString();
        // File names are the decimal hashCode of the tag plus extension, giving one .txt path and
        // one .jpg path per tag under ALBUM_PATH; the download button looks up the same .jpg name.
        final File txtFile = new File(CommonData.ALBUM_PATH + (tag + ".txt").hashCode());
        final File imageFile = new File(CommonData.ALBUM_PATH + (tag + ".jpg").hashCode());
        // If either file is missing, the day's history is downloaded first; if both exist, they
        // are shown at once on the calling thread.
        if (!txtFile.exists() || !imageFile.exists()) {
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    if ("0".equals(OneServer.downloadHistory(tag))) {
                        RhythmApp.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The download can finish after the user has left, so writing into
                                // a finishing activity's views is skipped.
                                if (isFinishing())
                                    return;
                                ImageLoader.getInstance().displayImage("file://" + imageFile.getAbsolutePath(), imageView, imageOptions);
                                String txt = FileUtils.getInstance().readTxtFile(txtFile.getAbsolutePath());
                                String text = txt.trim();
                                text = text.replaceAll("\\\\n", "");
                                descView.setText(text);
                            }
                        });
                    }
                }
            });
        } else {
            ImageLoader.getInstance().displayImage("file://" + imageFile.getAbsolutePath(), imageView, imageOptions);
            String txt = FileUtils.getInstance().readTxtFile(txtFile.getAbsolutePath());
            String text = txt.trim();
            text = text.replaceAll("\\\\n", "");
            descView.setText(text);
        }
    }


    /**
     * Writes the calendar's current day into the label and its tag, then moves the calendar back
     * one day for the next card.
     */
    private void setDateText(TextView dateView) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        // The day number is enlarged by seven nested big tags, with month and weekday on the next
        // line; month index 2 and DAY_OF_WEEK 2 give "MAR.MONDAY".
        dateView.setText(Html.fromHtml("<big><big><big><big><big><big><big>" + day + "</big></big></big></big></big></big></big>" + "<br>" + monthNames[month] + weekdayNames[week - 1]));
        // Year, then two-digit month, then two-digit day: month index 8 and day 7 append "09" and
        // "07" to the year, and month index 9 or more needs no padding because it becomes 10 to
        // 12.
        dateView.setTag(year + "" + ((month >= 9) ? "" : "0") + ((month + 1)) +"" + ((day > 9) ? "" : "0") + day);
    }


    private class ButtonClickListener extends BaseClickListener {

        @Override
        public void onViewClick(View v) {
            if (v == imgBack) {
                onBackPressed();
            } else if (v == imgMenu) {
                // The current card's date tag both names the PNG and is passed to the share panel.
                final TextView tv = (TextView) ((RelativeLayout) slideBody.getChildAt(currentPosition)).getChildAt(2);
                final String finalPath = CommonData.ALBUM_PATH + "share_img/" + "share_img" + tv.getTag().toString() + ".png";
                final Bitmap shareImage = DisplayUtil.myShot(slideBody.getChildAt(currentPosition));
                // The PNG is written off the UI thread only when no file exists for that date, so
                // later shares skip the write while still showing a fresh screenshot.
                if (!new File(finalPath).exists()) {
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The file write and the share panel each get their own copy of the
                            // screenshot bitmap.
                            DisplayUtil.writeBitmap(CommonData.ALBUM_PATH + "share_img/", "share_img" + tv.getTag().toString() + ".png", shareImage.copy(shareImage.getConfig(), false));
                        }
                    });
                }
                PopWindowsHelp.popShareImagePanel(slideBody, shareImage.copy(shareImage.getConfig(), false), 0, tv.getTag().toString());
            } else if (v == layoutAttention) {
                Intent intent = new Intent(context, QRcodeActivity.class);
                context.startActivity(intent);
            } else if (v == imgDownload) {
                TextView tv = (TextView) ((RelativeLayout) slideBody.getChildAt(currentPosition)).getChildAt(2);
                // Nothing is copied here; the button only reports whether the cached image for the
                // current day exists and where it is.
                final File finalFile = new File(CommonData.ALBUM_PATH + (tv.getTag().toString() + ".jpg").hashCode());
                if (finalFile.exists()) {
                    ToastTool.showToast("已保存至" + finalFile.getAbsolutePath(), Toast.LENGTH_LONG);
                } else {
                    ToastTool.showToast("保存失败", Toast.LENGTH_SHORT);
                }
            }
        }
    }


    /**
     * Shows the follow prompt at most once per 24 hours, and never again once the user has tapped
     * its follow button.
     */
    private void showDailyDialog() {
        String isOpenMei = RhythmUtil.getValue("OPEN_MEI");
        String openTime = RhythmUtil.getValue("OPEN_MEI_TIME");
        long currentTimeMillis = System.currentTimeMillis();
        // With no stored time, lastTime stays 0, so the first run always passes the 24-hour check.
        long lastTime = 0;
        if (!TextUtils.isEmpty(openTime)) {
            lastTime = Long.parseLong(openTime);
        }
        //24小时弹一次
        if (currentTimeMillis - lastTime > 24 * 60 * 60 * 1000) {
            // OPEN_MEI becomes "true" only through the follow button below; closing the prompt
            // leaves it unset, so the prompt returns after another day.
            if (TextUtils.isEmpty(isOpenMei) || !"true".equals(isOpenMei)) {
                if (attentionDialog == null) {
                    attentionDialog = new Dialog(this);
                    View view = LayoutInflater.from(this).inflate(R.layout.view_meiriqian, null);
                    View close = view.findViewById(R.id.closeMei);
                    View atten = view.findViewById(R.id.attentionMei);
                    attentionDialog.setContentView(view);
                    close.setOnClickListener(new BaseClickListener() {
                        @Override
                        public void onViewClick(View v) {
                            attentionDialog.dismiss();
                        }
                    });
                    atten.setOnClickListener(new BaseClickListener() {
                        @Override
                        public void onViewClick(View v) {
                            Intent intent = new Intent(context, QRcodeActivity.class);
                            context.startActivity(intent);
                            attentionDialog.dismiss();
                            RhythmUtil.saveValue("OPEN_MEI", "true");
                            MobclickAgent.onEvent(context, "OPEN_MEI");
                        }
                    });
                }
                // A reused dialog is not shown twice, and never on a finishing activity.
                if (!attentionDialog.isShowing() && !isFinishing()) {
                    attentionDialog.show();
                }
                // The time is stored even when show was skipped; stored at 1,000 ms, the next
                // prompt needs the clock above 86,401,000 ms.
                RhythmUtil.saveValue("OPEN_MEI_TIME", currentTimeMillis + "");
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking is paired with onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

    }

    @Override
    protected void onDestroy() {
        // The daily prompt's window must not outlive the activity.
        if (attentionDialog != null) {
            attentionDialog.dismiss();
        }
        super.onDestroy();
    }
}
