/*
 * Tests older screens: WebH5Activity's page loading and its hand-off of a payment link,
 * HealthyView's paged article list, and the daily cards of OneActivityTest held in a
 * SlideBodyView1. Each test first marks the app as started, then builds the screen directly with
 * Robolectric. The article and card tests write data for the server that StandIns.startServer
 * starts and poll with waitFor. The touch tests drive SlideBodyView1 with hand-made MotionEvents
 * spaced on the uptime clock. They call settle to finish its snap animation before reading the
 * index reported to a SlidePositionListener.
 */
package com.quavatra.anquanqi.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.anquanqi.DailyCardTest;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.StandIns;
import com.quavatra.anquanqi.activity.OneActivityTest;
import com.quavatra.anquanqi.activity.WebH5Activity;
import com.quavatra.anquanqi.activity.ui.HealthyView;
import com.quavatra.anquanqi.view.slideview.SlideBodyView1;
import com.quavatra.anquanqi.view.slideview.SlidePositionListener;
import com.quavatra.base.util.AppStatusManager;
import com.quavatra.base.util.RhythmUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** Job 46: the older copies of the web page screen, the daily card screen and the article list, built with the app's own helpers. */
@RunWith(RobolectricTestRunner.class)
public class CopiesTest {

    /** As after a start from the launcher, so screens do not send the user back to it. */
    @Before
    public void started() {
        AppStatusManager.getInstance().setAppStatus(2);
    }

    @Test
    public void oldWebPageLoadsItsUrlAndHandsAlipayOn() {
        // Without a url extra, the screen finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(WebH5Activity.class).setup().get().isFinishing());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebH5Activity.class)
                .putExtra("url", "file:///android_asset/privacy.htm").putExtra("title", "隐私政策");
        WebH5Activity activity = Robolectric.buildActivity(WebH5Activity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.x5StarsDetailwebView);
        assertEquals("file:///android_asset/privacy.htm", shadowOf(web).getLastLoadedUrl());
        assertEquals("隐私政策", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning false lets the WebView carry on, while the client has still started an
        // activity with the payment link as its data.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://mclient.alipay.com/h5pay?order=1"));
        assertEquals("https://mclient.alipay.com/h5pay?order=1", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Two rests at the bottom while the next page is on its way ask for it once; the page after it still loads. */
    @Test
    public void oldArticleListAsksForEachPageOnce() throws Exception {
        File health = new File(StandIns.startServer(), "health");
        try {
            // 21 articles in category 7 make pages of 10, 10 and 1.
            for (int id = 401; id <= 421; id++) {
                Files.write(new File(health, id + ".json").toPath(), ("{\"id\":" + id + ",\"loreclass\":7,\"title\":\"文章" + id
                        + "\",\"description\":\"简介\",\"time\":1780000000000}").getBytes(StandardCharsets.UTF_8));
            }
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // HealthyView is built and attached by hand, and showLocal(7) starts loading category
            // 7.
            HealthyView view = new HealthyView(activity);
            activity.setContentView(view);
            view.showLocal(7);
            ListView list = view.findViewById(R.id.goods_list);
            waitFor(() -> view.getGoodsCount() == 10);
            // The list's own scroll listener is taken from the shadow, so rests can be sent
            // without real flings.
            AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
            list.setSelection(list.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            // Two idle events that arrive before page 2 does must lead to one request for page 2.
            listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            waitFor(() -> view.getGoodsCount() == 20);
            for (int i = 0; i < 10; i++) { // lets a second answer for the same page arrive, if one was asked for
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            list.setSelection(list.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            // 21 is the 20 rows already shown plus the single article of page 3.
            waitFor(() -> view.getGoodsCount() == 21);
        } finally {
            // Only the files written here are removed; the health folder itself stays.
            for (int id = 401; id <= 421; id++) {
                new File(health, id + ".json").delete();
            }
        }
    }

    @Test
    public void oldDailyCardsKeepTodaysCardWhileFetchingPastDays() throws Exception {
        // The helper prepares today's card in the cache and a past day's card on the server, and
        // returns the past card's text.
        String past = DailyCardTest.todaysCardCachedYesterdaysServed(StandIns.startServer());
        OneActivityTest activity = Robolectric.buildActivity(OneActivityTest.class).setup().get();
        SlideBodyView1 body = activity.findViewById(R.id.body);
        // Card 1 is the past day, and child 1 of its layout holds the card text.
        TextView second = (TextView) ((RelativeLayout) body.getChildAt(1)).getChildAt(1);
        waitFor(() -> past.contentEquals(second.getText()));
        // getTodayValue("forward") still holds today's card after past days are fetched.
        assertEquals("今天的卡片。", RhythmUtil.getTodayValue("forward"));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about 5 seconds, with the main looper drained each time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void dailyCardsRunBackTenDays() {
        OneActivityTest activity = Robolectric.buildActivity(OneActivityTest.class).setup().get();
        SlideBodyView1 body = activity.findViewById(R.id.body);
        // There are ten cards: index 0 is today and index 9 is nine days earlier, each tagged with
        // its date as yyyyMMdd in GMT+8.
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
        // Every event is stamped with the current uptime and y = 10, and the sleep after it puts
        // 50 ms between events.
        body.onTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
        SystemClock.sleep(50);
    }

    /** Lets the snap animation end, as the next frames would. */
    private static void settle(SlideBodyView1 body) {
        // 600 ms on the clock, then computeScroll, let the scroller reach its end as the following
        // frames would.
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
        // Cards are one view width apart, so card n sits at scroll x = n × w.
        int w = body.getWidth();
        touch(body, MotionEvent.ACTION_DOWN, w - 10);
        // Dragging from w - 10 to 10 moves left by w - 20, nearly a card, and the release snaps to
        // card 1.
        touch(body, MotionEvent.ACTION_MOVE, 10);
        touch(body, MotionEvent.ACTION_UP, 10);
        // the finger goes down again while the card still snaps to the second one
        touch(body, MotionEvent.ACTION_DOWN, 300);
        settle(body);
        assertEquals(1, index[0]);
        touch(body, MotionEvent.ACTION_MOVE, 250);
        // Card 1 sits at scroll x = w, and the finger moved 300 - 250 = 50 pixels left.
        assertEquals(w + 50, body.getScrollX());
        // dragged on past the first card and let go there
        touch(body, MotionEvent.ACTION_MOVE, w + 350);
        touch(body, MotionEvent.ACTION_UP, w + 350);
        assertEquals(0, index[0]);

        body.toPage(8);
        settle(body);
        touch(body, MotionEvent.ACTION_DOWN, w);
        // From card 8 the finger moves w + 100 left, beyond card 9, and the index stops at 9, the
        // last card.
        touch(body, MotionEvent.ACTION_UP, -100); // past the last card
        assertEquals(9, index[0]);
    }
}
