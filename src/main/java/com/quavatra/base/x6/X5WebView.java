/*
 * A WebView that turns on JavaScript, DOM storage, database storage and file access, fits pages to
 * the viewport with zoom off, and uses the default cache mode. Once given a SwipeRefreshLayout, it
 * enables that layout only while its own vertical scroll is 0 and updates it on every scroll
 * change.
 */
package com.quavatra.base.x6;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * 应用里统一用的 WebView：打开 JS、DOM 存储和缓存；可与下拉刷新配合，只有页面滚到顶部时才允许下拉。
 */
public class X5WebView extends WebView {

    private SwipeRefreshLayout swipeRefreshLayout;

    public X5WebView(Context context) {
        super(context);
        initWebViewSettings();
    }

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebViewSettings();
    }

    public X5WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebViewSettings();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    /**
     * 交给下拉刷新控件：页面不在顶部时禁用下拉，避免上滑网页时误触发刷新
     */
    public void setScrollControl(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
        if (swipeRefreshLayout != null) {
            // Sets the state right away, since onScrollChanged fires only on the next scroll.
            swipeRefreshLayout.setEnabled(getScrollY() == 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (swipeRefreshLayout != null) {
            // t is the new vertical scroll; any position below the top disables the pull.
            swipeRefreshLayout.setEnabled(t == 0);
        }
    }
}
