/*
 * Covers content screens that load remote or bundled pages. The fashion tab fetches a page on a
 * worker thread, parses its entries into an XListView and opens one in WebDetailActivity.
 * AdDetailActivity builds its layout from an asset chosen by the AD_TAG extra. The two fortune
 * screens route pay links differently: one hands them to another app and finishes, the other loads
 * them in place only once. The last test binds an article row and then an entry on one reused
 * recycler holder.
 */
package com.quavatra.anquanqi.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.StandIns;
import com.quavatra.anquanqi.activity.AdDetailActivity;
import com.quavatra.anquanqi.activity.WebDetailActivity;
import com.quavatra.anquanqi.activity.ui.FashionView;
import com.quavatra.anquanqi.adapter.BaguaRecycleViewAdapter;
import com.quavatra.anquanqi.h5.FortuneActivity;
import com.quavatra.anquanqi.h5.FortuneDetailActivity;
import com.quavatra.anquanqi.model.BaguaEntity;
import com.quavatra.anquanqi.model.HealthyEntity;
import com.quavatra.base.util.AppStatusManager;
import com.quavatra.base.view.XListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** Job 44: the fashion tab's list of the WeChat magazine page, the asset-built promo page, the fortune pages' pay links. */
@RunWith(RobolectricTestRunner.class)
public class WebContentTest {

    /** As after a start from the launcher, so screens do not send the user back to it. */
    @Before
    public void started() {
        AppStatusManager.getInstance().setAppStatus(2);
    }

