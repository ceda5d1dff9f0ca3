/*
 * Switches between two child containers according to a checked-button id. Each container gets its
 * own BaguaView, created on first selection and passed a refresh count (5 or 10) every time its
 * tab is selected. Back and menu key presses are answered with false instead of going to the
 * default handling.
 */
package com.quavatra.anquanqi.activity.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.quavatra.anquanqi.R;

public class FashionView extends RelativeLayout{

    private RelativeLayout layoutBagua,layoutChaoren;
    private BaguaView baguaView,chaorenView;

    public FashionView(Context context){
        super(context);
        // Inflating with this view as root attaches the layout's children here, so initHolder must
        // run after this line to find them.
        LayoutInflater.from(context).inflate(R.layout.view_girl , this);
        initHolder();
        bindListener();
    }

    private void initHolder(){
        layoutBagua = (RelativeLayout)findViewById(R.id.layoutBuy);
        layoutChaoren = (RelativeLayout)findViewById(R.id.layoutNews);
    }

    /**
     * Ids other than the two checked below leave both containers and their visibility unchanged.
     */
    public void onCheckChange(int currentId){
        if (currentId == R.id.rbtnTaobao){
            layoutChaoren.setVisibility(View.GONE);
            layoutBagua.setVisibility(View.VISIBLE);

            if (baguaView == null){
                baguaView = new BaguaView(getContext());
            }

            // Called on every selection, not only when the view is first created, so re-selecting
            // the tab refreshes it again.
            baguaView.freshList(5);

            // The view is added only while the container has no children, so repeated selections
            // don't add it twice; Android throws when a view that already has a parent is added
            // again.
            if (layoutBagua.getChildCount()==0) {
                layoutBagua.addView(baguaView);
            }

            layoutBagua.invalidate();

        }else if (currentId == R.id.rbtnNews){
            layoutChaoren.setVisibility(View.VISIBLE);
            layoutBagua.setVisibility(View.GONE);

            if (chaorenView == null){
                chaorenView = new BaguaView(getContext());
            }
            chaorenView.freshList(10);

            if (layoutChaoren.getChildCount() == 0) {
                layoutChaoren.addView(chaorenView);
            }

            layoutChaoren.invalidate();
        }
    }
    /**
     * Back and menu presses return false without reaching super; all other keys use the default
     * RelativeLayout handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {// 监控/拦截/屏蔽返回键
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {// 监控/拦截菜单键
            return false;
        } else
            return super.onKeyDown(keyCode, event);
    }


    private void bindListener(){
    }
}
