/*
 * Hosts an X5WebView that shows news pages behind a progress bar. Tapped web links open in
 * FXingDetailActivity instead of loading in place, and network failures swap in an error panel
 * with a refresh button. The two web clients share isHide and isWebError: isHide decides whether
 * progress updates hide the page, and isWebError keeps the page hidden after a failed load. The
 * Context must be an Activity, because the callbacks cast it to check isFinishing.
 */
package com.quavatra.anquanqi.activity.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.shopping.activity.FXingDetailActivity;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.x6.X5WebView;

import java.net.MalformedURLException;
import java.net.URL;

public class NewsH5View extends RelativeLayout {

    private Context mContext;

    private TextView tvOrigan;
    private ProgressBar progressBar;
    private X5WebView webShop;
    private LinearLayout detail_webview_error;
    private Button detail_error_refresh;
    private boolean isWebError = false;
    private String tempUrl = "";
    private String originUrl = "";
    /**
     * Cleared once a link is handed to the detail screen, so later progress updates leave the page
     * visible; the refresh button sets it again.
     */
    boolean isHide=true;

    public NewsH5View(Context context) {
        super(context);
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.view_webnews, this);

        initHolder();
        initData();
        bindListener();
    }


    private void initHolder() {
        tvOrigan = (TextView) this.findViewById(R.id.tvOrigan);
        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        webShop = (X5WebView) this.findViewById(R.id.webShop);
        detail_webview_error = (LinearLayout) this.findViewById(R.id.detail_webview_error);
        detail_error_refresh = (Button) this.findViewById(R.id.detail_error_refresh);
    }

    private void initData() {
        webShop.setVisibility(View.INVISIBLE);
        String last_time = RhythmUtil.getValue("last_time");
        if (!TextUtils.isEmpty(last_time)) {
            // A view created within ten minutes (600,000 ms) of the previous one prefers cached
            // content. For example, one created five minutes after the last loads from cache, and
            // falls back to the network.
            if (System.currentTimeMillis() - Long.parseLong(last_time) <= 1000 * 60 * 10) {
                webShop.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
        }
        // Rewritten on every creation, so the window counts from the latest one.
        RhythmUtil.saveValue("last_time", "" + System.currentTimeMillis());
    }

    private void bindListener() {
        webShop.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if(((Activity)mContext).isFinishing()){
                    return;
                }

                // Only host lookup, connection and timeout failures show the panel; other error
                // codes leave the page as it is.
                if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                    showErrorWebview();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(((Activity)mContext).isFinishing()){
                    return true;
                }
                // Both branches return true, so the WebView never follows a tapped link itself;
                // links not starting with http are simply dropped.
                if (url.startsWith("http")) {//普通网页
                    isHide = false;
                    Intent intent = new Intent(mContext, FXingDetailActivity.class);
                    intent.putExtra("f_xing_detail_url", url);
                    mContext.startActivity(intent);
                    return true;
                }
                return true;

            }

            @Deprecated
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {


                return super.shouldInterceptRequest(view, url);

            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
            }
        });

        webShop.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int i) {
                super.onProgressChanged(webView, i);
                if(((Activity)mContext).isFinishing()){
                    return;
                }
                if (isHide) {
                    progressBar.setProgress(i);
                    progressBar.setVisibility(View.VISIBLE);
                    webShop.setVisibility(View.INVISIBLE);
                }
                // Updated on every progress callback, so showOrigin reports the host of the page
                // currently loading or loaded.
                originUrl = webView.getUrl();

                // At 100 the page is revealed unless an error was flagged during this load.
                if (i == 100) {
                    if (!isWebError) {
                        webShop.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * The refresh handler resets the flags, hides the panel and loads the page again, so progress
     * is shown on that load.
     */
    private void showErrorWebview() {
        isWebError = true;
        webShop.setVisibility(GONE);
        detail_webview_error.setVisibility(View.VISIBLE);
        detail_error_refresh.setVisibility(View.VISIBLE);
        // A new listener replaces the previous one on each error.
        detail_error_refresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                isHide=true;
                isWebError = false;
                detail_webview_error.setVisibility(GONE);
                webShop.reload();
            }
        });
    }

    /**
     * Null or empty URLs are ignored.
     */
    public void loadUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            webShop.loadUrl(url);
        }
    }


    public void showOrigin() {
        if (!TextUtils.isEmpty(originUrl)) {
            tvOrigan.setVisibility(View.VISIBLE);
            String host = "";
            try {
                URL url = new URL(originUrl);
                host = url.getHost();
            } catch (MalformedURLException e) {
                // A malformed URL leaves host empty, and the banner is still shown without a host.
                e.printStackTrace();
            }
            tvOrigan.setText("网页由 " + host + " 提供");
            // The banner hides itself after 3000 ms.
            tvOrigan.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tvOrigan.setVisibility(View.GONE);
                }
            }, 3000);

        }
    }

}
