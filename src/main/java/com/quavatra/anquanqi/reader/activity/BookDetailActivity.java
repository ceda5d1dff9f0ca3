/*
 * Shows a book web page, taken from the "book_detail_url" extra, in an X5WebView. The screen adds
 * a progress bar, an error panel with a retry button, a trimmed title and a share menu. The
 * WebViewClient sends URLs containing a fixed host string to BookLoginActivity and adds the
 * channel query parameters to other links. It then sends book pages to ReadDetailActivity and
 * loads everything else in place. detailUrl is shared by the retry button, the share panel and
 * back-key handling, so it follows each in-place load. MobclickAgent records the open event plus
 * resume and pause.
 */
package com.quavatra.anquanqi.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavatra.Tool.PopWindowsHelp;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.activity.BookLoginActivity;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.x6.X5WebView;
import com.umeng.analytics.MobclickAgent;

public class BookDetailActivity extends BaseSwipeBackActivity {

    private Context mContext;
    private ImageView imgBack;
    private ImageView imgMenu;
    private TextView tvTitle;
    /**
     * Main-thread handler used only to delay revealing the web view after a load completes.
     */
    private Handler handler = new Handler();

    private ProgressBar progressBar;
    private X5WebView webBook;
    /**
     * Current page URL: it starts as the intent extra and is replaced on every in-place
     * navigation.
     */
    private String detailUrl = "";
    private LinearLayout detail_webview_error;
    private Button detail_error_refresh;
    /**
     * Set by showErrorWebview and cleared by retry. While it is true, a load reaching 100% does
     * not reveal the web view, so the error panel stays in front.
     */
    private boolean isWebError = false;
    private MyClickListener listener = new MyClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);

        // initHolder must run first, because initData and bindListener both use the views it
        // finds.
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgMenu = (ImageView) findViewById(R.id.imgMenu);
        tvTitle = (TextView) findViewById(R.id.tvTitle);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webBook = (X5WebView) findViewById(R.id.x5WebView);
        detail_webview_error = (LinearLayout) findViewById(R.id.detail_webview_error);
        detail_error_refresh = (Button) findViewById(R.id.detail_error_refresh);
    }

    private void initData() {
        MobclickAgent.onEvent(mContext, "open_book_detail");
        // A missing extra leaves detailUrl null; loadUrl is still called and the visibility check
        // below is skipped.
        detailUrl = getIntent().getStringExtra("book_detail_url");
        webBook.loadUrl(detailUrl);

        // A URL containing none of these path fragments starts hidden. Either way,
        // onProgressChanged hides the view while loading and reveals it after completion.
        if (detailUrl != null
                && !detailUrl.contains("/mybooks")
                && !detailUrl.contains("/bookList")
                && !detailUrl.contains("/cartoon")
                && !detailUrl.contains("/setting")
                && !detailUrl.contains("/login")
                && !detailUrl.contains("/signin")
                && !detailUrl.contains("/category/")
                && !detailUrl.contains("/monthly/")
                && !detailUrl.contains("/ranking/")
                && !detailUrl.contains("/recommend/")) {
            webBook.setVisibility(View.GONE);
        }
    }

    /**
     * 绑定事件
     */
    @JavascriptInterface
    private void bindListener() {
        webBook.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only host lookup, connection and timeout errors switch to the error panel; other
                // errors leave the page as it is.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT) {
                    showErrorWebview();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs containing this host string open the login screen instead of loading here.
                if (url.contains("sj.qq.com")) {
                    Intent intent = new Intent(mContext, BookLoginActivity.class);
                    mContext.startActivity(intent);
                    return true;
                }

                // The channel parameters are appended only once: after "?" if the URL has no query
                // yet, otherwise after "&". For example, ".../page" gains "?cpsChannelName=..."
                // and ".../page?a=1" gains "&cpsChannelName=...". A URL that already carries them
                // is left unchanged.
                if (!url.contains("cpsChannelName=YOUR_CPS_CHANNEL_NAME")) {
                    if (!url.contains("?"))
                        url = url + "?cpsChannelName=YOUR_CPS_CHANNEL_NAME&cpsChannelId=YOUR_CPS_CHANNEL_ID&hiddenLogo=true";
                    else
                        url = url + "&cpsChannelName=YOUR_CPS_CHANNEL_NAME&cpsChannelId=YOUR_CPS_CHANNEL_ID&hiddenLogo=true";
                }

                // Book pages without an exposure parameter open in ReadDetailActivity with the
                // tagged URL, and this screen stays on its current page.
                if (url.contains("/book/") && !url.contains("exposure=")) {
                    Intent intent = new Intent(mContext, ReadDetailActivity.class);
                    intent.putExtra("read_detail_url", url);

                    mContext.startActivity(intent);
                    return true;
                }

                // Tracking each in-place load lets retry, share and back handling refer to the
                // page actually shown.
                detailUrl = url;
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                handler.cancel();
            }
        });

        webBook.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (isFinishing())
                    return;

                // Network images are blocked on every progress callback below 100 and unblocked at
                // 100. The view is hidden on each callback and shown 1.5 seconds after completion
                // unless isWebError is set.
                webBook.getSettings().setBlockNetworkImage(true);
                //progressBar滚动条
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                webBook.setVisibility(View.GONE);
                if (newProgress == 100) {
                    webBook.getSettings().setBlockNetworkImage(false);
                    if (!isWebError)
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webBook.setVisibility(View.VISIBLE);
                            }
                        }, 1500);
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (isFinishing())
                    return;

                view.getUrl();
                // A title beginning with http is treated as a URL rather than a page title and is
                // not displayed.
                if (title.startsWith("http"))
                    return;

                if (title.contains("无弹窗"))
                    title = title.replaceAll("无弹窗", "");

                if (title.contains("小说全文阅读"))
                    title = title.replaceAll("小说全文阅读", "");

                // The title is cut before whichever of "-" or "_" comes first. For example,
                // "Name_Site-Other" shows "Name" and "Name-Author" shows "Name". A title with
                // neither character is shown whole after the two phrase removals.
                if (title.contains("-") && title.contains("_")) {
                    if (title.indexOf("-") > title.indexOf("_")) {
                        tvTitle.setText(title.substring(0, title.indexOf("_")));
                    } else {
                        tvTitle.setText(title.substring(0, title.indexOf("-")));
                    }
                } else if (title.contains("-")) {
                    tvTitle.setText(title.substring(0, title.indexOf("-")));
                } else if (title.contains("--")) {
                    tvTitle.setText(title.substring(0, title.indexOf("--")));
                } else if (title.contains("_")) {
                    tvTitle.setText(title.substring(0, title.indexOf("_")));
                } else {
                    tvTitle.setText(title);
                }
            }

        });

        imgBack.setOnClickListener(listener);
        imgMenu.setOnClickListener(listener);
    }

    private void showErrorWebview() {
        // Only http and https pages switch to the error panel; for other schemes nothing changes.
        if (detailUrl.startsWith("http:") || detailUrl.startsWith("https:")) {
            isWebError = true;
            webBook.setVisibility(View.GONE);
            detail_webview_error.setVisibility(View.VISIBLE);
            detail_error_refresh.setVisibility(View.VISIBLE);
            detail_error_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the flag before reloading lets the next completed load reveal the
                    // web view again.
                    isWebError = false;
                    detail_webview_error.setVisibility(View.GONE);
                    webBook.loadUrl(detailUrl);
                }
            });
        }
    }

    private class MyClickListener extends NoDoubleViewClickListener {

        @Override
        public void onNoDoubleClick(View v) {
            // The back image closes the screen and the menu image opens the share panel.
            if (v == imgBack) {
                finish();
            } else if (v == imgMenu) {
                share();
            }
        }
    }

    private void share() {
        // Shares the current detailUrl with the displayed title, a fixed description and a fixed
        // icon.
        PopWindowsHelp.popSharePanel(imgMenu, null, detailUrl, tvTitle.getText().toString(), "更多你喜欢的小说", "https://file.appfiles.example/icon/anquanqi_icon.png");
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


    /**
     * 重写onKeyDown,监听系统中的返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On an empty detailUrl or one containing /Home/ or /Class/, back leaves the screen.
            // Otherwise it steps back in web history when possible and returns false, so the
            // activity is not finished.
            if (TextUtils.isEmpty(detailUrl) || detailUrl.contains("/Home/") || detailUrl.contains("/Class/")) {
                return super.onKeyDown(keyCode, event);
            } else {
                if (webBook != null && webBook.canGoBack()) {
                    webBook.goBack();// 返回前一个页面
                    return false;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
