/*
 * Shows a web page whose address and title arrive as intent extras, and finishes at once when no
 * address is given. When a load starts, the web view shrinks to one pixel tall below the top bar;
 * CustomWebViewClient restores full size 600 ms after the page finishes, and the progress callback
 * keeps hiding the page's header and footer. When loading reaches 100, the page body is copied
 * through a JavaScript bridge into pageSource as text with tags and whitespace removed. Host
 * lookup, connection and timeout errors swap in an error panel whose refresh button runs loadPage
 * again, and the back key steps through web history first.
 */
package com.quavatra.anquanqi.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.RhythmApp;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.base.x6.X5WebView;
import com.umeng.analytics.MobclickAgent;

public class WebH5Activity extends BaseSwipeBackActivity {
    private X5WebView webView;
    private TextView titleView;
    private ImageView imgMenu, imgBack;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    private Button refreshButton;
    private BackClickListener clickListener = new BackClickListener();
    /**
     * Required: onCreate finishes when this extra is null or empty.
     */
    private String url;
    private String title;
    /**
     * Filled by showSource on the bridge thread each time a page reaches full progress.
     */
    private String pageSource = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        title = getIntent().getStringExtra("title");
        setContentView(R.layout.activity_h5);
        bindViews();
        initWebView();
        bindClickListeners();
    }


    private void bindViews() {
        webView = ((X5WebView) findViewById(R.id.x5StarsDetailwebView));
        titleView = (TextView) findViewById(R.id.tvTitle);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgMenu = (ImageView) findViewById(R.id.imgMenu);
        imgMenu.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        errorLayout = (LinearLayout) findViewById(R.id.detail_webview_error);
        refreshButton = (Button) findViewById(R.id.detail_error_refresh);


    }


    private void initWebView() {
        imgBack.setVisibility(View.VISIBLE);
        titleView.setText(title);
        // Appends an appclient token to the existing user agent, or uses the token alone when the
        // default is empty.
        String oldUserAgent = webView.getSettings().getUserAgentString();
        String newUserAgent = "";
        if (!TextUtils.isEmpty(oldUserAgent)) {
            newUserAgent = oldUserAgent + " " + "appclient";
        } else {
            newUserAgent = "appclient";
        }
        webView.getSettings().setUserAgentString(newUserAgent);
        // Returning true consumes long presses, so the web view's own long-press handling does not
        // run.
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        loadPage();
    }


    /**
     * Queues two separate scripts that hide the first element with class header and the first with
     * class footer; it runs on every progress update, so the hiding is reapplied as the page fills
     * in.
     */
    protected void hideHeaderAndFooter() {
        String call = "javascript:(function(){" +
                "document.getElementsByClassName(\"header\")[0].style.display = 'none'" +
                "})()";
        webView.loadUrl(call);
        String call1 = "javascript:(function(){" +
                "document.getElementsByClassName(\"footer\")[0].style.display = 'none'" +
                "})()";
        webView.loadUrl(call1);

    }


    private void bindClickListeners() {
        imgBack.setOnClickListener(clickListener);
        imgMenu.setOnClickListener(clickListener);
    }


    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(webView, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Matching URLs are also handed to another app through a view intent, but the super
            // result is still returned, so the web view may load them as well.
            if (url.startsWith("https://mclient.alipay.com/h")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                startActivity(intent);
            }
            return super.shouldOverrideUrlLoading(WebH5Activity.this.webView, url);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // Restores full height 600 ms after the page finishes, undoing the one-pixel height
            // set when loading started.
            RhythmApp.runOnUiThreadDelay(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    p.addRule(RelativeLayout.BELOW, R.id.layoutTop);
                    WebH5Activity.this.webView.setLayoutParams(p);
                }
            }, 600);
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // For one fixed URL prefix, the start is not passed on and the view keeps its current
            // size.
            if (url.startsWith("http://a.koudaionline.com/lucky.htm")) {
                return;
            }
            super.onPageStarted(view, url, favicon);
            // A height of 1 px keeps the view in the layout and loading while its content is out
            // of sight.
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            p.addRule(RelativeLayout.BELOW, R.id.layoutTop);
            WebH5Activity.this.webView.setLayoutParams(p);
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only these three network failures show the error panel; other errors leave the page
            // as it is.
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT) {
                showErrorView();
            }
        }

    }


    private class BackClickListener extends BaseClickListener {

        @Override
        public void onViewClick(View v) {
            if (v == imgBack) {
                onBackPressed();
            }
        }

    }


    private void loadPage() {
        webView.setVisibility(View.VISIBLE);
        // Same collapsed state as onPageStarted, so a reload from the error panel also starts
        // hidden.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        p.addRule(RelativeLayout.BELOW, R.id.layoutTop);
        webView.setLayoutParams(p);
        errorLayout.setVisibility(View.GONE);
        // Every load bypasses the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                hideHeaderAndFooter();
                // At 100 the bar hides and three scripts run in turn: declare a global, fill it
                // with the body's HTML, then pass it to the bridge.
                if (progress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                    view.loadUrl("javascript:var content = '';");
                    String call = "javascript:(function(){var classobj= new Array();" +
                            "var classint=0;" +
                            "var tags=document.body;" +
                            "content=tags.innerHTML;" +
                            "})()";
                    view.loadUrl(call);
                    view.loadUrl("javascript:window.local_obj.showSource(content);");

                }
            }


        });
        webView.setWebViewClient(new CustomWebViewClient());
        // Registered as local_obj, the name the progress script calls.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void showSource(String psource) {
                // Drops runs from < to >, trims, removes all whitespace, then removes one fixed
                // script fragment; "<p>a b</p>" becomes "ab".
                psource = psource.replaceAll("</?[^<]+>", "");
                pageSource = psource.trim();
                pageSource = pageSource.replaceAll("\\s*|\t", "");
                pageSource = pageSource.replace("varwrite_sceen_time=(+newDate());", "");
            }
        }, "local_obj");
    }


    private void showErrorView() {
        webView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.VISIBLE);
        // Refresh reruns loadPage, which hides this panel again and installs the clients and
        // bridge again.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPage();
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
        // Back returns to the previous web page when there is one, except on one fixed page, where
        // it falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack() && !webView.getUrl().equals("https://fuli.bianxianmao.com/product/mall/AINDEX/index.html")) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
