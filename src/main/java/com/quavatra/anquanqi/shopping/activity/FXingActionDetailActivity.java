/*
 * Shows a product page from an intent URL in an X5WebView, with a title bar, a progress bar and an
 * error panel. The WebViewClient decides which links stay in the page. When the Taobao app is
 * installed, links may instead go to that app or to other apps; otherwise every link loads in
 * place. The WebChromeClient hides the WebView until loading completes, hides parts of the page
 * with scripts and trims the page title. Three fields are shared by these callbacks: detailUrl,
 * isLoadError and isWebError.
 */
package com.quavatra.anquanqi.shopping.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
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
import com.quavatra.base.util.ADFilterTool;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.x6.X5WebView;
import com.umeng.analytics.MobclickAgent;

/**
 * 商品详情
 */

public class FXingActionDetailActivity extends BaseSwipeBackActivity {

    private Context mContext;
    private ImageView imgBack, imgMenu;
    private TextView tvTitle;
    private ProgressBar progressBar;
    private X5WebView webShop;
    private LinearLayout detail_webview_error;
    private Button detail_error_refresh;
    private InputMethodManager imm;
    /**
     * The page to return to: set from the intent, updated when a shop page loads in the WebView,
     * reloaded after app hand-offs and by refresh, and checked for an http(s) scheme before the
     * error panel shows.
     */
    private String detailUrl = "";//详情地址
    private String content = "更多优惠商品，就在";//分享内容
    /**
     * Starts true, so a failed first load shows the error panel. It is cleared when a web link is
     * followed without the Taobao app, and after that connection errors no longer show the panel.
     */
    private boolean isLoadError = true;//是否加载网页错误
    /**
     * Set by showErrorWebview and cleared by refresh. While it is true, a finished load keeps the
     * WebView hidden.
     */
    private boolean isWebError = false;//网页加载错误

