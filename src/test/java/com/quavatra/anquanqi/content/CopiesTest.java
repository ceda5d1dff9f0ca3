package com.quavatra.anquanqi.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.activity.OneActivityTest;
import com.quavatra.anquanqi.activity.WebH5Activity;
import com.quavatra.anquanqi.view.slideview.SlideBodyView1;
import com.quavatra.base.util.AppStatusManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Job 46: the older copies of the web page screen and the daily card screen, built with the app's own helpers. */
@RunWith(RobolectricTestRunner.class)
public class CopiesTest {

    /** As after a start from the launcher, so screens do not send the user back to it. */
    @Before
    public void started() {
        AppStatusManager.getInstance().setAppStatus(2);
    }

    @Test
    public void oldWebPageLoadsItsUrlAndHandsAlipayOn() {
        assertTrue(Robolectric.buildActivity(WebH5Activity.class).setup().get().isFinishing());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebH5Activity.class)
                .putExtra("url", "file:///android_asset/privacy.htm").putExtra("title", "隐私政策");
        WebH5Activity activity = Robolectric.buildActivity(WebH5Activity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.x5StarsDetailwebView);
        assertEquals("file:///android_asset/privacy.htm", shadowOf(web).getLastLoadedUrl());
        assertEquals("隐私政策", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "https://mclient.alipay.com/h5pay?order=1"));
        assertEquals("https://mclient.alipay.com/h5pay?order=1", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void dailyCardsRunBackTenDays() {
        OneActivityTest activity = Robolectric.buildActivity(OneActivityTest.class).setup().get();
        SlideBodyView1 body = activity.findViewById(R.id.body);
        assertEquals(10, body.getChildCount());
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        day.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        long now = System.currentTimeMillis();
        TextView first = (TextView) ((RelativeLayout) body.getChildAt(0)).getChildAt(2);
        TextView last = (TextView) ((RelativeLayout) body.getChildAt(9)).getChildAt(2);
        assertEquals(day.format(new Date(now)), first.getTag());
        assertEquals(day.format(new Date(now - 9 * 24 * 3600 * 1000L)), last.getTag());
    }
}
