/*
 * Embeds a shopping web view in a care screen. The constructor inflates the layout, finds the
 * container, then creates a FXingShopView, points it at a fixed starting page and adds it to that
 * container. The host can call doAction1 to make any view open ShoppingActivity.
 */
package com.quavatra.anquanqi.shopping.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.shopping.activity.ShoppingActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;

public class CareView extends RelativeLayout {
    private Context mContext;

    private LinearLayout layoutShopping;
    /**
     * Created in initData and added to layoutShopping, so it is non-null once the constructor
     * returns.
     */
    protected FXingShopView shoppingView;

    public CareView(Context context) {
        super(context);
        this.mContext = context;
        LayoutInflater.from(context).inflate(R.layout.view_care, this);

        // initHolder must run before initData, because initData adds the shop view to
        // layoutShopping, which is only found here.
        initHolder();
        initData();
    }

    private void initHolder() {
        layoutShopping = (LinearLayout) findViewById(R.id.layoutShopping);
    }

    private void initData() {
        shoppingView = new FXingShopView(mContext);
        String baseShoppingUrl = "https://www.5xing.shop/index.php?r=class/sub&cid=97111";
        // Goes through FXingShopView.loadUrl, which also records this page as the base that
        // refresh and error retry reload.
        shoppingView.loadUrl(baseShoppingUrl);
        layoutShopping.addView(shoppingView);
    }

    public void doAction1(View action1){
        // A null view is ignored, so the host can pass an optional toolbar view without checking
        // it first.
        if(action1 == null){
            return;
        }
        action1.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(mContext, ShoppingActivity.class);
                mContext.startActivity(intent);
            }
        });
    }
}
