/*
 * Displays a web page in an X5WebView, loaded from the "ad_detail_url" extra, with a load progress
 * bar. When the page title arrives, the header gets the part before the first separator and the
 * download button names the app after the last underscore. The button opens the market page of the
 * package stored in the "self_splash" value. Umeng session tracking is paired in onResume and
 * onPause.
 */
package com.quavatra.anquanqi.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.x6.X5WebView;
import com.umeng.analytics.MobclickAgent;

@SuppressWarnings("deprecation")
public class AdTextActivity extends BaseSwipeBackActivity {
    private TextView tvTitle;
    private ImageView imgBack;
    private X5WebView x5ADetailwebView;
    private ProgressBar progressBar;
    private Button btnDown;

    private String detailUrl = "";
    /**
     * One listener serves both the back image and the download button and branches on which view
     * was clicked.
     */
    private MyClickListener listener = new MyClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_text);
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        x5ADetailwebView = (X5WebView) findViewById(R.id.x5ADetailwebView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btnDown = (Button) findViewById(R.id.btnDown);
    }

    private void initData() {
        Intent intent = getIntent();
        String url = detailUrl = intent.getStringExtra("ad_detail_url");
        x5ADetailwebView.loadUrl(url);
    }

    private void bindListener() {
        imgBack.setOnClickListener(listener);
        btnDown.setOnClickListener(listener);

        x5ADetailwebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                // Web callbacks can arrive after finish(); returning early leaves the views of a
                // closing screen untouched.
                if (isFinishing()) {
                    return;
                }
                // The bar is made visible on every progress update and hidden again only when the
                // update reports 100.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                if (isFinishing()) {
                    return;
                }
                // lastIndexOf gives -1 when there is no "_", so + 1 starts at 0 and the whole
                // title is used. For "News-Site_Reader", appName is "Reader".
                String appName = title.substring(title.lastIndexOf("_") + 1, title.length());
                btnDown.setText("安装" + appName + "继续免费阅读");
                // The header is cut at whichever separator comes first. For "News-Site_Reader",
                // "-" at 4 comes before "_" at 9, so the header is "News".
                if (title.contains("_") && title.contains("-")) {
                    if (title.indexOf("_") > title.indexOf("-")) {
                        tvTitle.setText(title.substring(0, title.indexOf("-")));
                    } else {
                        tvTitle.setText(title.substring(0, title.indexOf("_")));
                    }
                } else if (title.contains("_")) {
                    tvTitle.setText(title.substring(0, title.indexOf("_")));
                } else if (title.contains("-")) {
                    tvTitle.setText(title.substring(0, title.indexOf("-")));
                } else if (title.contains("--")) {
                    tvTitle.setText(title.substring(0, title.indexOf("--")));
                } else {
                    tvTitle.setText(title);
                }
            }
        });

    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    private class MyClickListener extends NoDoubleViewClickListener {
        @Override
        public void onNoDoubleClick(View v) {
            if (v == imgBack) {
                finish();
            } else if (v == btnDown) {
                try {
                    MobclickAgent.onEvent(AdTextActivity.this, "doukou_bagua_open");
                    // self_splash must hold "|"-separated fields with the package id second. The
                    // pipe is escaped because split takes a regex, so "x|com.example.app" gives
                    // "com.example.app". A missing value or field throws, and the catch shows the
                    // same no-market toast after the event has already been logged.
                    String self_splash = RhythmUtil.getValue("self_splash");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + self_splash.split("\\|")[1]));
                    startActivity(intent);
                } catch (Exception e) {
                    ToastTool.showToast("您的手机上没有安装Android应用市场");
                    e.printStackTrace();
                }
            }
        }
    }
}
