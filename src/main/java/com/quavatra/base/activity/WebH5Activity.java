/*
 * Shows a page whose URL arrives as an intent extra, in an X5WebView below a title bar. A progress
 * bar, a pull-down header and an error panel with retry surround it. onCreate reads the extras,
 * then binds views, configures the header and user agent, and loads the page through buildWebview,
 * which also installs the clients. While a page loads the web view is held at 1px height and is
 * restored to full size 600 ms after it finishes. At full progress, injected scripts pass the body
 * HTML to the local_obj bridge, which stores it stripped into content. Alipay and WeChat payment
 * URLs are handed to external apps.
 */
package com.quavatra.base.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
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

import com.quavatra.base.BaseApplication;
import com.quavatra.base.R;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.x6.X5WebView;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrOriginFrameLayout;

import java.net.MalformedURLException;
import java.net.URL;

public class WebH5Activity extends BaseSwipeBackActivity {
    private TextView tvTitle;
    private ImageView imgBack;
    private TextView right;
    private ImageView imgMenu;
    private ProgressBar progressBar;
    private LinearLayout detail_webview_error;
    private Button detail_error_refresh;
    private String detailUrl;
    private PtrOriginFrameLayout mPtrFrame;
    private X5WebView webView;
    /**
     * This holds the page's visible text with tags and whitespace removed. It is written by the
     * JavaScript bridge, not by the UI thread.
     */
    private String content = "";

