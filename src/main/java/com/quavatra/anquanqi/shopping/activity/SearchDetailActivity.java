/*
 * Shows a shop page in a web view, under a title bar and a progress bar; the page URL comes from
 * the "search_detail_url" extra. For each navigation, the web view client either keeps it in the
 * page, hands it to an installed shopping app through a VIEW intent, or reloads the current page,
 * and it keeps the last accepted URL in detailUrl. The chrome client hides the web view while it
 * loads, hides a page element by script once the page is half loaded, and sets the bar title from
 * a trimmed page title. Connection failures swap in an error panel whose refresh button reloads
 * detailUrl, and isLoadError and isWebError decide when that panel appears and when the page shows
 * again.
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
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.ADFilterTool;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.x6.X5WebView;
import com.umeng.analytics.MobclickAgent;

public class SearchDetailActivity extends BaseSwipeBackActivity {
    private Context mContext;
    private ProgressBar progressBar;
    private ImageView imgBack;
    private TextView tvTitle;
    private X5WebView webShop;
    private String detailUrl = "";      //商品详情链接
    /**
     * True unless the last intercepted navigation was an http(s) link opened here while the
     * shopping app was absent. showErrorWebview only shows the panel while this is true, so it
     * starts true to cover the first load.
     */
    private boolean isLoadError = true;
    private LinearLayout detail_webview_error;
    /**
     * Set once the error panel is shown, so that reaching 100% progress keeps the web view hidden;
     * the refresh button clears it.
     */
    private boolean isWebError = false;
    private Button detail_error_refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_5xing_shop);

        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webShop = (X5WebView) findViewById(R.id.webShop);
        detail_webview_error = (LinearLayout) findViewById(R.id.detail_webview_error);
        detail_error_refresh = (Button) findViewById(R.id.detail_error_refresh);
    }

    private void initData() {
        // UMeng
        MobclickAgent.onEvent(mContext, "shopping_search_detail");

        detailUrl = getIntent().getStringExtra("search_detail_url");
        // A URL containing "id=" but not "cid=" gets a 55dp top margin, and anything else gets
        // 35dp. The search URL built with "index/classify&kw=" has neither, so it gets 35dp, and a
        // URL with "cid=3" also gets 35dp even though it contains "id=".
        if (!TextUtils.isEmpty(detailUrl) && detailUrl.contains("id=") && !detailUrl.contains("cid=")){
            ((RelativeLayout.LayoutParams) webShop.getLayoutParams()).topMargin
                    = DisplayUtil.dip2px(55);
        }else {
            ((RelativeLayout.LayoutParams) webShop.getLayoutParams()).topMargin
                    = DisplayUtil.dip2px(35);
        }
        webShop.loadUrl(detailUrl);
    }

    private void bindListener() {
        webShop.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (isFinishing()) return;
                // Only host lookup, connect and timeout failures show the error panel; other error
                // codes leave the page as it is.
                if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                    showErrorWebview();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Once the activity is finishing, returning true stops the web view from loading
                // anything more.
                if (isFinishing()) return true;
                // Search-page links load in place without touching detailUrl or isLoadError.
                if (url.startsWith("http://www.shop.example/index.php?r=index/search")){
                    return false;
                }

                // Reset before branching, so that only the app-absent http(s) case below can clear
                // it.
                isLoadError = true;
                // 判断是否有手机淘宝应用
                if (RhythmUtil.isApkInstalled(mContext, "com.taobao.taobao")) {
                    // With the app installed, shop pages load in place and become the new
                    // detailUrl.
                    if (url.contains("shop.example/index.php")) {
                        detailUrl = url;
                        return false;
                    } else if (ADFilterTool.isOpenTaobao(url) != -1 && (url.startsWith("http:") || url.startsWith("https:"))){
                        // 转为taobao:链接
                        url = "taobao:" + url.substring(url.indexOf("//"), url.length());
                        MobclickAgent.onEvent(mContext, "shopping_open_coupons");
                        // If no activity takes the link, the exception is printed and the
                        // navigation is still swallowed, so the page stays as it was.
                        try {
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            // With the component cleared, the system resolves the intent by scheme
                            // and the browsable category.
                            intent.setComponent(null);
                            mContext.startActivity(intent);
                            ((Activity)mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    } else if (url.startsWith("http:") || url.startsWith("https:")) {
                        // Other web links are not followed; the last accepted detailUrl is
                        // reloaded instead.
                        webShop.loadUrl(detailUrl);
                        return true;
                    }
                    // Non-web schemes are offered to other apps; if that throws, control falls
                    // through to reloading detailUrl.
                    try {
                        MobclickAgent.onEvent(mContext, "shopping_open_coupons");
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        mContext.startActivity(intent);
                        ((Activity)mContext).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    webShop.loadUrl(detailUrl);
                    return true;
                } else {
                    // Without the app, every URL becomes detailUrl, but only http(s) ones stop
                    // later failures from showing the error panel.
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        isLoadError = false;
                    }
                    detailUrl = url;
                }
                // Leaves it to the base client whether this view loads the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                handler.useHttpAuthUsernamePassword();
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        webShop.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (isFinishing()) return;
                // Every progress step shows the bar and hides the page, so the page only appears
                // when the 100 branch below runs.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                webShop.setVisibility(View.GONE);
                // The script hides the first element with class main-title and is sent again on
                // each later callback at or above 50.
                if (newProgress >= 50) {
                    String js = "javascript:(function(){" +
                            "document.getElementsByClassName(\"main-title\")[0].style.display = 'none'})()";
                    view.loadUrl(js);
                }
                if (newProgress == 100) {
                    if (!isWebError){
                        webShop.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (isFinishing()) return;
                // 拦截标题中的元素
                if (title.contains("示例科技")) {
                    title = title.replaceAll("示例科技", "");
                }
                // The title is cut before whichever of "_" or "-" comes first: in
                // "Coat_Shop-Home", "_" is at 4 and "-" at 9, so the bar shows "Coat". A title
                // with neither is shown whole, after a fixed brand string has been removed from
                // it.
                if (title.contains("_") && title.contains("-")){
                    if (title.indexOf("_") > title.indexOf("-")) {
                        tvTitle.setText(title.substring(0, title.indexOf("-")));
                    } else {
                        tvTitle.setText(title.substring(0, title.indexOf("_")));
                    }
                } else if (title.contains("_")) {
                    tvTitle.setText(title.substring(0, title.indexOf("_")));
                } else if (title.contains("-")) {
                    tvTitle.setText(title.substring(0, title.indexOf("-")));
                } else if (title.contains("--")) {
                    tvTitle.setText(title.substring(0, title.indexOf("--")));
                } else {
                    tvTitle.setText(title);
                }
            }
        });

        imgBack.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
    }

    private void showErrorWebview() {
        // Nothing is shown when detailUrl is not http(s), or when the last navigation cleared
        // isLoadError.
        if ((detailUrl.startsWith("http:") || detailUrl.startsWith("https:")) && isLoadError) {
            isWebError = true;
            webShop.setVisibility(View.GONE);
            detail_webview_error.setVisibility(View.VISIBLE);
            detail_error_refresh.setVisibility(View.VISIBLE);
            // Refreshing hides the panel and reloads detailUrl; the page reappears through
            // onProgressChanged now that isWebError is false.
            detail_error_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isWebError = false;
                    detail_webview_error.setVisibility(View.GONE);
                    webShop.loadUrl(detailUrl);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics session calls here and in onPause are paired.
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
            // Back steps through the web view history first and only leaves the activity when
            // there is nothing left to go back to.
            if (webShop != null && webShop.canGoBack()){
                webShop.goBack();
                return false;
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }
}
