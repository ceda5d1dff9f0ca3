/*
 * Inflates a layout holding a title bar, a tab strip and a paged body, then registers the strip
 * and the body as each other's SlidePositionListener so that scrolling one updates the other. Its
 * public methods pass pages, tab icons and labels, unread dots, the touch switch and an outside
 * listener down to those two views. The context must be an Activity, since init and setStatus cast
 * it.
 */
package com.quavatra.anquanqi.view.slideview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.view.AdWebView;
import com.quavatra.base.util.DisplayUtil;

public class SlideTabView extends LinearLayout {

    protected View emptyView;
    protected RadioGroup rgGirl;
    protected RadioButton rbtnTaobao;
    protected RadioButton rbtnNews;
    protected ImageView imgLeft;
    protected ImageView imgRight;
    protected AdWebView webHongbao;
    protected TextView tvTitle;
    protected TextView tvLeft;
    protected ImageView imgPreMonth;
    protected ImageView imgNextMonth;
    protected RelativeLayout layoutTitleBar;
    protected SlideTopView topView;
    protected SlideBodyView bodyView;

    public SlideTabView(Context context) {
        super(context);
        init();
    }

    public SlideTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Views are looked up only after R.layout.ui_slide is inflated into this view; the top and
     * body must exist under the ids used below, or the calls on them fail.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.ui_slide, this);

        emptyView = findViewById(R.id.emptyView);
        // The status-bar color is applied to this view only when the light-mode call returns true.
        if (DisplayUtil.MIUISetStatusBarLightMode((Activity) getContext(), true)) {
            BaseSwipeBackActivity.setColor((Activity) getContext(), this);
        }

        imgLeft = (ImageView) findViewById(R.id.imgLeft);
        layoutTitleBar = (RelativeLayout) findViewById(R.id.layoutTitleBar);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        rgGirl = (RadioGroup) findViewById(R.id.rgGirl);
        rbtnTaobao = (RadioButton) findViewById(R.id.rbtnTaobao);
        rbtnNews = (RadioButton) findViewById(R.id.rbtnNews);
        imgRight = (ImageView) findViewById(R.id.imgRight);
        webHongbao = (AdWebView) findViewById(R.id.webHongbao);
        tvLeft = (TextView) findViewById(R.id.tvLeft);
        imgPreMonth = (ImageView) findViewById(R.id.imgPreMonth);
        imgNextMonth = (ImageView) findViewById(R.id.imgNextMonth);

        topView = (SlideTopView) findViewById(R.id.top);
        bodyView = (SlideBodyView) findViewById(R.id.body);
        // The registration runs both ways: the body is told about the top, and the top about the
        // body.
        bodyView.setSlidePositionListener(topView);
        topView.setSlidePositionListener(bodyView);

        // One 30dp size, converted to pixels, is sent as both the w and h query values of the
        // loaded page.
        int wh = DisplayUtil.dip2px(30);
        webHongbao.loadUrl("http://www.ads-vendor.example/channel1.html?w="+wh+"&h="+wh);
    }

    //向子View区域添加新的布局
    public void addBodyView(View v) {
        bodyView.addView(v);
    }

    public void setSlideListener(SlidePositionListener listener){
        // The outside listener goes to the top view, which reports tapped and settled tab indexes
        // to it.
        topView.setMSlidePositionListener(listener);
    }

    public void setTouchFliterEnable(boolean isTouchFliterEnable){
        bodyView.setTouchFliterEnable(isTouchFliterEnable);
    }

    //设置子View的顶部子项布局属性
    public void setParamters(int[] normalIds, int[] clickIds, String[] topText) {
        topView.setParamters(normalIds, clickIds, topText);
    }

    //顶部位置添加红点
    public void addUnRead(int index, Bitmap avatar) {
        // The bitmap is passed on, but the top view draws its own fixed dot image instead.
        topView.addUnRead(index, avatar);
    }

    public void removeUnRead(int index) {
        topView.removeUnRead(index);
    }

    protected void setStatus(boolean night){
        // The night flag is passed as the light-mode value, and the result is not checked.
        DisplayUtil.MIUISetStatusBarLightMode((Activity) getContext(), night);
    }

}