    private MyClickListener listener = new MyClickListener();
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a URL the activity finishes before setContentView, so no view lookups run.
        detailUrl = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(detailUrl)) {
            finish();
            return;
        }
        title = getIntent().getStringExtra("title");
        setContentView(R.layout.activity_h5);
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        mPtrFrame = (PtrOriginFrameLayout) findViewById(R.id.rotate_header_web_view_frame);
        webView = (X5WebView) findViewById(R.id.x5StarsDetailwebView);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        right = (TextView) findViewById(R.id.right);
        right.setVisibility(View.GONE);
        imgMenu = (ImageView) findViewById(R.id.imgMenu);
        imgMenu.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        detail_webview_error = (LinearLayout) findViewById(R.id.detail_webview_error);
        detail_error_refresh = (Button) findViewById(R.id.detail_error_refresh);
    }

    private void initData() {

        imgBack.setVisibility(View.VISIBLE);
        tvTitle.setText(title);

        // Ptr刷新
        mPtrFrame.setLastUpdateTimeRelateObject(this);
        // The web view is passed as the content to check, so a pull starts only when the page
        // allows it to be pulled down. onRefreshBegin completes at once, so a pull never reloads
        // the page.
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View header, View content) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, webView, content);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                mPtrFrame.refreshComplete();
            }
        });

        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(1000);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);

        // The app token is appended to the default agent string, separated by a space. If the
        // default is empty, the agent becomes the token alone.
        String originAgent = webView.getSettings().getUserAgentString();
        String appendAgent = "quavatra";
        if (!TextUtils.isEmpty(originAgent)) {
            appendAgent = originAgent + " " + appendAgent;
        }
        webView.getSettings().setUserAgentString(appendAgent);

        // 屏蔽长按
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the web view's own long-press
                // handling never runs.
                return true;
            }
        });

        buildWebview();
    }

    /*
     * 移除header和footer
     */
    protected void hideBottom() {
        // Each script hides the first element with class header or footer. If the page has none,
        // the script fails inside the page and nothing changes.
        webView.loadUrl("javascript:(function(){"
                + "document.getElementsByClassName(\"header\")[0].style.display = 'none'" + "})()");

        webView.loadUrl("javascript:(function(){"
                + "document.getElementsByClassName(\"footer\")[0].style.display = 'none'" + "})()");
    }

    /**
     * ======================================================================= 事件 =======================================================================
     */

    private void bindListener() {
        imgBack.setOnClickListener(listener);
        imgMenu.setOnClickListener(listener);
    }

    /**
     * ======================================================================= 视图 =======================================================================
     */
    private void buildWebview() {
        // 内容
        webView.setVisibility(View.VISIBLE);

        // A height of 1 keeps the web view laid out under layoutTop but hidden until
        // onPageFinished restores it. The error panel is hidden so a retry returns to the page
        // view.
        RelativeLayout.LayoutParams ps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        ps.addRule(RelativeLayout.BELOW, R.id.layoutTop);
        webView.setLayoutParams(ps);

        detail_webview_error.setVisibility(View.GONE);
        //设置 缓存模式
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // LOAD_CACHE_ELSE_NETWORK serves any cached copy, even an expired one, before going to the
        // network.
        webView.loadUrl(detailUrl);

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Activity和Webview根据加载程度决定进度条的进度大小
                // 当加载到100%的时候 进度条自动消失
                super.onProgressChanged(view, progress);
                // Once the activity is finishing, progress updates touch no views.
                if (isFinishing()) {
                    return;
                }

                // hideBottom runs on every progress update, so the header and footer are hidden
                // again as the page keeps rendering.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);

                // 移除不需要的Bottom
                hideBottom();

                if (progress == 100) {
                    String host = "";
                    try {
                        // If the current URL does not parse, the empty host is passed to the
                        // header.
                        host = new URL(view.getUrl()).getHost();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    mPtrFrame.setOriginUrl(host);
                    progressBar.setVisibility(View.INVISIBLE);

                    // The three scripts declare a global content variable, fill it with the body's
                    // innerHTML, and hand it to the bridge registered as local_obj.
                    view.loadUrl("javascript:var content = '';");
                    view.loadUrl("javascript:(function(){var classobj= new Array();var classint=0;var tags=document.body;content=tags.innerHTML;})()");
                    view.loadUrl("javascript:window.local_obj.showSource(content);");
                }
            }
        });

        webView.setWebViewClient(new MyWebViewClient());

        webView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                WebResourceRequest request) {
            // The default implementation of this overload forwards to the String overload below,
            // which does the payment routing.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler, SslError error) {
            // 证书有误时不继续加载
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isFinishing()) {
                // Returning true while finishing blocks all navigation.
                return true;
            }
            if (url.startsWith("https://mclient.alipay.com/h") || url.startsWith("alipays://")) {
                // alipays:相关逻辑
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // Any launch failure, such as no app able to handle the URL, becomes a toast.
                    // Both branches return true, so the web view never loads payment URLs itself.
                    startActivity(intent);
                } catch (Exception e) {
                    ToastTool.showToast("支付失败：" + e.getMessage());
                }
                return true;
            }
            if (url.contains("weixin://wap/pay")) {
                try {
                    closeProgressDialog();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // url为 weixin://wap/pay?xxxxx，表示微信App支付
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    ToastTool.showToast("支付失败：" + e.getMessage());
                }
                return true;
            }
            // The activity's own webView is passed on here, not the view argument.
            return super.shouldOverrideUrlLoading(webView, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (isFinishing()) {
                return;
            }
            mPtrFrame.refreshComplete();

            // After 600 ms the web view goes back to full height below layoutTop. This undoes the
            // 1px height set when the page started.
            BaseApplication.runOnUiThreadDelay(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams ps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    ps.addRule(RelativeLayout.BELOW, R.id.layoutTop);
                    webView.setLayoutParams(ps);
                }
            }, 600);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (isFinishing()) {
                return;
            }
            // 红包页面不处理
            if (url.startsWith("http://web.service.example/lucky.htm")) {
                // This page returns before the default handling and before the collapse, so it
                // keeps its current height.
                return;
            }
            super.onPageStarted(view, url, favicon);

            RelativeLayout.LayoutParams ps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            ps.addRule(RelativeLayout.BELOW, R.id.layoutTop);
            webView.setLayoutParams(ps);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (isFinishing()) {
                return;
            }

            // Only host lookup, connect and timeout errors replace the page with the error panel;
            // other errors leave the page showing.
            if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                showErrorWebview();
            }
        }
    }

    @SuppressWarnings("unused")
    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            // Bridge calls arrive off the UI thread. The first pattern removes tags, and the
            // second removes all whitespace. For example, "<p>a b</p>" becomes "a b" and then
            // "ab". The final replace drops one script statement that survives as text once spaces
            // are removed.
            html = html.replaceAll("</?[^<]+>", "");
            html = html.trim();
            content = html.replaceAll("\\s*|\t", "");
            content = content.replace("varwrite_sceen_time=(+newDate());", "");
        }

    }

    private class MyClickListener extends NoDoubleViewClickListener {
        @Override
        public void onNoDoubleClick(View v) {
            // Only the back image is handled; the menu image is registered but hidden and does
            // nothing.
            if (v == imgBack) {
                onBackPressed();
            }
        }
    }

    /**
     * The retry button calls buildWebview, which shows the web view again, hides this panel,
     * reloads the URL and reinstalls the clients.
     */
    private void showErrorWebview() {
        webView.setVisibility(View.GONE);
        detail_webview_error.setVisibility(View.VISIBLE);
        detail_error_refresh.setVisibility(View.VISIBLE);
        detail_error_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buildWebview();
            }
        });
    }

    /*
     * 在此处接通数据统计API
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking pairs this call with the one in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the page history unless the current page is the fixed index URL. That
        // case, and an empty history, fall through to the default back handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // 白名单首页地址不后退，其余页面正常后退
            String url = webView.getUrl();
            String whiteIndextUrl = "https://fuli.bianxianmao.com/product/mall/AINDEX/index.html";
            if (!url.equals(whiteIndextUrl)) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