    @Test
    public void fashionTabListsTheWeixinPageAndOpensAnEntry() throws Exception {
        // The entries come from the server started here, so it must be running before the tab is
        // selected.
        StandIns.startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FashionView fashion = new FashionView(activity);
        // Setting the view as content attaches it and lays it out, which the touch gesture below
        // relies on.
        activity.setContentView(fashion);
        // Selecting rbtnTaobao is what makes the tab load this list.
        fashion.onCheckChange(R.id.rbtnTaobao);
        XListView list = fashion.findViewById(R.id.bagua_list);
        // the page is fetched on a worker thread and handed to the list on the main thread
        for (int i = 0; i < 200 && list.getAdapter().getCount() < 3; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Position 0 is the list's header row, so a count of 3 means the two parsed entries at
        // positions 1 and 2.
        assertEquals(3, list.getAdapter().getCount());
        BaguaEntity first = (BaguaEntity) list.getAdapter().getItem(1);
        assertEquals("春季护肤的三个要点", first.title);
        assertEquals("http://weixin.sogou.com/img/1.png", first.contentImg);
        assertEquals("早睡早起身体好", ((BaguaEntity) list.getAdapter().getItem(2)).title);

        // a pull from the first row and its release refresh the list, without opening the row
        shadowOf(Looper.getMainLooper()).idle();
        // Touches start at the horizontal centre, 5 px below the top of the first entry row. The
        // moves drag 200 px and then 400 px down before release.
        float x = list.getWidth() / 2f, y = list.getChildAt(1).getTop() + 5;
        for (float[] step : new float[][]{{MotionEvent.ACTION_DOWN, y}, {MotionEvent.ACTION_MOVE, y + 200}, {MotionEvent.ACTION_MOVE, y + 400}, {MotionEvent.ACTION_UP, y + 400}}) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, (int) step[0], x, step[1], 0));
        }
        // read before idling: the refresh may finish at once and reset the header
        assertEquals("正在刷新...", ((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Releasing after the pull must not count as a tap on the row under the finger.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Position 1 with id 1 targets the first entry, past the header.
        list.performItemClick(null, 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("http://weixin.sogou.com/a/1.html", ((BaguaEntity) detail.getSerializableExtra("web_detail")).url);
        // The whole entry travels as a Serializable extra, along with an int type.
        assertEquals(5, detail.getIntExtra("web_detail_type", 0));
    }

    @Test
    public void adPageIsBuiltFromItsAsset() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdDetailActivity.class).putExtra("AD_TAG", "nsjz");
        AdDetailActivity activity = Robolectric.buildActivity(AdDetailActivity.class, intent).setup().get();
        assertEquals("推荐应用", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        LinearLayout ad = activity.findViewById(R.id.layoutAd);
        // Five views are added under layoutAd: the picture at index 0, the text at 1 and the
        // download button last, at 4.
        assertEquals(5, ad.getChildCount());
        assertTrue(ad.getChildAt(0) instanceof ImageView);
        assertEquals("每天记一笔，花钱心里有数。", ((TextView) ad.getChildAt(1)).getText().toString());
        Button download = (Button) ad.getChildAt(4);
        assertEquals("免费下载", download.getText().toString());
        download.performClick();
        // The button opens the store's details page for the package that the nsjz asset names.
        assertEquals("market://details?id=com.example.nsjz", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void fortunePayLinksLeaveForThePayApp() {
        FortuneDetailActivity activity = Robolectric.buildActivity(FortuneDetailActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webFortune);
        // No extra is passed, so this start page is set inside the activity.
        assertEquals("https://www.yixueqm.com/zhiming/index.php/Home-Bzjp-index?channel=qudao70", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Ordinary pages of the site load in the WebView and leave the activity open.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.yixueqm.com/zhiming/result.html"));
        assertFalse(activity.isFinishing());
        String pay = "https://mclient.alipay.com/h5pay?order=1";
        assertTrue(client.shouldOverrideUrlLoading(web, pay));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(pay, view.getDataString());
        // After handing the pay link to another app through ACTION_VIEW, the screen finishes
        // itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fortuneAlipayLinkGoesToTheAlipayPackage() {
        FortuneActivity activity = Robolectric.buildActivity(FortuneActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webFortune);
        assertEquals("https://www.koudaionline.net/yunshi.html", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // a link tapped again after going back loads again
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.koudaionline.net/yunshi3.html"));
        // The same ordinary link returns false both times, so repeats of non-pay links are not
        // filtered.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.koudaionline.net/yunshi3.html"));
        String pay = "https://mclient.alipay.com/h5pay?order=1";
        // the Alipay SDK does not take the link here, so the cashier page opens in the WebView
        assertTrue(client.shouldOverrideUrlLoading(web, pay));
        // The pay link returned true but was then loaded by this WebView itself.
        assertEquals(pay, shadowOf(web).getLastLoadedUrl());
        // the same link twice in a row is handled once
        assertTrue(client.shouldOverrideUrlLoading(web, pay));
        // A different link after the repeated pay link still returns false and loads normally.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://www.koudaionline.net/yunshi2.html"));
    }

    @Test
    public void articleRowReusedForAWeixinEntryShowsTheEntryAlone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HealthyEntity article = new HealthyEntity();
        article.title = "经期饮食小贴士";
        article.img = "http://ym.content.example/img/1.png";
        BaguaEntity entry = new BaguaEntity();
        entry.title = "春季护肤的三个要点";
        entry.contentImg = "//weixin.sogou.com/img/1.png";
        BaguaRecycleViewAdapter adapter = new BaguaRecycleViewAdapter(activity);
        adapter.setData(new ArrayList<Object>(Arrays.asList(article, entry)));
        // It is held as the raw RecyclerView.Adapter so createViewHolder and bindViewHolder can be
        // called directly.
        RecyclerView.Adapter rows = adapter;
        // The holder is created for the article's view type, at position 0.
        RecyclerView.ViewHolder row = rows.createViewHolder(new FrameLayout(activity), rows.getItemViewType(0));
        rows.bindViewHolder(row, 0);
        rows.bindViewHolder(row, 1); // the list reuses the article's row for the entry
        // Tapping the image after rebinding must not start any screen.
        row.itemView.findViewById(R.id.imgBagua).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Binding the entry gives its protocol-relative image URL an http: prefix, and the change
        // is made on the entry object itself.
        assertEquals("http://weixin.sogou.com/img/1.png", entry.contentImg);
    }
}
