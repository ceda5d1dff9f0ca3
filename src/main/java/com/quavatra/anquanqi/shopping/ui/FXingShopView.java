/*
 * Shows a shop web page in a pull-to-refresh web view, with a drop-down panel of category buttons
 * and hooks the host uses to wire search, category and shortcut views. The host calls loadUrl to
 * set the base page. The WebViewClient keeps navigation within that base page in place, sends
 * other http links to FXingDetailActivity, and swallows non-http and repeated loads and filtered
 * ad requests. The WebChromeClient drives the progress bar, hides page elements by script and
 * reveals the page at 100%. The callbacks, the error view, refresh and the shortcut actions share
 * the isHide, isWebError and tempUrl flags.
 */
package com.quavatra.anquanqi.shopping.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.shopping.activity.FXingDetailActivity;
import com.quavatra.anquanqi.shopping.activity.ShopSearchActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.ADFilterTool;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.view.WarpLinearLayout;
import com.quavatra.base.x6.X5WebView;

public class FXingShopView extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener {
    private Context mContext;
    private X5WebView webShop;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private FrameLayout layoutCategory;
    private WarpLinearLayout layoutCategorys;

    private String baseShoppingUrl = "";
    /**
     * Paired with cid by index: initData reads cid[i] for every title, so cid must be at least as
     * long as titles.
     */
    private String[] titles = {"女装", "男装", "内衣", "母婴", "化妆品", "居家", "鞋品", "美食", "文体车品", "数码家电"};
    private int[] cid = {1, 9, 10, 2, 3, 4, 5, 6, 7, 8};

    private LinearLayout detail_webview_error;
    private Button detail_error_refresh;
    /**
     * Set when a load fails with a lookup, connect or timeout error, it keeps the page hidden at
     * 100% progress until the retry button clears it.
     */
    private boolean isWebError = false;
    private TextView tvSearch;
    /**
     * Holds the last URL passed to shouldOverrideUrlLoading. A second request for the same URL is
     * swallowed until onResume clears this field.
     */
    private String tempUrl = "";

    /**
     * While true, every progress update shows the progress bar and hides the page. The shortcut
     * and link handlers set it to false before opening a detail screen, and refresh or retry set
     * it back to true.
     */
    boolean isHide = true;

    public FXingShopView(Context context) {
        super(context);
        this.mContext = context;
        LayoutInflater.from(context).inflate(R.layout.view_5xing_shop, this);

        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.title_bg_color);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webShop = (X5WebView) findViewById(R.id.webShop);
        layoutCategory = (FrameLayout) findViewById(R.id.layoutCategory);
        layoutCategorys = (WarpLinearLayout) findViewById(R.id.layoutCategorys);

