/*
 * A WebView for embedded ad pages that stays fixed in place. It pins scrolling to the origin,
 * hides its scroll bars, swallows long presses and drag moves, and opens tapped http(s) links in
 * WebH5Activity instead of loading them itself. Both constructors keep the context and run init,
 * which installs the client, the touch handlers and the settings. On a host lookup, connect or
 * timeout error the view sets itself GONE, so a failed page takes no layout space.
 */
package com.quavatra.anquanqi.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavatra.base.activity.WebH5Activity;
import com.quavatra.base.util.RhythmUtil;

public class AdWebView extends WebView {

    private Context ctx;

    public AdWebView(Context context) {
        super(context);
        this.ctx = context;
        init();
    }

    public AdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ctx = context;
        init();
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(0, 0); // 此处设置 0， 0， 当前webview 就不会上下滚动
    }

    /**
     * A field initializer runs before the constructor body, so client is already built when init
     * passes it to setWebViewClient.
     */
    private WebViewClient client = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // true is returned for every URL, so the WebView never navigates on its own. Only URLs
            // beginning with http open the activity; any other scheme is simply dropped.
            if (url.startsWith("http") || url.startsWith("https")) {
                Intent intent = new Intent(getContext(), WebH5Activity.class);
                intent.putExtra("title", "");
                // The tapped url is not forwarded: the activity always gets this address, built
                // from the stored "jiemeng" value, along with an empty title.
                intent.putExtra("url", "https://h5." + RhythmUtil.getValue("jiemeng", "sample") + ".example/?channel=dayima");
                getContext().startActivity(intent);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only these three network failures hide the view; any other error code leaves it
            // visible.
            if (errorCode == ERROR_HOST_LOOKUP ||
                    errorCode == ERROR_CONNECT ||
                    errorCode == ERROR_TIMEOUT) {
                setVisibility(View.GONE);
            }

        }
    };

    private void init() {
        setWebViewClient(client);
        setHorizontalScrollBarEnabled(false);//水平不显示
        setVerticalScrollBarEnabled(false); //垂直不显示
        initWebViewSettings();

        // This runs from the constructor, before any parent is set, so getRootView returns this
        // WebView itself and the listener lands on it.
        this.getRootView().setClickable(true);
        // Returning true only for ACTION_MOVE consumes drags, while down and up events pass
        // through, so taps still reach links.
        this.getRootView().setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //当手指移动的时候返回
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

        // Consuming every long click stops the WebView's default long-press handling.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

    }

    private void initWebViewSettings() {
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        // With LOAD_NO_CACHE every load goes to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setBlockNetworkImage(false);
        //https 页面不加载 http 内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webSettings.setDefaultTextEncodingName("utf-8");
        // A fully transparent ARGB color, so the host layout shows through until the page
        // draws.
        setBackgroundColor(Color.TRANSPARENT);
    }

}
