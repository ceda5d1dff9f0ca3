/*
 * Shows a page from the app's bundled assets in an X5 web view, together with a QR code image and
 * joining instructions. Long-pressing the QR image opens a context menu with share and save, and
 * the menu icon opens the same share panel. Share, save and the menu icon all use one shareBitmap
 * field: whichever creates it first sets its contents, and the same PNG path under
 * CommonData.ALBUM_PATH is written only when no file exists there yet. A web client passes to the
 * default loader only the requests that ADFilterTool accepts, and a chrome client drives the
 * progress bar and shows the page when loading finishes.
 */
package com.quavatra.anquanqi.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quavatra.Tool.PopWindowsHelp;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.ADFilterTool;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.x6.X5WebView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 关注公众号
 */
public class QRcodeActivity extends BaseSwipeBackActivity{

    private Context mContext;
    private ImageView imgBack;
    private ImageView imgMenu;
    private TextView tvTitle;
    private ProgressBar progressBar;
    private X5WebView webShop;
    private LinearLayout detail_webview_error;
    private Button detail_error_refresh;
    private ImageView imgQrcode;
    private TextView tvAttention;

    /**
     * Created on first use by share, save or the menu icon and then reused, so the share panel
     * keeps showing whichever image was made first.
     */
    private Bitmap shareBitmap = null;

    /**
     * Set when an error panel is showing; it keeps the web view hidden when progress reaches 100,
     * and the refresh button clears it.
     */
    private boolean isWebError = false;

    private MyClickListener listener = new MyClickListener();

    /**
     * A local asset address; because showErrorWebview acts only on http: or https: addresses, load
     * errors on this page leave the view unchanged.
     */
    private String detailUrl ="file:////android_asset/meiriqian/meiriqian.html";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        MobclickAgent.onEvent(mContext,"QRcodeActivity_onCreate");

