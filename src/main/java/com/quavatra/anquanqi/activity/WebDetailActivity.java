/*
 * Shows one feed entry's web page in a full-screen web view and lets the user share it. onCreate
 * binds the views, reads the entry and a feed type from the launching Intent, picks the header
 * title, tags the user agent and starts the load. During each load the web view is squeezed to one
 * pixel high and restored 600 ms after the page finishes. When progress reaches 100, injected
 * scripts pass the page's body HTML back through a JavaScript bridge into the content field, which
 * share() later trims into a summary. Connection failures swap the web view for an error panel
 * whose button reruns buildWebview().
 */
package com.quavatra.anquanqi.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.Tool.PopWindowsHelp;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.RhythmApp;
import com.quavatra.anquanqi.model.BaguaEntity;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.x6.X5WebView;
import com.umeng.analytics.MobclickAgent;

public class WebDetailActivity extends BaseSwipeBackActivity {
    private X5WebView webView;
    private TextView tvTitle;
    private ImageView imgBack, imgMenu;
    /**
     * Starts as the entry's URL and is replaced on every link the web view follows, so sharing and
     * the error-panel retry both use the latest page.
     */
    private String detailUrl = "";
    /**
     * Filled only by the JavaScript bridge; it stays empty until a page reaches 100% progress.
     */
    private String content = "";
    private ProgressBar progressBar;
    private LinearLayout detail_webview_error;
    private Button detail_error_refresh;
    private BaguaEntity bagua;
    private MyClickListener listener=new MyClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_detail);
        // initHolder must run first because initData and bindListener use the views it finds.
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        webView = (X5WebView) findViewById(R.id.x5StarsDetailwebView);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgMenu = (ImageView) findViewById(R.id.imgMenu);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        detail_webview_error = (LinearLayout) findViewById(R.id.detail_webview_error);
        detail_error_refresh = (Button) findViewById(R.id.detail_error_refresh);
    }

    private void initData() {
        imgMenu.setVisibility(View.VISIBLE);
        // Without an entry the method returns before loading anything, so the web view stays blank
        // and the title is never set.
        bagua = (BaguaEntity) getIntent().getSerializableExtra("web_detail");
        if (bagua == null) {
            return;
        }
        detailUrl = bagua.url;
        // A missing extra defaults to 5, which selects the first title below.
        int type = getIntent().getIntExtra("web_detail_type", 5);
        imgBack.setVisibility(View.VISIBLE);
        if (type == 5) {
            tvTitle.setText("八卦精");
        } else if (type == -2) {
            tvTitle.setText("今日热题");
        } else if (type == -3) {
            tvTitle.setText("热门小说");
        } else {
            tvTitle.setText("潮人帮");
        }
        // Adds a marker token to the user agent, or uses the token alone when the web view reports
        // no agent.
        String userAgent = webView.getSettings().getUserAgentString();
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = "quavatra";
        } else {
            userAgent += " quavatra";
        }
        webView.getSettings().setUserAgentString(userAgent);

        // Returning true consumes every long press, so the web view's own long-press handling
        // never runs.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        buildWebview();
    }

    private void bindListener() {
        imgBack.setOnClickListener(listener);
        imgMenu.setOnClickListener(listener);
    }

    private void buildWebview() {
        webView.setVisibility(View.VISIBLE);
        // A height of one pixel keeps the page out of sight while it loads; onPageFinished later
        // restores full height below the header.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        params.addRule(RelativeLayout.BELOW, R.id.layoutTop);
        webView.setLayoutParams(params);
        // Hides the error panel as well, so this method also serves as the retry path from
        // showErrorWebview().
        detail_webview_error.setVisibility(View.GONE);
        webView.loadUrl(detailUrl);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (isFinishing()) {
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                // At 100% three scripts run in order: declare a global content, copy
                // document.body.innerHTML into it, then hand it to the local_obj bridge registered
                // below.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.INVISIBLE);
                    view.loadUrl("javascript:var content = '';");
                    view.loadUrl("javascript:(function(){var classobj= new Array();var classint=0;var tags=document.body;content=tags.innerHTML;})()");
                    view.loadUrl("javascript:window.local_obj.showSource(content);");
                }
            }
        });
        webView.setWebViewClient(new MyWebViewClient());
        // The name "local_obj" must match window.local_obj in the script sent at full progress.
        webView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
    }

    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            // The pattern removes every tag: "<p>Hi there</p>" becomes "Hi there", which the next
            // step then turns into "Hithere".
            String con = html.replaceAll("</?[^<]+>", "").trim();
            // Every run of whitespace is removed, so words in the saved text are joined with no
            // spaces.
            content = con.replaceAll("\\s*|\t", "");
            content = content.replace("varwrite_sceen_time=(+newDate());", "");
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Adds the parameter after a '?' whenever the URL string does not already contain it.
            if (!url.contains("tgid=128747")) {
                url = url + "?tgid=128747";
            }
            detailUrl = url;
            return super.shouldOverrideUrlLoading(view, url);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (isFinishing()) {
                return;
            }
            // Restores full height after a 600 ms delay that follows the page finishing.
            RhythmApp.runOnUiThreadDelay(() -> {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.BELOW, R.id.layoutTop);
                webView.setLayoutParams(params);
            }, 600);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (isFinishing()) {
                return;
            }
            // URLs with this prefix return early, so the web view is not collapsed and the default
            // handling is skipped.
            if (url.startsWith("http://a.vendor.example/lucky.htm")) {
                return;
            }
            super.onPageStarted(view, url, favicon);
            // Collapses the web view again at the start of every new page, matching the first load
            // in buildWebview().
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
            params.addRule(RelativeLayout.BELOW, R.id.layoutTop);
            webView.setLayoutParams(params);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (isFinishing()) {
                return;
            }
            // Only connect, timeout and host-lookup errors show the error panel; any other error
            // leaves the web view as it is.
            if (errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT || errorCode == ERROR_HOST_LOOKUP) {
                showErrorWebview();
            }
        }
    }

    private void showErrorWebview() {
        webView.setVisibility(View.GONE);
        detail_webview_error.setVisibility(View.VISIBLE);
        detail_error_refresh.setVisibility(View.VISIBLE);
        // The retry reloads detailUrl, which may be a page the user navigated to rather than the
        // entry's first URL.
        detail_error_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildWebview();
            }
        });
    }

    private class MyClickListener extends NoDoubleViewClickListener {
        @Override
        public void onNoDoubleClick(View v) {
            // Matches the tapped view by identity, because the same listener instance is set on
            // both header icons.
            if (v == imgBack) {
                finish();
            } else if (v == imgMenu) {
                share();
            }
        }
    }

    private void share() {
        // Text longer than 100 characters is cut to its first 99: a 150-character text gives 99,
        // while one of exactly 100 is kept whole.
        if (!TextUtils.isEmpty(content)
                && content.length() > 100) {
            content = content.substring(0, 99);
        }
        // Falls back to a bundled icon path when the entry has no image, and writes it back into
        // the entry.
        if (TextUtils.isEmpty(bagua.contentImg)) {
            bagua.contentImg = CommonData.ALBUM_PATH + "icon_img/anquanqi_icon_img.png";
        }
        PopWindowsHelp.popSharePanel(webView, null, detailUrl, bagua.title, content,
                bagua.contentImg);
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
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back first steps through the web view's history; only when none is left does the
            // default handling run.
            if (webView.canGoBack()) {
                webView.goBack();
                return false;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