    private MyClickListener listener = new MyClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_5xing_shop);
        // Views must be looked up before initData and bindListener use them.
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgMenu = (ImageView) findViewById(R.id.imgMenu);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webShop = (X5WebView) findViewById(R.id.webShop);
        detail_webview_error = (LinearLayout) findViewById(R.id.detail_webview_error);
        detail_error_refresh = (Button) findViewById(R.id.detail_error_refresh);
    }

    private void initData() {
        MobclickAgent.onEvent(mContext, "shopping_open_action_detail");

        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        detailUrl = getIntent().getStringExtra("f_xing_detail_url");
        webShop.loadUrl(detailUrl);
    }

    private void bindListener() {
        webShop.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Errors that arrive after finish() are ignored. Only host-lookup, connect and
                // timeout failures switch to the error panel; other error codes leave the page as
                // it is.
                if (isFinishing()) return;
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT) { //断网或网络连接超时
                    showErrorWebview();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning true while finishing stops the navigation.
                if (isFinishing()) return true;
                isLoadError = true;
                // The redirect rules below apply only when the Taobao app is installed.
                if (RhythmUtil.isApkInstalled(FXingActionDetailActivity.this, "com.taobao.taobao")) {
                    // Shop pages stay in the WebView and become the page to return to.
                    if (url.contains("5xing.shop/index.php")) {
                        detailUrl = url;
                        return false;
                    }
                    // A status of -1 means no Taobao hand-off for this link. Any other status
                    // opens an http(s) link in the Taobao app, and status 2 also reloads
                    // detailUrl.
                    int status = ADFilterTool.isOpenTaobao(url);
                    if (status != -1 && (url.startsWith("http:") || url.startsWith("https:"))) {
                        url = "taobao:" + url.substring(url.indexOf("//"), url.length());
                        MobclickAgent.onEvent(mContext, "shopping_open_coupons");
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        mContext.startActivity(intent);
                        ((Activity) mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                        if (status == 2) {
                            webShop.loadUrl(detailUrl);
                        }
                        return true;
                    }
                    // Non-web schemes go to whatever app handles them. If starting that app
                    // throws, control falls through to reloading detailUrl.
                    if (!url.startsWith("http:") && !url.startsWith("https:")) {
                        try {
                            MobclickAgent.onEvent(mContext, "shopping_open_coupons");
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            mContext.startActivity(intent);
                            ((Activity) mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Any other http(s) link is blocked and the current product page is reloaded
                    // instead.
                    webShop.loadUrl(detailUrl);
                    return true;
                }
                // Reached only without the Taobao app. A web link clears isLoadError, and super's
                // default lets the WebView load the URL.
                if (url.startsWith("http:") || url.startsWith("https:")) isLoadError = false;
                detailUrl = url;
                return super.shouldOverrideUrlLoading(webView, url);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                                  String host, String realm) {
                // The request is always cancelled, so pages behind HTTP authentication do not
                // load.
                handler.useHttpAuthUsernamePassword();
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
            }
        });
        webShop.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                if (isFinishing()) return;
                // Every progress update shows the progress bar and hides the WebView until the
                // load reaches 100.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                webShop.setVisibility(View.GONE);
                // From half-way on, scripts hide the first weex-scroller element, the header and
                // the footer. They run again on every later update, and each is a separate call,
                // so a missing element does not stop the others.
                if (newProgress >= 50) {
                    webView.loadUrl("javascript:(function(){document.getElementsByClassName(\"weex-scroller\")[0].style.display = 'none'})()");
                    webView.loadUrl("javascript:(function(){document.getElementById(\"header\").style.display = 'none'})()");//隐藏顶部
                    webView.loadUrl("javascript:(function(){document.getElementById(\"footer\").style.display = 'none'})()");//隐藏底部
                }
                // At 100 the page is shown again, unless showErrorWebview has flagged an error.
                if (newProgress == 100) {
                    if (!isWebError) webShop.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView webView, String s) {
                super.onReceivedTitle(webView, s);
                if (isFinishing()) return;
                // The title is cut at whichever of '_' or '-' comes first. For example,
                // "Shoe-Shop_Mall" has '-' at 4 and '_' at 9, giving "Shoe". A title with neither
                // is shown whole.
                if (s.contains("_") && s.contains("-")) {
                    if (s.indexOf("_") > s.indexOf("-")) {
                        tvTitle.setText(s.substring(0, s.indexOf("-")));
                    } else {
                        tvTitle.setText(s.substring(0, s.indexOf("_")));
                    }
                } else if (s.contains("_")) {
                    tvTitle.setText(s.substring(0, s.indexOf("_")));
                } else if (s.contains("-")) {
                    tvTitle.setText(s.substring(0, s.indexOf("-")));
                } else if (s.contains("--")) {
                    tvTitle.setText(s.substring(0, s.indexOf("--")));
                } else {
                    tvTitle.setText(s);
                }
            }

        });
        imgBack.setOnClickListener(listener);
        imgMenu.setOnClickListener(listener);
    }

    private class MyClickListener extends NoDoubleViewClickListener {
        @Override
        public void onNoDoubleClick(View v) {
            // Back closes the activity; the menu icon calls share.
            if (v == imgBack) {
                finish();
            } else if (v == imgMenu) {
                share();
            }
        }
    }

    /**
     * 加载失败的页面
     */
    private void showErrorWebview() {
        // The panel appears only for an http(s) detailUrl while isLoadError is set. Setting
        // isWebError stops onProgressChanged from showing the WebView again.
        if ((detailUrl.startsWith("http:") || detailUrl.startsWith("https:")) && isLoadError) {
            isWebError = true;
            webShop.setVisibility(View.GONE);
            detail_webview_error.setVisibility(View.VISIBLE);
            detail_error_refresh.setVisibility(View.VISIBLE);
            detail_error_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refresh clears the flag first, so the reload can make the WebView visible
                    // again at 100.
                    isWebError = false;
                    detail_webview_error.setVisibility(View.GONE);
                    webShop.loadUrl(detailUrl);
                }
            });
        }
    }

    /**
     * 分享
     */
    private void share() {
        // Content longer than 100 characters is cut to its first 99. The default text is shorter
        // and passes unchanged.
        if (!TextUtils.isEmpty(content) && content.length() > 100) {
            content = content.substring(0, 99);
        }
        String url = CommonData.ALBUM_PATH;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking needs onResume and onPause paired for each activity.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With history, back steps within the WebView and super is skipped, so the activity
            // stays open. Otherwise the default back handling runs.
            if (webShop != null && webShop.canGoBack()) {
                webShop.goBack();
                return false;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