        initHolder();
        initData();
        bindListener();

    }

    private void initHolder() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        imgMenu = (ImageView) findViewById(R.id.imgMenu);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        imgQrcode = (ImageView) findViewById(R.id.imgQrcode);
        tvAttention = (TextView) findViewById(R.id.tvAttention);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webShop = (X5WebView) findViewById(R.id.x5WebView);
        detail_webview_error = (LinearLayout) findViewById(R.id.detail_webview_error);
        detail_error_refresh = (Button) findViewById(R.id.detail_error_refresh);
    }

    private void initData() {
        webShop.loadUrl(detailUrl);
        tvTitle.setText("美日签");
        // Only the instruction text after the label is wrapped in a font tag, so the label keeps
        // the default colour and the rest is drawn grey.
        tvAttention.setText(Html.fromHtml("关注方式："+"<font color=#828282>长按二维码保存手机或分享到微信，在微信中识别二维码关注；或在微信公众号内搜索“美日签”关注。</font>"));
    }

    private void bindListener() {

        imgBack.setOnClickListener(listener);
        imgMenu.setOnClickListener(listener);
        // 长按二维码：分享或保存
        registerForContextMenu(imgQrcode);

        webShop.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                // Web callbacks can arrive while the activity is closing; returning early avoids
                // touching views that are going away.
                if (isFinishing()){
                    return;
                }
                // Only host lookup, connection and timeout failures lead to the error panel; every
                // other error code is ignored.
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_TIMEOUT){
                    showErrorWebview();
                }
            }

            @Override
            @Deprecated
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                if (isFinishing()){
                    // A response with no MIME type, encoding or data stands in for the resource,
                    // so nothing is loaded for it.
                    return new WebResourceResponse (null, null, null);
                }
                String urls =url.toLowerCase();
                // The filter is given the lowercased URL, and the same lowercased URL is passed to
                // the default handler when the request is allowed.
                if (ADFilterTool.isOpenRedbag(urls)){
                    return super.shouldInterceptRequest(webView,urls);
                }else {
                    return new WebResourceResponse (null, null, null);
                }
            }
        });

        webShop.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                if (isFinishing()){
                    return;
                }
                // The bar is made visible on every update, which also shows it again after a
                // reload, and it is hidden once progress reaches 100.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                if (newProgress == 100){
                    if (!QRcodeActivity.this.isWebError) {
                        webShop.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

    }

    private void showErrorWebview(){
        // Returns before changing any state unless the address starts with http: or https:.
        if(!detailUrl.startsWith("http:")&&!detailUrl.startsWith("https:")){
            return;
        }
        isWebError = true;
        webShop.setVisibility(View.GONE);
        detail_webview_error.setVisibility(View.VISIBLE);
        detail_error_refresh.setVisibility(View.VISIBLE);

        // The click listener is set again each time the panel is shown; refresh hides the panel
        // and reloads, and the web view reappears only when the reload reaches 100.
        detail_error_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isWebError = false;
                detail_webview_error.setVisibility(View.GONE);
                webShop.loadUrl(detailUrl);
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item ids 0 and 1 are the values that onContextItemSelected switches on.
        menu.add(0, 0, 0, "分享");
        menu.add(0, 1, 0, "保存");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case 0:
                if (shareBitmap == null){
                    // Captures the QR view with DisplayUtil.myShot and writes it to disk on a
                    // ThreadPool task if the file is missing, so the panel below can open before
                    // the write finishes.
                    shareBitmap = DisplayUtil.myShot(imgQrcode);
                    String filepath = CommonData.ALBUM_PATH +"share_img/share_img00000000.png";
                    File file = new File(filepath);
                    if (!file.exists()){
                        ThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                DisplayUtil.writeBitmap(CommonData.ALBUM_PATH +"share_img/","share_img00000000.png",shareBitmap);
                            }
                        });
                    }
                }
                // The panel gets the in-memory bitmap, so it does not wait for the file.
                PopWindowsHelp.popShareImagePanel(imgQrcode,shareBitmap,2,"00000000");
                break;
            case 1:
                File file = new File(CommonData.ALBUM_PATH +"share_img/share_img00000000.png");
                // The picture 分享 uses is written here when missing; an existing file is kept.
                if (!file.exists()){
                    // Save writes on the calling thread, so the exists() check right after it
                    // reflects the result of this write.
                    if (shareBitmap == null){
                        shareBitmap = DisplayUtil.myShot(imgQrcode);
                    }
                    DisplayUtil.writeBitmap(CommonData.ALBUM_PATH +"share_img/","share_img00000000.png",shareBitmap);
                }
                if (file.exists()){
                    ToastTool.showToast("已保存至"+ CommonData.ALBUM_PATH +"share_img/share_img00000000.png",Toast.LENGTH_LONG);
                }else {
                    ToastTool.showToast("保存失败",Toast.LENGTH_SHORT);
                }
                break;
            default:
                // Other item ids go to the default handling; the two handled cases return true so
                // the selection counts as consumed.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private class MyClickListener extends NoDoubleViewClickListener {

        @Override
        public void onNoDoubleClick(View v) {
            if (v == imgBack){
                finish();
            }else if (v == imgMenu){
                // The menu icon builds the bitmap from the bg_qrcode drawable rather than a
                // screenshot; if a long-press created shareBitmap earlier, that image is reused.
                if (shareBitmap == null){
                    shareBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.bg_qrcode);
                    String imagePath =  CommonData.ALBUM_PATH +"share_img/share_img00000000.png";
                    File file = new File(imagePath);
                    if (!file.exists()){
                        ThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                DisplayUtil.writeBitmap(CommonData.ALBUM_PATH +"share_img/","share_img00000000.png",shareBitmap);
                            }
                        });
                    }
                }
                PopWindowsHelp.popShareImagePanel(imgQrcode,shareBitmap,2,"00000000");
            }
        }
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
}
