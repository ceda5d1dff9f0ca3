/*
 * Shows a fortune web page in an X5WebView, loading the intent's "url" extra or a built-in
 * fallback, and keeps the view hidden until loading reaches 100 without a network error. The
 * WebViewClient sends Alipay page links through the Alipay SDK interceptor and WeChat Pay links to
 * an external ACTION_VIEW intent. It also records the last link it handled in currentUrl for the
 * refresh button. The WebChromeClient drives the progress bar and, once progress passes 50, runs
 * scripts that strip some page elements. A host lookup, connect or timeout error swaps in an error
 * panel whose button reloads the starting url.
 */
package com.quavatra.anquanqi.h5;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.Toast;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.RhythmApp;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.x6.X5WebView;
import com.umeng.analytics.MobclickAgent;

public class FortuneActivity extends BaseSwipeBackActivity {

    private ImageView imgBack;
    private ProgressBar progressBar;
    private X5WebView webFortune;

    private LinearLayout fortune_webview_error;
    private Button fortune_error_refresh;

    //刷新按钮
    private TextView tvRefresh;

    private String url;
    /**
     * Holds the last link seen by shouldOverrideUrlLoading. It starts empty, so refresh falls back
     * to url until a link is followed.
     */
    private String currentUrl = "";

    private Context mContext;

    //加载失败
    private boolean isWebError = false;

    /**
     * One listener serves both the back image and the refresh text; their clicks arrive through
     * onNoDoubleClick.
     */
    private MyClickListener listener = new MyClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mContext is set before super.onCreate and is used later by the payment callbacks for
        // analytics events and toasts.
        mContext = this;
        super.onCreate(savedInstanceState);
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
            url = "https://www.koudaionline.net/yunshi.html";
        }

        // The WebView stays GONE until onProgressChanged reports 100 with no error flagged, so a
        // partly loaded page is never shown.
        webFortune.setVisibility(View.GONE);
        webFortune.loadUrl(url);
    }

    private void bindListener() {

        imgBack.setOnClickListener(listener);

        tvRefresh.setOnClickListener(listener);

        webFortune.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true while the activity is finishing cancels the navigation, so no
                // payment flow or page load starts on a closing screen.
                if (isFinishing()) {
                    return true;
                }

                // A repeat of the last URL is dropped while the WebView is already on it, so the
                // same link is never handled twice in a row here.
                if (currentUrl.equals(url) && url.equals(view.getUrl())) {
                    return true;
                }
                // This is recorded before the payment checks, so a payment link also becomes the
                // refresh target.
                currentUrl = url;

                // Any link containing the Alipay mobile host is claimed here, and the method
                // returns true whether or not the SDK takes over.
                if (url.contains("mclient.alipay.com")) {

                    if (!isFinishing()) {
                        final PayTask task = new PayTask(FortuneActivity.this);

                        // When the interceptor returns false, the WebView loads the link itself
                        // below. Otherwise the outcome arrives later in onPayResult.
                        boolean result = task.payInterceptorWithUrl(url, true, new H5PayCallback() {
                            @Override
                            public void onPayResult(final H5PayResultModel result) {
                                // 支付结果返回
                                String url = result.getReturnUrl();

                                // The WebView and toast work is posted to the UI thread through
                                // RhythmApp.runOnUiThread, because views must be touched there.
                                RhythmApp.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A non-empty return URL is treated as a finished payment,
                                        // so it is logged and loaded. An empty one shows the
                                        // failure toast instead.
                                        if (!TextUtils.isEmpty(url)) {
                                            //支付宝支付标志
                                            MobclickAgent.onEvent(mContext, "fortune_pay");

                                            webFortune.loadUrl(url);

                                        } else {
                                            Toast.makeText(mContext, "支付失败！", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                            }

                        });
                        if (!result) {
                            view.loadUrl(url);
                        }

                    }

                    // WeChat Pay links go to whichever app handles ACTION_VIEW for them. If no app
                    // can, startActivity throws, and the exception is caught and printed.
                    return true;
                } else if (url.contains("wx.tenpay.com")) {

                    if (!isFinishing()) {
                        try {
                            MobclickAgent.onEvent(mContext, "fortune_pay");

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    return true;
                }

                // All other links return false, so the WebView loads them itself.
                return false;
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // A finishing activity gets no error panel.
                if (isFinishing()) {
                    return;
                }

                //无网络
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP
                        || errorCode == WebViewClient.ERROR_CONNECT
                        || errorCode == WebViewClient.ERROR_TIMEOUT) {
                    // Only host lookup, connect and timeout codes reach this call; other error
                    // codes leave the current view as it is.
                    showErrorWebview();
                }
            }

        });

        webFortune.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);

                if (isFinishing()) {
                    return;
                }

                // The bar is made visible on every progress event, including after the previous
                // load hid it at 100.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);

                // Each progress event above 50 runs all five scripts again, so they usually run
                // several times per load. Each script removes the first element carrying its
                // class; if there is none, that script fails in the page without affecting the
                // others.
                if (progress > 50) {
                    //移除页面中不需要的元素
                    webFortune.loadUrl("javascript:(function(){document.getElementsByClassName(\"close_container\")[0].remove()})()");

                    webFortune.loadUrl("javascript:(function(){document.getElementsByClassName(\"liuyao_container\")[0].remove()})()");

                    webFortune.loadUrl("javascript:(function(){document.getElementsByClassName(\"share_header\")[0].remove()})()");

                    webFortune.loadUrl("javascript:(function(){document.getElementsByClassName(\"footer_severs\")[0].remove()})()");

                    webFortune.loadUrl("javascript:(function(){document.getElementsByClassName(\"zf weixin\")[0].remove()})()");
                }


                // At 100 the WebView is shown only if no network error was flagged, so after a
                // failed load the error panel stays in front.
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

        // Setting the flag stops onProgressChanged from showing the WebView again when the failed
        // load reaches 100.
        isWebError = true;

        webFortune.setVisibility(View.GONE);
        fortune_webview_error.setVisibility(View.VISIBLE);
        fortune_error_refresh.setVisibility(View.VISIBLE);

        // The listener is set again on every error. It clears the flag, hides the panel and
        // reloads the starting url rather than currentUrl.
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

        // Back steps through the WebView's history first and closes the screen only when there is
        // no earlier page.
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

            if (v == imgBack) {
                finish();
            } else if (v == tvRefresh) {
                //刷新当前界面

                if (!TextUtils.isEmpty(currentUrl)) {
                    // Refresh reloads the last followed link when there is one, otherwise the
                    // starting url.
                    webFortune.loadUrl(currentUrl);
                } else {
                    webFortune.loadUrl(url);
                }

            }
        }
    }
}
