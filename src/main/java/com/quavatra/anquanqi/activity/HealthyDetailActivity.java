/*
 * Shows one health article: its title comes from the "healthy_detail" extra, the heading from
 * "type", the keywords become tappable links and the HTML body is rendered with inline images. The
 * body and keywords are kept through RhythmUtil under keys built from the article id. A stored
 * body is shown at once; otherwise HealthyServer fetches the article, and the result is saved and
 * rendered, or error codes reveal a retry button that repeats the fetch. bindData turns the HTML
 * into text on ThreadPool, where imgGetter loads each image from the network, or from a local jpeg
 * copy when offline. A missing image re-runs the whole render, at most three times.
 */
package com.quavatra.anquanqi.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVUser;
import com.quavatra.addam.AdHelper1;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.listener.IHttpCallback;
import com.quavatra.anquanqi.model.HealthyDetailEntity;
import com.quavatra.anquanqi.model.HealthyEntity;
import com.quavatra.anquanqi.net.HealthyServer;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.anquanqi.vip.VipCenter;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.NetManager;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ThreadPool;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文字页面
 */
public class HealthyDetailActivity extends BaseSwipeBackActivity {
    private TextView tvTitle, tvHealthyTitle, tvHealthyContent;
    private ImageView imgBack;
    private HealthyDetailEntity healthyDetail;
    private ProgressBar progressBar;
    /**
     * id stays 0 when no HealthyEntity extra is given, so the storage keys become
     * "healthy_detail_0" and "healthy_detail_key0".
     */
    private int id, type;
    private LinearLayout layoutKey, detail_webview_error;
    private Button detail_error_refresh;
    private RelativeLayout layoutContent, layoutAd;
    /**
     * The latest body text, kept so that imgGetter can re-render it when an image fails.
     */
    private String detail = "";
    /**
     * One counter for every image and every render, so at most three re-renders ever happen during
     * this activity's life.
     */
    private int image_retry_counts = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_healthy_detail);

        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tvHealthyTitle = (TextView) findViewById(R.id.tvHealthyTitle);
        tvHealthyContent = (TextView) findViewById(R.id.tvHealthyContent);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        layoutKey = (LinearLayout) findViewById(R.id.layoutKey);
        layoutContent = (RelativeLayout) findViewById(R.id.layoutContent);
        detail_webview_error = (LinearLayout) findViewById(R.id.detail_webview_error);
        detail_error_refresh = (Button) findViewById(R.id.detail_error_refresh);
        layoutAd = (RelativeLayout) findViewById(R.id.layoutAd);
    }

    private void initData() {
        HealthyEntity healthy = (HealthyEntity) getIntent().getSerializableExtra("healthy_detail");
        if (healthy != null) {
            id = healthy.id;
            tvHealthyTitle.setText(healthy.title);
        }

        // With no extra the default 13 gives "两性情感"; any value other than 11, 7, 5 or 13 gives
        // "健康知识".
        type = getIntent().getIntExtra("type", 13);
        if (type == 11) {
            tvTitle.setText("减肥塑身");
        } else if (type == 7) {
            tvTitle.setText("私密生活");
        } else if (type == 5) {
            tvTitle.setText("女性保养");
        } else if (type == 13) {
            tvTitle.setText("两性情感");
        } else {
            tvTitle.setText("健康知识");
        }

        // Only the spinner is visible until either the stored body or the server response arrives.
        progressBar.setVisibility(View.VISIBLE);
        layoutContent.setVisibility(View.GONE);
        detail_webview_error.setVisibility(View.GONE);
        detail_error_refresh.setVisibility(View.GONE);

        // The body and keyword keys differ in form; for id 42 they are "healthy_detail_42" and
        // "healthy_detail_key42".
        detail = RhythmUtil.getValue("healthy_detail_" + id);
        // Runs even when no body is stored; an empty value leaves the keyword row unchanged.
        buildKeyWords(RhythmUtil.getValue("healthy_detail_key" + id));

        if (!TextUtils.isEmpty(detail)) {
            progressBar.setVisibility(View.GONE);
            layoutContent.setVisibility(View.VISIBLE);
            bindData(detail);
        } else {
            // The callback changes views directly, so it relies on being delivered on the UI
            // thread.
            HealthyServer.getHealthyDetailOnMainThread(new IHttpCallback() {
                @Override
                public void onResponse(Object response) {
                    progressBar.setVisibility(View.GONE);
                    String result = response.toString();
                    // The results "1", "-1" and "-2" are treated as failures; any other text is
                    // parsed as a HealthyDetailEntity JSON object.
                    if (result.equals("1") || result.equals("-1") || result.equals("-2")) {
                        detail_webview_error.setVisibility(View.VISIBLE);
                        detail_error_refresh.setVisibility(View.VISIBLE);
                    } else {
                        layoutContent.setVisibility(View.VISIBLE);
                        healthyDetail = JSONObject.parseObject(result, HealthyDetailEntity.class);
                        // The regex "\\\\" matches one backslash, so every backslash is removed;
                        // for example <img src=\"a.jpg\"> becomes <img src="a.jpg">.
                        healthyDetail.message = healthyDetail.message.replaceAll("\\\\", "");
                        detail = healthyDetail.message;
                        // Saved before rendering so that the next visit to this article skips the
                        // network.
                        RhythmUtil.saveValue("healthy_detail_key" + id, healthyDetail.keywords);
                        RhythmUtil.saveValue("healthy_detail_" + id, healthyDetail.message);
                        buildKeyWords(healthyDetail.keywords);
                        bindData(healthyDetail.message);
                    }
                }
            }, id);
        }

        // The banner is shown only when "check_info" is non-empty and isVip returns a non-zero
        // value; otherwise the ad area is hidden.
        if (!TextUtils.isEmpty(RhythmUtil.getValue("check_info")) && VipCenter.isVip(AVUser.getCurrentUser()) != 0) {
            AdHelper1.getInstance().showBanner(layoutAd, 100);
        } else {
            layoutAd.setVisibility(View.GONE);
        }
    }

    /**
     * One shared listener tells the back, retry and ad-area clicks apart by comparing view
     * identity.
     */
    private class MyClickListener extends NoDoubleViewClickListener {
        @Override
        public void onNoDoubleClick(View v) {
            if (v == imgBack) {
                HealthyDetailActivity.this.finish();
            } else if (v == detail_error_refresh) {
                progressBar.setVisibility(View.VISIBLE);
                detail_webview_error.setVisibility(View.GONE);
                detail_error_refresh.setVisibility(View.GONE);
                // Repeats the first fetch with the same id, and the same error codes again bring
                // back the retry button.
                HealthyServer.getHealthyDetailOnMainThread(new IHttpCallback() {
                    @Override
                    public void onResponse(Object response) {
                        progressBar.setVisibility(View.GONE);
                        String result = response.toString();
                        if (result.equals("1") || result.equals("-1") || result.equals("-2")) {
                            detail_webview_error.setVisibility(View.VISIBLE);
                            detail_error_refresh.setVisibility(View.VISIBLE);
                        } else {
                            layoutContent.setVisibility(View.VISIBLE);
                            healthyDetail = JSONObject.parseObject(result, HealthyDetailEntity.class);
                            healthyDetail.message = healthyDetail.message.replaceAll("\\\\", "");
                            detail = healthyDetail.message;
                            RhythmUtil.saveValue("healthy_detail_key" + id, healthyDetail.keywords);
                            RhythmUtil.saveValue("healthy_detail_" + healthyDetail.id, healthyDetail.message);
                            buildKeyWords(healthyDetail.keywords);
                            bindData(healthyDetail.message);
                        }
                    }
                }, id);
            } else if (v == layoutAd) {
                // A click on the ad container is passed to its first child; an empty container
                // ignores it.
                if (layoutAd.getChildCount() > 0) {
                    View child = layoutAd.getChildAt(0);
                    child.performClick();
                }
            }
        }
    }

    private MyClickListener listener = new MyClickListener();

    private void bindListener() {
        imgBack.setOnClickListener(listener);
        layoutAd.setOnClickListener(listener);
        detail_error_refresh.setOnClickListener(listener);
    }

    /**
     * Null or empty keywords leave the existing links as they are. Otherwise the row is rebuilt as
     * a label plus one link per space-separated word; "a b c" gives "a | ", "b | " and "c".
     */
    private void buildKeyWords(String keywords) {
        if (!TextUtils.isEmpty(keywords)) {
            layoutKey.removeAllViews();
            TextView tvLabel = new TextView(this);
            tvLabel.setTextColor(getResources().getColor(R.color.font_color));
            tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tvLabel.setText("关键词：");
            layoutKey.addView(tvLabel);

            String[] keyStr = keywords.split(" ");
            for (int i = 0; i < keyStr.length; i++) {
                final String key = keyStr[i];
                TextView tvKey = new TextView(this);
                tvKey.setTextColor(getResources().getColor(R.color.font_color));
                tvKey.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tvKey.setLines(1);//设置单行显示
                tvKey.setEllipsize(TextUtils.TruncateAt.END);//以省略号结尾
                if (i != keyStr.length - 1) {
                    tvKey.setText(key + " | ");
                } else {
                    tvKey.setText(key);
                }

                tvKey.setOnClickListener(new NoDoubleViewClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        Intent intent = new Intent(HealthyDetailActivity.this, HealthyKeyctivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("KEY_WORDS", key);
                        intent.putExtras(bundle);
                        HealthyDetailActivity.this.startActivity(intent);
                        // Opens the keyword listing and closes this page, so going back does not
                        // return to the article.
                        HealthyDetailActivity.this.finish();
                    }
                });

                layoutKey.addView(tvKey);
            }
        }
    }

    /**
     * Html.fromHtml calls this on the ThreadPool thread inside bindData, so the blocking image
     * load here stays off the UI thread.
     */
    private final Html.ImageGetter imgGetter = new Html.ImageGetter() {

        public Drawable getDrawable(String source) {
            Drawable drawable = getImageFromNetwork(source);

            if (drawable != null) {
                // The width is the screen width less 40dp and the height keeps the aspect ratio in
                // integer math; with a 1080px screen and 40dp equal to 120px the width is 960, and
                // a 600x300 image gets 960*300/600 = 480.
                drawable.setBounds(0, 0, CommonData.screenWidth - DisplayUtil.dip2px(40), (CommonData.screenWidth - DisplayUtil.dip2px(40)) * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                // Stored as the source URL's hashCode plus ".jpg", the same name that
                // getImageFromNetwork reads when offline, and written only if the file is not
                // already there.
                if (!new File(CommonData.ALBUM_PATH + "healthy_img/", String.valueOf(source.hashCode()) + ".jpg").exists()) {
                    DisplayUtil.writeBitmap(CommonData.ALBUM_PATH + "healthy_img/", String.valueOf(source.hashCode()) + ".jpg", bitmap);
                }
            } else {
                // A failed image re-renders the whole body, which requests every image again,
                // until the shared count reaches 3.
                if (image_retry_counts < 3) {
                    image_retry_counts++;
                    bindData(detail);
                }
            }

            return drawable;
        }
    };

    /**
     * The HTML is parsed on a worker thread because imgGetter blocks on I/O, and only setText is
     * posted back to the UI thread.
     */
    private void bindData(final String content) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final CharSequence chars = Html.fromHtml(content, imgGetter, null);
                HealthyDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvHealthyContent.setText(chars);
                    }
                });
            }
        });
    }

    private Drawable getImageFromNetwork(String url) {
        // When offline, the image can come only from the stored jpeg; if it was never saved, null
        // is returned and the retry logic in imgGetter applies.
        if (!NetManager.isNetworkAvailable(HealthyDetailActivity.this)) {
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync("file://" + CommonData.ALBUM_PATH + "healthy_img/" + String.valueOf(url.hashCode()) + ".jpg");
            if (bitmap != null) {
                return new BitmapDrawable(bitmap);
            } else {
                return null;
            }
        } else {
            // When online, the stored copy is never read and the image is always downloaded; any
            // exception gives null.
            HttpURLConnection conn = null;
            try {
                Drawable drawable = null;
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                drawable = Drawable.createFromStream(is, null);
                is.close();
                return drawable;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The connection is closed in finally, on success and on failure alike.
                if (conn != null)
                    conn.disconnect();
            }
            return null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This call and the one in onPause are a pair, so the analytics library can time each
        // visit to this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
