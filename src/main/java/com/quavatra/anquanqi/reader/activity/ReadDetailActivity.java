/*
 * Shows one book page in an X5WebView, starting from the "read_detail_url" intent extra. The
 * WebViewClient routes link clicks: links to the login host open BookLoginActivity, and all other
 * links are tagged with a cps query before loading. The WebChromeClient drives the progress bar,
 * keeps the WebView hidden until the first load completes, and turns the page title into the title
 * bar text. detailUrl tracks the latest tagged or finished URL and is shared by the share menu and
 * the retry button of the network-error panel.
 */
package com.quavatra.anquanqi.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

public class ReadDetailActivity extends BaseSwipeBackActivity {
    /**
     * Assigned before anything else in onCreate and used as the context for analytics events and
     * for starting activities from the web callbacks.
     */
    private Context mContext;
    /**
     * 控件
     */
    private ImageView imgBack, imgMenu;
    private TextView tvTitle;
    private ProgressBar progressBar;
    private X5WebView webBook;
    private LinearLayout detail_webview_error;
    private Button detail_error_refresh;
    /**
     * 自定义变量
     */
    private MyClickListener myClickListener = new MyClickListener();
    private String detailUrl = "";
    private String chapterTitle = "小说";
    private String chapterContent = "更多你喜欢的小说";
    /**
     * Set by showErrorWebview and cleared by the retry button; while it is set, a load reaching
     * 100% does not reveal the WebView or overwrite detailUrl.
     */
    private boolean isWebError = false;//是否网络异常
    /**
     * Stays false until the first load reaches 100%, so every earlier progress callback keeps the
     * WebView GONE; later navigations stay visible while they load.
     */
    private boolean isLoadJSSuccess = false;//是否加载js文件成功

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        // initHolder must run first because initData and bindListener use the views it looks up.
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        imgBack = findViewById(R.id.imgBack);
        imgMenu = findViewById(R.id.imgMenu);
        tvTitle = findViewById(R.id.tvTitle);
        progressBar = findViewById(R.id.progressBar);
        webBook = findViewById(R.id.x5WebView);
        detail_webview_error = findViewById(R.id.detail_webview_error);
        detail_error_refresh = findViewById(R.id.detail_error_refresh);
    }

    private void initData() {
        MobclickAgent.onEvent(mContext, "open_read_detail");
        // Same extra key that NovelView fills when it opens this screen for a "/book/" link.
        detailUrl = getIntent().getStringExtra("read_detail_url");
        webBook.loadUrl(detailUrl);
        isLoadJSSuccess = false;
    }

    private void bindListener() {
        webBook.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true while finishing drops the navigation instead of loading it.
                if (isFinishing()) {
                    return true;
                }
                if (url.contains("sj.qq.com")) {
                    //到QQ登录界面
                    Intent intent = new Intent(mContext, BookLoginActivity.class);
                    mContext.startActivity(intent);
                    return true;
                } else {
                    // Links without the cps marker get the query appended with "?" or "&", e.g.
                    // ".../book/1" becomes ".../book/1?cpsChannelName=..." and ".../book/1?a=2"
                    // becomes ".../book/1?a=2&cpsChannelName=...". The tagged url is loaded in
                    // place of the one the WebView was given, and kept in detailUrl for share and
                    // retry.
                    if (!url.contains("cpsChannelName=partner(H5)")) {
                        if (!url.contains("?")) {
                            url = url + "?cpsChannelName=partner(H5)&cpsChannelId=YOUR_CPS_CHANNEL_ID&hiddenLogo=true";
                        } else {
                            url = url + "&cpsChannelName=partner(H5)&cpsChannelId=YOUR_CPS_CHANNEL_ID&hiddenLogo=true";
                        }
                        detailUrl = url;
                        view.loadUrl(url);
                        return true;
                    } else {
                        // The URL already carries the cps marker, so it is only remembered, and
                        // false lets the WebView load it itself.
                        detailUrl = url;
                        return false;
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (isFinishing()) {
                    return;
                }
                // Only connection, timeout and host-lookup failures bring up the error panel;
                // every other error code is ignored.
                if (errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                    showErrorWebview();
                }
            }
        });
        webBook.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (isFinishing()) {
                    return;
                }
                // Network images are blocked while loading and unblocked at 100% below.
                webBook.getSettings().setBlockNetworkImage(true);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                if (!isLoadJSSuccess) {
                    webBook.setVisibility(View.GONE);
                }
                if (newProgress == 100) {
                    isLoadJSSuccess = true;
                    webBook.getSettings().setBlockNetworkImage(false);
                    if (!isWebError) {
                        webBook.setVisibility(View.VISIBLE);
                        // Picks up the final URL after redirects, so share and retry use the page
                        // actually shown.
                        detailUrl = view.getUrl();
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (isFinishing()) {
                    return;
                }
                view.getUrl();
                //url 做title
                if (title.startsWith("http")) {
                    return;
                } else {
                    if (title.contains("无弹窗")) {
                        // replaceAll treats its argument as a regex, but these literals contain no
                        // metacharacters, so they are removed as plain text.
                        title = title.replaceAll("无弹窗", "");
                    }
                    if (title.contains("小说全文阅读")) {
                        title = title.replaceAll("小说全文阅读", "");
                    }
                    // With both separators present, the text is cut at whichever comes first, e.g.
                    // "Name-Author_Site" becomes "Name" and "Name_Author-Site" also becomes
                    // "Name".
                    if (title.contains("-") && title.contains("_")) {
                        if (title.indexOf("-") > title.indexOf("_")) {
                            tvTitle.setText(title.substring(0, title.indexOf("_")));
                        } else {
                            tvTitle.setText(title.substring(0, title.indexOf("-")));
                        }
                    } else {
                        if (title.contains("_")) {
                            tvTitle.setText(title.substring(0, title.indexOf("_")));
                        } else if (title.contains("--")) {
                            tvTitle.setText(title.substring(0, title.indexOf("--")));
                        } else if (title.contains("-")) {
                            tvTitle.setText(title.substring(0, title.indexOf("-")));
                        } else {
                            tvTitle.setText(title);
                        }
                    }
                }
            }
        });

        imgBack.setOnClickListener(myClickListener);
        imgMenu.setOnClickListener(myClickListener);
    }

    private void showErrorWebview() {
        // Errors are ignored unless detailUrl is an http or https address.
        if (!detailUrl.startsWith("http:") && !detailUrl.startsWith("https:")) {
            return;
        }
        isWebError = true;
        webBook.setVisibility(View.GONE);
        detail_webview_error.setVisibility(View.VISIBLE);
        detail_error_refresh.setVisibility(View.VISIBLE);
        // The listener is set again on every error. Retry clears the flag and reloads detailUrl;
        // the WebView reappears when that load reaches 100%.
        detail_error_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isWebError = false;
                detail_webview_error.setVisibility(View.GONE);
                webBook.loadUrl(detailUrl);
            }
        });
    }

    private void share() {
        // Shares the current detailUrl with the fixed chapterTitle and chapterContent and a fixed
        // icon URL, anchored to the menu button.
        PopWindowsHelp.popSharePanel(imgMenu, null, detailUrl, chapterTitle, chapterContent, "https://file.example/icon/anquanqi_icon.png");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking is paired with the onPause call below.
        MobclickAgent.onResume(mContext);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(mContext);
    }


    /**
     * Dispatches by view identity: back finishes the activity and menu opens the share panel.
     */
    private class MyClickListener extends NoDoubleViewClickListener {

        @Override
        public void onNoDoubleClick(View v) {
            if (v == imgBack) {
                finish();
            } else if (v == imgMenu) {
                share();
            }
        }
    }
}
