package com.quavatra.anquanqi.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.base.util.AppStatusManager;
import com.quavatra.anquanqi.StandIns;
import com.quavatra.anquanqi.activity.AdDetailActivity;
import com.quavatra.anquanqi.h5.FortuneDetailActivity;
import com.quavatra.anquanqi.model.BaguaEntity;
import com.quavatra.anquanqi.net.BaguaServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job 44: the WeChat magazine page parsed into entries, the asset-built promo page, the fortune page's pay links. */
@RunWith(RobolectricTestRunner.class)
public class WebContentTest {

    /** As after a start from the launcher, so screens do not send the user back to it. */
    @Before
    public void started() {
        AppStatusManager.getInstance().setAppStatus(2);
    }

    @Test
    public void weixinPageBecomesEntriesOnTheMainThread() throws Exception {
        StandIns.startServer();
        final Object[] result = new Object[1];
        BaguaServer.baguaXmlOnMainThread(rs -> result[0] = rs == null ? "null" : rs, 5, 1);
        for (int i = 0; i < 200 && result[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<?> list = (List<?>) result[0];
        assertEquals(2, list.size());
        BaguaEntity first = (BaguaEntity) list.get(0);
        assertEquals("http://weixin.sogou.com/a/1.html", first.url);
        assertEquals("春季护肤的三个要点", first.title);
        assertEquals("http://weixin.sogou.com/img/2.png", ((BaguaEntity) list.get(1)).contentImg);
    }

    @Test
    public void adPageIsBuiltFromItsAsset() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdDetailActivity.class).putExtra("AD_TAG", "nsjz");
        AdDetailActivity activity = Robolectric.buildActivity(AdDetailActivity.class, intent).setup().get();
        assertEquals("推荐应用", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        LinearLayout ad = activity.findViewById(R.id.layoutAd);
        assertEquals(5, ad.getChildCount());
        assertTrue(ad.getChildAt(0) instanceof ImageView);
        assertEquals("每天记一笔，花钱心里有数。", ((TextView) ad.getChildAt(1)).getText().toString());
        Button download = (Button) ad.getChildAt(4);
        assertEquals("免费下载", download.getText().toString());
        download.performClick();
        assertEquals("market://details?id=com.example.nsjz", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void fortunePayLinksLeaveForThePayApp() {
        FortuneDetailActivity activity = Robolectric.buildActivity(FortuneDetailActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webFortune);
        assertEquals("https://www.yixueqm.com/zhiming/index.php/Home-Bzjp-index?channel=qudao70", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.yixueqm.com/zhiming/result.html"));
        assertFalse(activity.isFinishing());
        String pay = "https://mclient.alipay.com/h5pay?order=1";
        assertTrue(client.shouldOverrideUrlLoading(web, pay));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(pay, view.getDataString());
        assertTrue(activity.isFinishing());
    }
}
