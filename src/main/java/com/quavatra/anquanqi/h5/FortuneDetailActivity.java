/*
 * Shows a fortune web page in an X5WebView, loading the intent's "url" extra or a built-in
 * fallback, with the page hidden until loading reaches 100 without a network error. A link to
 * either the WeChat Pay or the Alipay host opens through an ACTION_VIEW intent, and the screen
 * then closes. No current link is tracked: the refresh text reloads whatever page the WebView
 * shows, while the error panel's button reloads the starting url. Once progress passes 50, scripts
 * remove some elements from the page.
 */
package com.quavatra.anquanqi.h5;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.x6.X5WebView;
import com.umeng.analytics.MobclickAgent;

public class FortuneDetailActivity extends BaseSwipeBackActivity {

    private ImageView imgBack;
    private ProgressBar progressBar;
    private X5WebView webFortune;

    private LinearLayout fortune_webview_error;
    private Button fortune_error_refresh;

    //刷新按钮
    private TextView tvRefresh;

    private String url;

    //加载失败
    private boolean isWebError = false;

    private MyClickListener listener = new MyClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the activity_fortune layout, so the view ids looked up below are the same ones
        // FortuneActivity uses.
        setContentView(R.layout.activity_fortune);

        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {

        imgBack = (ImageView) findViewById(R.id.imgBack);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        webFortune = (X5WebView) findViewById(R.id.webFortune);

        fortune_webview_error = (LinearLayout) findViewById(R.id.fortune_webview_error);

        fortune_error_refresh = (Button) findViewById(R.id.fortune_error_refresh);

        tvRefresh = (TextView) findViewById(R.id.tvRefresh);
    }

    private void initData() {

        url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            // Used when the intent carries no "url" extra or an empty one.
            url = "https://www.yixueqm.com/zhiming/index.php/Home-Bzjp-index?channel=qudao70";
        }

        // Hidden until onProgressChanged reports 100 with no error flagged.
        webFortune.setVisibility(View.GONE);
        webFortune.loadUrl(url);
    }

    private void bindListener() {

        imgBack.setOnClickListener(listener);

        tvRefresh.setOnClickListener(listener);

        webFortune.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true while the activity is finishing cancels the navigation, so
                // nothing new starts.
                if (isFinishing()) {
                    return true;
                }

                // Both payment hosts are matched as substrings anywhere in the link. Unlike
                // FortuneActivity, no Alipay SDK is involved here; both kinds go to an external
                // app.
                if (url.contains("wx.tenpay.com") || url.contains("mclient.alipay.com")) {

                    if (!isFinishing()) {
                        try {
                            MobclickAgent.onEvent(FortuneDetailActivity.this, "fortune_pay");

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // finish runs even when no app could open the link, so any payment link closes
                    // this screen.
                    finish();
                    return true;
                }

                // All other links return false, so the WebView loads them itself.
                return false;
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                if (isFinishing()) {
                    return;
                }

                //无网络
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP
                        || errorCode == WebViewClient.ERROR_CONNECT
                        || errorCode == WebViewClient.ERROR_TIMEOUT) {
                    // Only host lookup, connect and timeout codes reach this call; other errors
                    // leave the page as it is.
                    showErrorWebview();
                }
            }

        });

        webFortune.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView webView, int progress) {
                super.onProgressChanged(webView, progress);

                if (isFinishing()) {
                    return;
                }

                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);

                // Each progress event above 50 runs the three scripts again. A script whose class
                // is missing from the page fails there without stopping the others.
                if (progress > 50) {
                    //移除页面中不需要的元素
                    webFortune.loadUrl("javascript:(function(){document.getElementsByClassName(\"share_header\")[0].remove()})()");

                    webFortune.loadUrl("javascript:(function(){document.getElementsByClassName(\"footer_severs\")[0].remove()})()");

                    // webView is the view this client is attached to, so this call targets the
                    // same page as the two calls above.
                    webView.loadUrl("javascript:(function(){document.getElementsByClassName(\"zf weixin\")[0].remove()})()");
                }


                // At 100 the page is revealed only if no network error was flagged; the bar is
                // hidden either way.
                if (progress == 100) {
                    if (!isWebError) {
                        webFortune.setVisibility(View.VISIBLE);
                    }

                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

        });

    }

    //加载错误显示的界面
    private void showErrorWebview() {

        // The flag keeps the WebView hidden when the failed load later reaches 100.
        isWebError = true;

        webFortune.setVisibility(View.GONE);
        fortune_webview_error.setVisibility(View.VISIBLE);
        fortune_error_refresh.setVisibility(View.VISIBLE);

        // Set again on every error. The button clears the flag, hides the panel and reloads the
        // starting url, not the page that failed.
        fortune_error_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isWebError = false;
                fortune_webview_error.setVisibility(View.GONE);

                //刷新重新加载
                webFortune.loadUrl(url);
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back walks the WebView's history first and closes the screen only when there is no
        // earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webFortune.canGoBack()) {
                webFortune.goBack();
            } else {
                finish();
            }
        }

        return false;
    }

    private class MyClickListener extends NoDoubleViewClickListener {

        @Override
        public void onNoDoubleClick(View v) {

            // Back closes the screen. Refresh calls reload, which repeats the page currently shown
            // rather than the starting url.
            if (v == imgBack) {
                finish();
            } else if (v == tvRefresh) {
                //刷新当前界面
                webFortune.reload();
            }
        }
    }
}
