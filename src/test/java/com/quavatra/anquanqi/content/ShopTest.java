/*
 * Drives three shopping screens under Robolectric and checks where each tap leads. The detail
 * WebView's client decides for each URL whether to load it in place or start a shopping app
 * through a custom scheme, and the choice depends on whether the Taobao package is installed. The
 * search screen builds the results URL and rewrites the saved history. The list adapter's coupon
 * label opens the detail screen. Each started Intent is read from the activity's shadow, which
 * hands out each Intent once and null after that.
 */
package com.quavatra.anquanqi.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.adapter.TaobaoListViewAdapter;
import com.quavatra.anquanqi.model.TaobaoEntity;
import com.quavatra.anquanqi.shopping.activity.FXingDetailActivity;
import com.quavatra.anquanqi.shopping.activity.SearchDetailActivity;
import com.quavatra.anquanqi.shopping.activity.ShopSearchActivity;
import com.quavatra.base.util.AppStatusManager;
import com.quavatra.base.util.RhythmUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Job 43: a shop detail page's link routing with and without the Taobao app, and the search history. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /** As after a start from the launcher, so screens do not send the user back to it. */
    @Before
    public void started() {
        AppStatusManager.getInstance().setAppStatus(2);
    }

    @Test
    public void detailLinksGoToTheShoppingApps() {
        String start = "http://www.5xing.shop/index.php?r=p/d&id=123";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FXingDetailActivity.class)
                .putExtra("f_xing_detail_url", start);
        FXingDetailActivity activity = Robolectric.buildActivity(FXingDetailActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webShop);
        assertEquals(start, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        String coupon = "https://uland.taobao.com/coupon/edetail?e=1";

        // without the Taobao app every page stays in the WebView
        assertFalse(client.shouldOverrideUrlLoading(web, coupon));
        // A null here shows that returning false above started nothing, so the coupon page simply
        // keeps loading in the WebView.
        assertNull(shadowOf(activity).getNextStartedActivity());

        PackageInfo taobao = new PackageInfo();
        taobao.packageName = "com.taobao.taobao";
        // Registering the package with the shadow package manager turns on app routing for the
        // rest of the test.
        shadowOf(activity.getPackageManager()).installPackage(taobao);
        assertFalse(client.shouldOverrideUrlLoading(web, "http://www.5xing.shop/index.php?r=p/d&id=5"));
        // an ordinary secure link stays in the page, as a plain http one does
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.5xing.shop/help.html"));
        // Neither shop link started an activity. The last loaded URL is still the http page, so
        // the https link returned true without being loaded through this WebView.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("http://www.5xing.shop/index.php?r=p/d&id=5", shadowOf(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, coupon));
        assertEquals("taobao://uland.taobao.com/coupon/edetail?e=1",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://item.jd.com/7.html"));
        // Only the prefix is pinned, because the rest of the deep link carries parameters this
        // test doesn't fix.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("openApp.jdMobile://virtual?params="));
        assertTrue(client.shouldOverrideUrlLoading(web, "http://mobile.pdd.example/goods.html?id=42"));
        // For Pinduoduo the id=42 query value of the page reappears as goods_id=42 in the app
        // link.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString()
                .startsWith("pinduoduo://com.xunmeng.pinduoduo/duo_coupon_landing.html?goods_id=42&"));
    }

    @Test
    public void searchKeepsTheNewestTenWords() {
        // Ten comma-separated words are stored with the newest first, so the history is already
        // full before the search.
        RhythmUtil.saveValue("search_history", "a,b,c,d,e,f,g,h,i,j");
        ShopSearchActivity activity = Robolectric.buildActivity(ShopSearchActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etSearch)).setText("口红 礼盒");
        activity.findViewById(R.id.tvSearch).performClick();

        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The typed words go into the kw parameter percent-encoded as UTF-8, with the space as
        // %20.
        assertEquals("http://www.shop.example/index.php?r=index/classify&kw=%E5%8F%A3%E7%BA%A2%20%E7%A4%BC%E7%9B%92",
                detail.getStringExtra("search_detail_url"));
        // The new search goes to the front and the oldest word, j, drops off: 1 new plus 9 kept
        // gives ten again.
        assertEquals("口红 礼盒,a,b,c,d,e,f,g,h,i", RhythmUtil.getValue("search_history"));
    }

    @Test
    public void couponButtonOpensTheCouponLink() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TaobaoEntity item = new TaobaoEntity();
        item.D_title = "口红礼盒";
        item.Org_Price = "99";
        item.Price = "79";
        item.Quan_price = "20";
        item.Quan_m_link = "https://uland.taobao.com/coupon/edetail?e=1";
        TaobaoListViewAdapter adapter = new TaobaoListViewAdapter(activity);
        adapter.setData(Collections.singletonList(item));
        // A FrameLayout parent lets the adapter inflate a real row, and the coupon label is read
        // from that row.
        TextView coupon = adapter.getView(0, null, new FrameLayout(activity)).findViewById(R.id.tvOpenQuan);
        // The label is built from Quan_price, here 20; Org_Price and Price don't appear in it.
        assertEquals("领20元券", coupon.getText().toString());
        coupon.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(FXingDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The click passes Quan_m_link as the detail URL, so the link routing checked above then
        // applies to it.
        assertEquals("https://uland.taobao.com/coupon/edetail?e=1", detail.getStringExtra("f_xing_detail_url"));
    }
}