        detail_webview_error = (LinearLayout) findViewById(R.id.detail_webview_error);
        detail_error_refresh = (Button) findViewById(R.id.detail_error_refresh);
    }

    private void initData() {
        for (int i = 0; i < titles.length; i++) {
            String title = titles[i];
            TextView categoryView = new TextView(mContext);
            // The tag carries the category id into the click handler, which appends it to the
            // category URL; the first button, for example, gets tag 1.
            categoryView.setTag(cid[i]);
            categoryView.setText(title);
            categoryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            categoryView.setTextColor(getResources().getColor(R.color.font_color_black));
            categoryView.setPadding(DisplayUtil.dip2px(15), DisplayUtil.dip2px(5), DisplayUtil.dip2px(15), DisplayUtil.dip2px(5));
            categoryView.setBackgroundResource(R.drawable.bg_category);
            layoutCategorys.addView(categoryView);
            categoryView.setOnClickListener(new NoDoubleViewClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    // Closes the panel so it is not left open when the user comes back from the
                    // detail screen.
                    layoutCategory.setVisibility(GONE);
                    Intent intent = new Intent(mContext, FXingDetailActivity.class);
                    String url = "http://www.5xing.shop/index.php?r=index/cat&cid=" + categoryView.getTag().toString() + "&u=YOUR_AFFILIATE_ID";
                    intent.putExtra("f_xing_detail_url", url);
                    mContext.startActivity(intent);
                }
            });
        }
        webShop.setScrollControl(swipeRefreshLayout);
        // The page stays hidden until onProgressChanged reaches 100 with no error.
        webShop.setVisibility(INVISIBLE);
        String time = RhythmUtil.getValue("last_time");
        if (!TextUtils.isEmpty(time)) {
            // If the saved time is 5 minutes old, the difference is 300000, which is at most
            // 600000 (10 minutes), so cached content is preferred. A stored value that is not
            // numeric makes parseLong throw NumberFormatException.
            if (System.currentTimeMillis() - Long.parseLong(time) <= 10 * 60 * 1000) {
                webShop.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
        }
        // Saved on every construction, so the 10-minute window counts from the last time this view
        // was created.
        RhythmUtil.saveValue("last_time", System.currentTimeMillis() + "");
    }

    /***
     * 监听初始化
     */
    private void bindListener() {
        swipeRefreshLayout.setOnRefreshListener(this);

        webShop.setWebViewClient(new WebViewClient() {
            //加载错误
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // mContext is cast to Activity, so this view must be created with an Activity
                // context or the callback throws ClassCastException.
                if (((Activity) mContext).isFinishing()) {
                    return;
                }
                // Only these three codes switch to the error view. Any other error leaves the page
                // as it is.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT) { //主机查找失败、连接失败或超时
                    showErrorWebview();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (((Activity) mContext).isFinishing()) {
                    return true;
                }
                // Schemes other than http/https are consumed here and never loaded.
                if (!url.startsWith("http")) {
                    return true;
                }
                // Swallows a repeated request for the same URL, so the same detail screen is not
                // opened twice in a row.
                if (url.equals(tempUrl)) {
                    return true;
                } else {
                    tempUrl = url;
                }
                String referer = url.split("//")[1];
                if (baseShoppingUrl.contains(referer) || url.equals(baseShoppingUrl)) {
                    return false;
                } else if (url.startsWith("http") || url.contains("taobao")) {
                    isHide = false;
                    Intent intent = new Intent(mContext, FXingDetailActivity.class);
                    intent.putExtra("f_xing_detail_url", url);
                    mContext.startActivity(intent);
                    return true;
                } else {
                    return false;
                }
            }

            //拦截广告请求
            @Deprecated
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response = null;
                // The URL is lowercased before the filter check, and the lowercased form is also
                // what super receives.
                url = url.toLowerCase();

                if (ADFilterTool.isNoAd(url)) response = super.shouldInterceptRequest(view, url);
                else response = new WebResourceResponse(null, null, null);

                return response;
            }

            //证书错误时取消加载
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Defers to WebViewClient's default handling, which cancels the load on a
                // certificate error.
                super.onReceivedSslError(view, handler, error);
            }
        });

        webShop.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (((Activity) mContext).isFinishing()) {
                    return;
                }
                // Only while isHide is true does progress show the bar and keep the page hidden.
                // When it is false the page stays as it is during loads.
                if (isHide){
                    progressBar.setProgress(newProgress);
                    progressBar.setVisibility(View.VISIBLE);
                    webShop.setVisibility(View.INVISIBLE);
                }
                // From 50% on, each update re-runs these scripts, and each hides only the first
                // element with the given class. Re-running them also catches elements that appear
                // later in the load.
                if (newProgress >= 50) {
                    view.loadUrl("javascript:(function(){" +
                            "document.getElementsByClassName(\"main-title\")[0]" +
                            ".style.display = 'none'" +
                            "})()");
                    view.loadUrl("javascript:(function(){" +
                            "document.getElementsByClassName(\"hongbao_hd\")[0]" +
                            ".style.display = 'none'" +
                            "})()");
                    view.loadUrl("javascript:(function(){" +
                            "document.getElementsByClassName(\"bottomNav\")[0]" +
                            ".style.display = 'none'" +
                            "})()");
                    view.loadUrl("javascript:(function(){" +
                            "document.getElementsByClassName(\"ui_bot_tab\")[0]" +
                            ".style.display = 'none'" +
                            "})()");
                    view.loadUrl("javascript:(function(){" +
                            "document.getElementsByClassName(\"ui_icon_tab fixed\")[0]" +
                            ".style.display = 'none'" +
                            "})()");
                    view.loadUrl("javascript:(function(){" +
                            "document.getElementsByClassName(\"ui_icon_tab_bg\")[0]" +
                            ".style.display = 'none'" +
                            "})()");
                }
                // Runs on every progress callback, whatever the value, and clicks the first
                // matching close button if the page has one.
                view.loadUrl("javascript:(function(){" +
                        "document.getElementsByClassName(\"ggw_fm_close ggw_fm_close_box\")[0]" +
                        ".click()" +
                        "})()");
                // At 100% the refresh spinner stops and the progress bar is hidden. The page is
                // revealed only if no error was flagged during the load.
                if (newProgress == 100) {
                    swipeRefreshLayout.setRefreshing(false);
                    if (!isWebError) {
                        webShop.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.INVISIBLE);//隐藏
                }
            }
        });

        layoutCategory.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Tapping the panel area outside the buttons closes it.
                if(layoutCategory.getVisibility() == VISIBLE){
                    layoutCategory.setVisibility(GONE);
                }
            }
        });
        // The empty listener makes this view consume its own taps, so they do not trigger another
        // view's click handling.
        layoutCategorys.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {

            }
        });
    }

    private void showErrorWebview() {
        // Set before the page is hidden, so a later 100% progress callback does not make it
        // visible again.
        isWebError = true;
        webShop.setVisibility(View.GONE);
        detail_webview_error.setVisibility(View.VISIBLE);
        detail_error_refresh.setVisibility(View.VISIBLE);
        // Each error replaces the button's previous listener. A retry resets both flags, hides the
        // error view and reloads the base page.
        detail_error_refresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isHide = true;
                isWebError = false;
                detail_webview_error.setVisibility(View.GONE);
                webShop.loadUrl(baseShoppingUrl);
            }
        });
    }

    public void loadUrl(String url) {
        // Empty input is ignored and the previous base URL is kept. Otherwise the URL becomes the
        // base that refresh, retry and the in-place navigation check use.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        baseShoppingUrl = url;
        webShop.loadUrl(url);
    }

    public void doSearch(View search) {
        if (search == null) {
            return;
        }
        // The view is cast to TextView, so the host must pass a TextView.
        tvSearch = (TextView) search;
        tvSearch.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(mContext, ShopSearchActivity.class);
                mContext.startActivity(intent);
            }
        });
    }

    public void doCategory(View category){
        if(category == null) {
            return;
        }
        category.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Each tap toggles the category panel between shown and gone.
                if(layoutCategory.getVisibility() == VISIBLE){
                    layoutCategory.setVisibility(GONE);
                }else {
                    layoutCategory.setVisibility(VISIBLE);
                }
            }
        });
    }

    public void doAction1(View action1) {
        if (action1 == null) {
            return;
        }
        action1.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Cleared before leaving, so loads on this view no longer hide the page behind the
                // progress bar. onRefresh or retry set it back.
                isHide = false;
                Intent intent = new Intent(mContext, FXingDetailActivity.class);
                String url = "http://www.5xing.shop/index.php?r=realtime/fold";
                intent.putExtra("f_xing_detail_url", url);
                mContext.startActivity(intent);
            }
        });
    }

    public void doAction2(View action2) {
        if (action2 == null) {
            return;
        }
        action2.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Same flow as doAction1, with a different fixed page.
                isHide = false;
                Intent intent = new Intent(mContext, FXingDetailActivity.class);
                String url = "http://www.5xing.shop/index.php?r=index/r";
                intent.putExtra("f_xing_detail_url", url);
                mContext.startActivity(intent);
            }
        });
    }

    public void doAction3(View action3) {
        if (action3 == null) {
            return;
        }
        action3.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Same flow as doAction1, with a different fixed page.
                isHide = false;
                Intent intent = new Intent(mContext, FXingDetailActivity.class);
                String url = "http://www.5xing.shop/index.php?r=every/e";
                intent.putExtra("f_xing_detail_url", url);
                mContext.startActivity(intent);
            }
        });
    }

    public void onResume() {
        // Clearing tempUrl lets the same link open again after the user returns from a detail
        // screen.
        tempUrl = "";
    }

    public void goBack(){
        // Only goes back if the web view was found. The call has no effect when there is no
        // history.
        if(webShop != null){
            webShop.goBack();
        }
    }
    @Override
    public void onRefresh() {
        // Restores progress-driven hiding, then reloads the base page set by loadUrl.
        isHide = true;
        webShop.loadUrl(baseShoppingUrl);
    }

}
