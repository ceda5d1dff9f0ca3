/*
 * Shows a swipeable stack of ten daily pages, each with an image, a text passage and a date,
 * starting from today and going back one day per page. onCreate finds the views, then initData
 * either builds the pages or, when storage permission is missing, asks for it and builds them in
 * onActivityResult once it is granted. Page content comes from today's stored values for the first
 * page, or from per-date text and image files under the album path, downloaded on a thread pool
 * when absent and applied on the UI thread. Sliding reloads the newly shown page, and one click
 * listener handles back, sharing a screenshot, saving the image and opening the QR screen.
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

import com.quavatra.Tool.PopWindowsHelp;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.RhythmApp;
import com.quavatra.anquanqi.net.OneServer;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.anquanqi.view.slideview.SlideBodyView1;
import com.quavatra.anquanqi.view.slideview.SlidePositionListener;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.permission.PermissionsActivity;
import com.quavatra.base.permission.PermissionsChecker;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.FileUtils;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.ToastTool;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

public class OneActivity extends BaseSwipeBackActivity {

    private Context mContext;

    private ImageView imgBack, imgMenu, imgNext, imgDownload;

    private LinearLayout layoutAttention;

    private SlideBodyView1 body;

    /**
     * Passed to PermissionsActivity and matched again in onActivityResult, so both sides must use
     * this same value.
     */
    private final int REQUEST_CODE = 0;

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, since that field runs from 1 for Sunday to 7 for
     * Saturday, which matches this array's order.
     */
    private String[] weeks = {"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};
    /**
     * Indexed directly by Calendar.MONTH, which is zero-based, so index 0 is January.
     */
    private String[] months = {"JAN.", "FEB.", "MAR.", "APR.", "MAY.", "JUN.", "JUL.", "AUG.", "SEP.", "OCT.", "NOV.", "DEC."};

    /**
     * Shared date cursor: each formatDate call reads it and then moves it back one day, so pages
     * get successively earlier dates in the order they are built; nothing here resets it.
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * Built in initData and shared by every displayImage call in this activity.
     */
    private DisplayImageOptions options = null;

    /**
     * One instance serves all four clickable views and tells them apart by identity.
     */
    private MyClickListener listener = new MyClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = OneActivity.this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one);
        MobclickAgent.onEvent(mContext, "OneActivity_onCreate");
        // initData and bindListener use the views looked up here, so initHolder must run first.
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgMenu = (ImageView) findViewById(R.id.imgMenu);
        imgNext = (ImageView) findViewById(R.id.imgNext);
        imgDownload = (ImageView) findViewById(R.id.imgDownload);
        body = (SlideBodyView1) findViewById(R.id.body);
        layoutAttention = (LinearLayout) findViewById(R.id.layoutAttention);
        layoutAttention.setVisibility(View.GONE);
    }

    /**
     * Kept in a field so showFileDialog can dismiss a previous instance and the button callbacks
     * can close it.
     */
    private Dialog fileDialog;

    /**
     * The arrow animation on imgNext; it is stopped the first time the user slides to a different
     * page.
     */
    private AnimationDrawable animationDrawable;

    private PermissionsChecker mPermissionsChecker;

    private String[] permissions = new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    private void initData() {
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        // Set before addPager calls formatDate, so page dates follow UTC+8 days rather than the
        // device zone; setTimeZone keeps the same instant and recomputes the date fields.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));

        imgNext.setImageResource(R.drawable.anim_one_next);
        // The cast relies on anim_one_next being an animation-list drawable; it keeps running
        // until slideToIndex stops it.
        animationDrawable = (AnimationDrawable) imgNext.getDrawable();
        animationDrawable.start();

        mPermissionsChecker = new PermissionsChecker(this);
        // Without write access no pages are built yet, and the menu and arrow stay hidden until
        // onActivityResult reports a grant.
        if (mPermissionsChecker.lacksPermissions(permissions)) {
            imgNext.setVisibility(View.GONE);
            imgMenu.setVisibility(View.GONE);
            showFileDialog();
        } else {
            imgNext.setVisibility(View.VISIBLE);
            imgMenu.setVisibility(View.VISIBLE);
            // Runs synchronously before addPager, so it completes before loadImage checks the
            // album path for cached files.
            FileUtils.getInstance().deleteFiles(CommonData.ALBUM_PATH, ".txt", ".jpg");
            addPager();
        }
    }

    private void showFileDialog() {
        // Dismissing an earlier dialog first keeps repeated calls from stacking dialog windows.
        if (fileDialog != null) {
            fileDialog.dismiss();
            fileDialog = null;
        }
        fileDialog = new Dialog(this, R.style.MyDialog);
        fileDialog.setContentView(R.layout.view_location_notice_dialog);
        TextView tvNoticeContent = (TextView) fileDialog.findViewById(R.id.tvNoticeContent);
        TextView tvSettingsOk = (TextView) fileDialog.findViewById(R.id.tvSettingsOk);
        TextView tvSettingsCancel = (TextView) fileDialog.findViewById(R.id.tvSettingsCancel);

        tvNoticeContent.append("为了存储图片，降低流量消耗，提供给用户最优质的体验，需要您授权开启存储权限！");

        tvSettingsCancel.setText("再想想");
        // Cancelling only closes the dialog; no pages are built and the menu stays hidden for this
        // activity instance.
        tvSettingsCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileDialog.dismiss();
            }
        });

        tvSettingsOk.setText("同意并继续");
        tvSettingsOk.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                fileDialog.dismiss();
                // The outcome arrives in onActivityResult under REQUEST_CODE.
                PermissionsActivity.startActivityForResult(OneActivity.this, REQUEST_CODE, null, permissions);
            }
        });
        // Back presses and outside touches cannot close it; only the two buttons do.
        fileDialog.setCancelable(false);
        // Showing a dialog for a finishing activity would fail to attach its window, so it is
        // skipped then.
        if (!fileDialog.isShowing() && !isFinishing()) {
            fileDialog.show();
        }
    }

    /**
     * Index of the page on screen; starts at 0 to match the first page and is what the menu and
     * download clicks use to pick their page.
     */
    private int mIndex = 0;

    private void bindListener() {
        imgBack.setOnClickListener(listener);
        imgMenu.setOnClickListener(listener);
        layoutAttention.setOnClickListener(listener);
        imgDownload.setOnClickListener(listener);
        body.setSlidePositionListener(new SlidePositionListener() {
            @Override
            public void slideToIndex(int index) {
                // Repeated callbacks for the same index are ignored, so a page is reloaded only
                // when the shown index changes.
                if (mIndex != index) {
                    imgNext.setVisibility(View.GONE);
                    animationDrawable.stop();
                    mIndex = index;
                    // Child positions follow view_one_item: 0 is the image, 1 the text and 2 the
                    // date view whose tag holds the yyyyMMdd key.
                    final TextView tvDate = (TextView) ((RelativeLayout) body.getChildAt(index)).getChildAt(2);
                    TextView tvOneDetail = (TextView) ((RelativeLayout) body.getChildAt(index)).getChildAt(1);
                    ImageView imgOneDetail = (ImageView) ((RelativeLayout) body.getChildAt(index)).getChildAt(0);
                    // Reloads on every visit; when both cached files exist this is a direct read,
                    // otherwise another download starts.
                    loadImage(imgOneDetail, tvDate, tvOneDetail, true);
                }
            }

            @Override
            public void slideToPosition(float position) {

            }
        });
    }

    private void addPager() {
        // Pages are built in order, so formatDate gives page 0 today and pages 1 to 9 the nine
        // previous days.
        for (int i = 0; i < 10; i++) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.view_one_item, null);
            final ImageView imgOneDetail = (ImageView) view.findViewById(R.id.imgOneDetail);
            final TextView tvOneDetail = (TextView) view.findViewById(R.id.tvOneDetail);
            final TextView tvDate = (TextView) view.findViewById(R.id.tvDate);
            // Must run before loadImage below, which reads the tag this call sets.
            formatDate(tvDate);
            body.addView(view);
            if (i == 0) {
                String url = RhythmUtil.getTodayValue("img_url");
                String content = RhythmUtil.getTodayValue("forward");
                // Stored values for today are shown at once; if either is empty they are cleared
                // and fetched again in the background.
                if (TextUtils.isEmpty(url) == false && TextUtils.isEmpty(content) == false) {
                    ImageLoader.getInstance().displayImage(url, imgOneDetail, options);
                    tvOneDetail.setText(content);
                } else {
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            RhythmUtil.clearToday();
                            String stringResult = OneServer.download(false);
                            // Any result other than "0" leaves this page blank, with no retry
                            // here.
                            if ("0".equals(stringResult)) {
                                RhythmApp.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String url = RhythmUtil.getTodayValue("img_url");
                                        String content = RhythmUtil.getTodayValue("forward");
                                        ImageLoader.getInstance().displayImage(url, imgOneDetail, options);
                                        // The regex matches a literal backslash followed by n, so
                                        // escaped line-break markers are removed outright: the
                                        // text a\nb becomes ab, not two lines.
                                        content = content.trim().replaceAll("\\\\n", "");
                                        tvOneDetail.setText(content);
                                    }
                                });
                            }
                        }
                    });
                }
            } else {
                loadImage(imgOneDetail, tvDate, tvOneDetail, false);
            }
        }
    }

    private void loadImage(final ImageView img, final TextView tvDate, final TextView textDetail, boolean isNext) {
        // Throws if this view was never tagged; addPager tags every page through formatDate before
        // loading it.
        final String tag = tvDate.getTag().toString();
        String txtName = tag + ".txt";
        String jpgName = tag + ".jpg";
        // cached files are stored under the hash code of their name
        final File txtFile = new File(CommonData.ALBUM_PATH + txtName.hashCode());
        final File jpgFile = new File(CommonData.ALBUM_PATH + jpgName.hashCode());
        // Both files must exist; if either one is missing the pair is requested again.
        if (txtFile.exists() && jpgFile.exists()) {
            ImageLoader.getInstance().displayImage("file://" + jpgFile.getAbsolutePath(), img, options);
            String mssPost = FileUtils.getInstance().readTxtFile(txtFile.getAbsolutePath());
            mssPost = mssPost.trim();
            mssPost = mssPost.replaceAll("\\\\n", "");
            textDetail.setText(mssPost);
        } else {
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Only a "0" result triggers the UI update, which then reads the same two
                    // paths computed above.
                    String stringResult = OneServer.downloadHistory(tag);
                    if ("0".equals(stringResult)) {
                        RhythmApp.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The activity may have closed during the download, in which case
                                // its views are left untouched.
                                if (isFinishing())
                                    return;
                                ImageLoader.getInstance().displayImage("file://" + jpgFile.getAbsolutePath(), img, options);
                                String mssPost = FileUtils.getInstance().readTxtFile(txtFile.getAbsolutePath());
                                mssPost = mssPost.trim();
                                mssPost = mssPost.replaceAll("\\\\n", "");
                                textDetail.setText(mssPost);
                            }
                        });
                    }
                }
            });
        }
    }

    // Shows the calendar's current date, tags the view with yyyyMMdd and steps the calendar back one day
    private void formatDate(TextView tvDate) {
        // The fields are read before the calendar moves back, so this page shows the date before
        // the decrement.
        int nowYear = calendar.get(Calendar.YEAR);
        int nowMonth = calendar.get(Calendar.MONTH);
        int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        calendar.add(Calendar.DATE, -1);
        String result = "<big><big><big><big><big><big><big>" + nowDay + "</big></big></big></big></big></big></big><br>";
        // For MONTH 2 and DAY_OF_WEEK 1 this appends MAR.SUNDAY below the enlarged day number.
        result += months[nowMonth] + weeks[week - 1];
        tvDate.setText(Html.fromHtml(result));
        // Month and day are zero-padded to two digits; because MONTH is zero-based, nowMonth 8
        // gives 09 and nowMonth 9 gives 10, while day 5 gives 05.
        String nowDate = nowYear + "" + (nowMonth >= 9 ? "" : "0") + (nowMonth + 1) + "" + (nowDay > 9 ? "" + nowDay : "0" + nowDay);
        tvDate.setTag(nowDate);
    }

    private class MyClickListener extends NoDoubleViewClickListener {

        @Override
        public void onNoDoubleClick(View v) {

            if (v == imgBack) {

                finish();

            } else if (v == imgMenu) {

                // Uses mIndex, so sharing targets whichever page slideToIndex last recorded.
                final TextView date = (TextView) ((RelativeLayout) body.getChildAt(mIndex)).getChildAt(2);
                final String currentTutu = CommonData.ALBUM_PATH + "share_img/share_img" + date.getTag().toString() + ".png";
                // The screenshot is taken on the UI thread before any background work starts.
                final Bitmap shareBitmap = DisplayUtil.myShot(body.getChildAt(mIndex));

                // The PNG is written once per date; later shares of the same page find the file
                // and skip the write.
                if (!new File(currentTutu).exists()) {
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The background write gets its own immutable copy, separate from the
                            // one handed to the share panel below.
                            DisplayUtil.writeBitmap(CommonData.ALBUM_PATH + "share_img/", "share_img" + date.getTag().toString() + ".png", shareBitmap.copy(shareBitmap.getConfig(), false));
                        }
                    });
                }
                PopWindowsHelp.popShareImagePanel(body, shareBitmap.copy(shareBitmap.getConfig(), false), 0, date.getTag().toString());

            } else if (v == layoutAttention) {

                Intent intent = new Intent(mContext, QRcodeActivity.class);
                mContext.startActivity(intent);

            } else if (v == imgDownload) {

                TextView tvDate = (TextView) ((RelativeLayout) body.getChildAt(mIndex)).getChildAt(2);
                String tag = tvDate.getTag().toString();
                String jpgName = tag + ".jpg";
                // Copies the hash-named cached image for this date to tag.png in the album path;
                // the toast then reports whether that target file exists.
                FileUtils.getInstance().copyFile(CommonData.ALBUM_PATH + jpgName.hashCode(), CommonData.ALBUM_PATH + tag + ".png");
                File toastFile = new File(CommonData.ALBUM_PATH + tag + ".png");
                if (toastFile.exists()) {
                    ToastTool.showToast("已保存至" + toastFile.getAbsolutePath(), Toast.LENGTH_LONG);
                }else{
                    ToastTool.showToast("保存失败", Toast.LENGTH_SHORT);
                }

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each analytics onResume here is paired with the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a granted result builds the pages; any other result leaves the arrow and menu
        // hidden and no pages built.
        if (requestCode == REQUEST_CODE && resultCode == PermissionsActivity.PERMISSIONS_GRANTED) {
            FileUtils.getInstance().createRootFile("Rhythm/");
            imgNext.setVisibility(View.VISIBLE);
            imgMenu.setVisibility(View.VISIBLE);
            addPager();
        }
    }
}
