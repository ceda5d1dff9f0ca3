/*
 * Embeds a pull-to-refresh WebView that shows a novel listing page and hands book links off to
 * other screens. The constructor inflates the layout and loads the given url. It uses cache-first
 * mode when the previous load, stored under "last_time" through RhythmUtil, was at most ten
 * minutes ago. Link clicks go to BookLoginActivity for the login host, load in place for ranking,
 * category and monthly lists, go to ReadDetailActivity for "/book/" links without "exposure=", and
 * go to BookDetailActivity for result in every other case. The context must be an Activity,
 * because the callbacks cast it, and the host uses canGoBack and goBack for back navigation.
 */
package com.quavatra.anquanqi.reader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.activity.BookLoginActivity;
import com.quavatra.anquanqi.reader.activity.BookDetailActivity;
import com.quavatra.anquanqi.reader.activity.ReadDetailActivity;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.x6.X5WebView;

public class NovelView extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener {
    private Context mContext;
    /**
     * 控件
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private X5WebView webNovel;
    private LinearLayout detail_webview_error;
    private Button detail_error_refresh;

    /**
     * 自定义变量
     */
    private String url = "";
    private String content = "";
    /**
     * Request code for BookDetailActivity, so the host Activity can recognise the result in
     * onActivityResult.
     */
    public static int REQUEST_CODE = 1001;
    private boolean isWebError = false;//是否网络异常
    /**
     * True while a load started by this view (initial, refresh or retry) is running. A link that
     * opens another screen sets it to false, so progress updates stop showing the bar.
     */
    private boolean isHide = true;

    public NovelView(Context context, String url) {
        super(context);
        this.mContext = context;
        this.url = url;
        LayoutInflater.from(context).inflate(R.layout.view_novel, this);
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.title_bg_color);
        progressBar = findViewById(R.id.progressBar);
        webNovel = findViewById(R.id.webNovel);
        detail_webview_error = findViewById(R.id.detail_webview_error);
        detail_error_refresh = findViewById(R.id.detail_error_refresh);
    }

    private void initData() {
        webNovel.setScrollControl(swipeRefreshLayout);
        // Hidden until the first load reaches 100% in onProgressChanged.
        webNovel.setVisibility(View.GONE);
        String last_time = RhythmUtil.getValue("last_time");
        // Example: if "last_time" is 5 minutes old, 300000 <= 600000 and cache-first mode is used;
        // if it is 11 minutes old, the default mode stays.
        if (!TextUtils.isEmpty(last_time) && System.currentTimeMillis() - Long.parseLong(last_time) <= (10 * 60 * 1000)) {
            //设置 缓存模式
            webNovel.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // Saved after the check, so the next NovelView compares against this load.
        RhythmUtil.saveValue("last_time", System.currentTimeMillis() + "");
        webNovel.loadUrl(url);
    }

    private void bindListener() {
        swipeRefreshLayout.setOnRefreshListener(this);
        webNovel.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (((Activity) mContext).isFinishing()) {
                    return true;
                }
                if (url.contains("sj.qq.com")) {
                    //到QQ登录界面
                    Intent intent = new Intent(mContext, BookLoginActivity.class);
                    mContext.startActivity(intent);
                    return true;
                } else if (url.contains("/ranking?") || url.contains("/category?") || url.contains("/monthly?") || url.contains("m.zhuishushenqi.com/?pageSource=1")) {
                    // The base method returns false here, so these list pages load inside this
                    // WebView.
                    return super.shouldOverrideUrlLoading(view, url);
                } else if (url.contains("/book/") && !url.contains("exposure=")) {
                    isHide = false;
                    //到详情页面
                    Intent intent = new Intent(mContext, ReadDetailActivity.class);
                    intent.putExtra("read_detail_url", url);
                    mContext.startActivity(intent);
                    return true;
                } else {
                    isHide = false;
                    //到详情页面
                    Intent intent = new Intent(mContext, BookDetailActivity.class);
                    intent.putExtra("book_detail_url", url);
                    ((Activity) mContext).startActivityForResult(intent, REQUEST_CODE);
                    return true;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (((Activity) mContext).isFinishing()) {
                    return;
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                    showErrorWebview();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });
        webNovel.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (((Activity) mContext).isFinishing()) {
                    return;
                }
                webNovel.getSettings().setBlockNetworkImage(true);
                if (isHide) {
                    progressBar.setProgress(newProgress);
                    progressBar.setVisibility(View.VISIBLE);
                }
                // The script runs on every callback above 50, e.g. at 60, 80 and 100. Each run
                // hides the first element with class "c-page-header".
                if (newProgress > 50) {
                    view.loadUrl("javascript:(function(){" +
                            "document.getElementsByClassName(\"c-page-header\")[0].style.display = 'none'" +
                            "})()");
                }
                if (newProgress == 100) {
                    webNovel.getSettings().setBlockNetworkImage(false);
                    // Ends the pull-to-refresh spinner started by onRefresh.
                    swipeRefreshLayout.setRefreshing(false);
                    if (webNovel.getVisibility() == View.GONE) {
                        webNovel.setVisibility(View.VISIBLE);
                    }
                    // INVISIBLE rather than GONE keeps the bar's layout space.
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void showErrorWebview() {
        isWebError = true;
        webNovel.setVisibility(View.GONE);
        detail_webview_error.setVisibility(View.VISIBLE);
        detail_error_refresh.setVisibility(View.VISIBLE);
        detail_error_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isWebError = false;
                isHide = true;
                detail_webview_error.setVisibility(View.GONE);
                // Retry reloads the url given to the constructor, not the page that failed.
                webNovel.loadUrl(url);
            }
        });
    }

    /**
     * Lets the host route the back key into the WebView history before leaving the screen.
     */
    public boolean canGoBack() {
        return webNovel.canGoBack();
    }

    public void goBack() {
        webNovel.goBack();
    }

    @Override
    public void onRefresh() {
        // Refresh always reloads the starting url and shows the progress bar again.
        isHide = true;
        webNovel.loadUrl(url);
    }
}
