/*
 * Holds the setup every More-tab test shares: a new cloud-store file per test, a launch that lands
 * on the last tab, and looper-driven helpers for taps, waits and dialogs. main and more are set
 * only by openMoreTab, so subclasses call it before touching either.
 */
package com.quavatra.anquanqi.more;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.quavatra.anquanqi.RhythmActivity;
import com.quavatra.anquanqi.activity.RhythmMainActivity;
import com.quavatra.anquanqi.activity.ui.MoreView;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared steps of the More-tab tests: a fresh cloud store, the main screen on its 更多 tab, taps and waits. */
public abstract class MoreTestBase {
    protected RhythmMainActivity main;
    protected MoreView more;

    /**
     * Reserves an unused path by creating a temp file and then deleting it, and points the
     * avoscloud.store property there, so rows written by an earlier test are not seen.
     */
    @Before
    public void freshCloudStore() throws Exception {
        File store = File.createTempFile("more-store", ".json");
        store.delete();
        System.setProperty("avoscloud.store", store.getPath());
    }

    /** Starts the app from the launcher (cycle already set up) and opens the 更多 tab, the last one. */
    protected MoreView openMoreTab() {
        // Marking the agreement accepted and the welcome version seen lets the launcher start the
        // main screen directly. A cycle that is already saved is kept, and only an empty one gets
        // the sample cycle.
        RhythmUtil.saveValue("agreement", "success");
        RhythmUtil.saveValue("first_welcome_version", CommonData.FIRST_WELCOME_VERSION);
        if (RhythmUtil.getValue("RHYTHM").isEmpty()) {
            RhythmUtil.saveValue("RHYTHM", "year=2026&month=11&day=20&yjtime=30&xjq=6");
        }
        RhythmActivity start = Robolectric.buildActivity(RhythmActivity.class).setup().get();
        main = Robolectric.buildActivity(RhythmMainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        // Slides to the last body child, the 更多 tab; idle lets the slide finish before the view is
        // read.
        main.swipBaseView.slideToIndex(((android.view.ViewGroup) main.swipBaseView.getBodyView()).getChildCount() - 1);
        idle();
        more = main.swipBaseView.getMoreView();
        return more;
    }

    /** Taps a view the way a user does: more than the 500 ms double-tap guard after the last tap. */
    protected static void tap(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // performClick returns false when no click listener is set, so the assert catches taps on
        // views that do nothing.
        assertTrue("tapped view is not clickable", v.performClick());
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background work finishes, until done says so (at most 10 s). */
    protected static void waitFor(BooleanSupplier done) throws Exception {
        // Checks done before each 50 ms sleep, at most 200 times, which is about 10 s in all; the
        // final assertion fails the test if done never turned true.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    protected static Dialog latestDialog() {
        // Fails unless a dialog exists and is still showing, so a dismissed dialog from an earlier
        // step is never returned.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }
}
