/*
 * Shop home screen: onCreate builds an FXingShopView, loads the shop's wap index page into it,
 * hands it the search text view and the menu image, and places it in the layoutShop frame. The
 * back icon closes the screen, and onResume passes the resume on to the shop view along with the
 * analytics session call.
 */
package com.quavatra.anquanqi.shopping.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.shopping.ui.FXingShopView;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.umeng.analytics.MobclickAgent;

public class ShoppingActivity extends BaseSwipeBackActivity {
    private ImageView imgBack;
    private TextView tvSearch;
    private ImageView imgMenu;
    private FrameLayout layoutShop;
    private FXingShopView view;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping);
        initHolder();
        initData();
        bindListener();
        // Each opening of this screen is counted as an analytics event.
        MobclickAgent.onEvent(this, "shopping_main");
    }

    private void initHolder() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tvSearch = (TextView) findViewById(R.id.tvSearch);
        // The menu icon is found by the generic imgRight id.
        imgMenu = (ImageView) findViewById(R.id.imgRight);
        layoutShop = (FrameLayout) findViewById(R.id.layoutShop);
    }

    private void initData() {
        view = new FXingShopView(this);
        view.loadUrl("https://www.shop.example/index.php?r=index/wap");
        // These header views are passed to the shop view, not bound to listeners by this activity.
        view.doSearch(tvSearch);
        view.doCategory(imgMenu);
        layoutShop.addView(view);
    }

    private void bindListener() {
        imgBack.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if (view != null){
            view.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
