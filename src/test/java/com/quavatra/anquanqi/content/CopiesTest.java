package com.quavatra.anquanqi.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.activity.OneActivityTest;
import com.quavatra.anquanqi.activity.WebH5Activity;
import com.quavatra.anquanqi.view.slideview.SlideBodyView1;
import com.quavatra.anquanqi.view.slideview.SlidePositionListener;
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

    private static void touch(SlideBodyView1 body, int action, float x) {
        long now = SystemClock.uptimeMillis();
        body.onTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
        SystemClock.sleep(50);
    }

    /** Lets the snap animation end, as the next frames would. */
    private static void settle(SlideBodyView1 body) {
        SystemClock.sleep(600);
        body.computeScroll();
    }

    @Test
    public void dailyCardsFollowTheFinger() {
        SlideBodyView1 body = Robolectric.buildActivity(OneActivityTest.class).setup().get().findViewById(R.id.body);
        int[] index = {-1};
        body.setSlidePositionListener(new SlidePositionListener() {
            @Override
            public void slideToPosition(float position) {
            }

            @Override
            public void slideToIndex(int i) {
                index[0] = i;
            }
        });
        int w = body.getWidth();
        touch(body, MotionEvent.ACTION_DOWN, w - 10);
        touch(body, MotionEvent.ACTION_MOVE, 10);
        touch(body, MotionEvent.ACTION_UP, 10);
        // the finger goes down again while the card still snaps to the second one
        touch(body, MotionEvent.ACTION_DOWN, 300);
        settle(body);
        assertEquals(1, index[0]);
        touch(body, MotionEvent.ACTION_MOVE, 250);
        assertEquals(w + 50, body.getScrollX());
        // dragged on past the first card and let go there
        touch(body, MotionEvent.ACTION_MOVE, w + 350);
        touch(body, MotionEvent.ACTION_UP, w + 350);
        assertEquals(0, index[0]);

        body.toPage(8);
        settle(body);
        touch(body, MotionEvent.ACTION_DOWN, w);
        touch(body, MotionEvent.ACTION_UP, -100); // past the last card
        assertEquals(9, index[0]);
    }
}
