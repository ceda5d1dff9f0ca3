/*
 * Builds a tabbed pager of four HealthyView1 lists, plus a fifth news web page when the "news_url"
 * setting is present. The tab titles, the views list and the indexs array line up by position, and
 * GoodsViewAdapter serves the pages straight from views. Only the first list is loaded at start;
 * the other lists load their local content the first time their tab is selected while they are
 * empty. After layout, each tab's width is narrowed to its text width by reaching into the tab
 * view's private text field.
 */
package com.quavatra.anquanqi.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.activity.HealthySearchActivity;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.starts.view.CustomViewPager;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CosmetologyView extends RelativeLayout {
    private Context mContext;

    // tab
    private TabLayout tabs;

    // viewpage
    private CustomViewPager viewPager;
    // 装载成员
    private List<View> views;
    // 成员的标题
    private String[] titles = null;
    // 页面的适配器
    public GoodsViewAdapter goodsListAdapter;

    /**
     * All four pages are HealthyView1 instances; they differ only in the category number given to
     * them later.
     */
    private HealthyView1 healthyView1, healthyView2, healthyView3, healthyView4;
    private NewsH5View webView;
    private ImageView layoutMenu;

    /**
     * Category numbers for pages 0 to 3; the news page has no entry here.
     */
    private int[] indexs = new int[]{13, 11, 7, 5};

    public CosmetologyView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.view_page_reduce, this);
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        tabs = (TabLayout) findViewById(R.id.reduceTabs);
        viewPager = (CustomViewPager) findViewById(R.id.reduceViewPager);

        healthyView1 = new HealthyView1(getContext());
        healthyView2 = new HealthyView1(getContext());
        healthyView3 = new HealthyView1(getContext());
        healthyView4 = new HealthyView1(getContext());
    }

    private void initData() {
        // Only the first page is filled now, with the same number as indexs[0].
        healthyView1.refresh(13);
        views = new ArrayList<>();
        views.add(healthyView1);
        views.add(healthyView2);
        views.add(healthyView3);
        views.add(healthyView4);
        // The setting decides the page count: four lists without it, or a fifth news page added
        // after them.
        String newsUrl = RhythmUtil.getValue("news_url");
        if (TextUtils.isEmpty(newsUrl)) {
            titles = new String[]{"情感", "瘦身", "私密", "保养"};
        } else {
            titles = new String[]{"情感", "瘦身", "私密", "保养", "资讯"};
            webView = new NewsH5View(mContext);
            webView.loadUrl(newsUrl);
            views.add(webView);
        }

        goodsListAdapter = new GoodsViewAdapter();
        viewPager.setAdapter(goodsListAdapter);
        // The tabs take their labels from getPageTitle, so titles must have one entry for each
        // view.
        tabs.setupWithViewPager(viewPager);
        if (TextUtils.isEmpty(newsUrl)) {
            viewPager.setCurrentItem(0);
        } else {
            // When the news page exists it is selected first, since it is at position
            // titles.length - 1, which is 4.
            viewPager.setCurrentItem(titles.length - 1);
        }
        // Posting lets the tabs finish layout, so the text widths read in setIndicator are usually
        // known.
        tabs.post(new Runnable() {
            @Override
            public void run() {
                setIndicator(tabs, 25, 25);
            }
        });
    }

    private void bindListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                MobclickAgent.onEvent(mContext,"cosmetology_tab_"+position);
                // The news page fails both type checks, so indexs, which has only four entries, is
                // never read at position 4.
                if(views.get(position) instanceof HealthyView
                        || views.get(position) instanceof HealthyView1){
                    if(views.get(position) instanceof HealthyView){
                        HealthyView healthyView = (HealthyView) views.get(position);
                        if (healthyView.getGoodsCount() == 0) {
                            healthyView.showLocal(indexs[position]);
                        }
                    }else {
                        HealthyView1 healthyView = (HealthyView1) views.get(position);
                        // Loads local content only while the page is still empty, so returning to
                        // a tab does not reload it.
                        if (healthyView.getGoodsCount() == 0) {
                            healthyView.showLocal(indexs[position]);
                        }
                    }
                }else if(views.get(position) instanceof BaguaView){
                    BaguaView baguaView = (BaguaView) views.get(position);
                    baguaView.freshList(indexs[position]);
                }
            }
        });
    }

    /**
     * Shows the search icon, makes it open HealthySearchActivity, and tells the news page, if
     * there is one, to show its original content.
     */
    public void setSearch(View layoutMenu) {
        this.layoutMenu = (ImageView) layoutMenu;
        if (this.layoutMenu != null) {
            this.layoutMenu.setVisibility(View.VISIBLE);
            this.layoutMenu.setOnClickListener(new NoDoubleViewClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    Intent intent = new Intent(mContext, HealthySearchActivity.class);
                    mContext.startActivity(intent);
                }
            });
        }
        if (webView != null) {
            webView.showOrigin();
        }
    }

    // 设置下划线宽度
    public void setIndicator(TabLayout tabs, int leftDip, int rightDip) {
        try {
            // Relies on the tab strip being the TabLayout's first child and on each tab view
            // having a private field named "mTextView"; a missing field stops the loop for the
            // remaining tabs.
            LinearLayout ll_tab = (LinearLayout) tabs.getChildAt(0);
            for (int i = 0; i < ll_tab.getChildCount(); i++) {
                View child = ll_tab.getChildAt(i);

                Field textViewField = child.getClass().getDeclaredField("mTextView");
                textViewField.setAccessible(true);
                TextView mTextView = (TextView) textViewField.get(child);

                child.setPadding(0, 0, 0, 0);

                int width = mTextView.getWidth();
                if (width == 0) {
                    // A zero width means the text has not been laid out yet, so it is measured
                    // with no size limits.
                    mTextView.measure(0, 0);
                    width = mTextView.getMeasuredWidth();
                }

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                params.width = width;
                // The values are written straight into margin fields, which are measured in
                // pixels.
                params.leftMargin = leftDip;
                params.rightMargin = rightDip;
                child.setLayoutParams(params);
                child.invalidate();
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back and Menu are reported as not handled and are not passed to the default handler.
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // 页面的适配器
    public class GoodsViewAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page's key object is the view itself, as instantiateItem returns it.
            return arg0 == arg1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays in views so it can be added again.
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }
    }
}
