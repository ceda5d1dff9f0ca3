/*
 * Checks the main screen's shell behaviour under Robolectric: the back key's exit confirmation,
 * the update dialog built from a saved update_info JSON, and the news page that a saved news_url
 * adds. Each test saves preferences first, then starts the launcher and builds the main activity
 * from the intent it started; WebView callbacks are invoked by hand through the shadow's client.
 */
package com.quavatra.anquanqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.quavatra.anquanqi.activity.RhythmMainActivity;
import com.quavatra.anquanqi.activity.ui.NewsH5View;
import com.quavatra.anquanqi.shopping.activity.FXingDetailActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 2 (back key and exit dialog, update dialog from update_info) and job 19 (news page from news_url). */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Marks the agreement and welcome as done and stores a cycle, so the launcher starts the main
     * screen, which start() relies on.
     */
    @Before
    public void cycleSaved() {
        RhythmUtil.saveValue("agreement", "success");
        RhythmUtil.saveValue("first_welcome_version", CommonData.FIRST_WELCOME_VERSION);
        RhythmUtil.saveValue("RHYTHM", "year=2026&month=11&day=20&yjtime=30&xjq=6");
    }

    private RhythmMainActivity start() {
        RhythmActivity launcher = Robolectric.buildActivity(RhythmActivity.class).setup().get();
        RhythmMainActivity main = Robolectric.buildActivity(RhythmMainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Idles the main looper so dialogs and pages posted during creation exist before the test
        // looks for them.
        ShadowLooper.idleMainLooper();
        return main;
    }

    @Test
    public void backKeyAsksThenCloses() {
        RhythmMainActivity main = start();
        // Calls onKeyDown directly rather than dispatching a key event, so only the activity's own
        // back handling is exercised.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出吗?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    @Test
    public void newerVersionInUpdateInfoOffersTheMarket() {
        // Saved before start, so the update dialog is built from this JSON during start-up; its
        // description must appear in the message.
        RhythmUtil.saveValue("update_info", "{\"description\":\"修复问题\",\"filesize\":2048000,\"version_name\":\"9.0\","
                + "\"version_code\":900,\"loadUrl\":\"http://download.example/apk/anquanqi.apk\"}");
        RhythmMainActivity main = start();
        // The update dialog is expected to be the first dialog shown, hence index 0 of all shown
        // dialogs.
        androidx.appcompat.app.AlertDialog update = (androidx.appcompat.app.AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("发现新版本", ((TextView) update.findViewById(R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) update.findViewById(android.R.id.message)).getText().toString().contains("修复问题"));
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=" + CommonData.PACKAGENAME, shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** The news page that news_url adds to the main screen. */
    private NewsH5View newsPage(RhythmMainActivity main) {
        // Searches the swipe body's pages depth-first and returns the first NewsH5View, or null if
        // none was added.
        return find((ViewGroup) main.swipBaseView.getBodyView(), NewsH5View.class);
    }

    @Test
    public void newsUrlAddsANewsPageWhoseLinksOpenTheDetailScreen() {
        RhythmUtil.saveValue("news_url", "http://ym.content.example/news.html");
        RhythmMainActivity main = start();
        WebView web = newsPage(main).findViewById(R.id.webShop);
        assertEquals("http://ym.content.example/news.html", shadowOf(web).getLastLoadedUrl());
        // True means the WebView does not load the link itself; the page starts
        // FXingDetailActivity with the link as f_xing_detail_url instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://ym.content.example/a.html"));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(FXingDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://ym.content.example/a.html", open.getStringExtra("f_xing_detail_url"));
    }

    @Test
    public void newsPageLoadsAgainFromTheErrorPanelsRefresh() {
        RhythmUtil.saveValue("news_url", "http://ym.content.example/news.html");
        NewsH5View news = newsPage(start());
        WebView web = news.findViewById(R.id.webShop);
        // Raises a connection error by hand, since Robolectric's WebView performs no real load.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "", "http://ym.content.example/news.html");
        assertEquals(View.VISIBLE, news.findViewById(R.id.detail_webview_error).getVisibility());
        news.findViewById(R.id.detail_error_refresh).performClick();
        assertEquals(View.GONE, news.findViewById(R.id.detail_webview_error).getVisibility());
        // Exactly one reload, not a fresh loadUrl, is what the refresh must trigger.
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    /**
     * Pre-order depth-first search: a matching child wins before its own children are searched;
     * null when nothing matches.
     */
    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
