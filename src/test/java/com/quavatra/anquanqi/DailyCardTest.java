/*
 * Drives the daily card end to end under Robolectric: each test writes card text and pictures into
 * the folder the local content server serves, starts the app through its launcher, and polls with
 * waitFor until background loads reach the views. The first test follows the storage prompt to the
 * main-screen card and on into OneActivity's ten-day list; the second opens OneActivity on
 * prepared saved values; the third backdates the first start so the rating dialog appears.
 */
package com.quavatra.anquanqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.quavatra.anquanqi.activity.OneActivity;
import com.quavatra.anquanqi.activity.RhythmMainActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** Job 11 (the daily card from the stand-in server's zip) and the rating prompt of job 2. */
@RunWith(RobolectricTestRunner.class)
public class DailyCardTest {
    /**
     * Folder the content server serves; files written here can be fetched by the app within the
     * same test.
     */
    private File data;

    /**
     * Runs before each test so every test starts past the first-run screens with a saved cycle.
     */
    @Before
    public void cycleSaved() throws Exception {
        data = StandIns.startServer();
        new File(CommonData.ALBUM_PATH).mkdirs(); // fixed at the JVM's first test, as in one process
        RhythmUtil.clearToday();
        RhythmUtil.saveValue("agreement", "success");
        RhythmUtil.saveValue("first_welcome_version", CommonData.FIRST_WELCOME_VERSION);
        // Same cycle format that StartTest's setup flow stores under RHYTHM.
        RhythmUtil.saveValue("RHYTHM", "year=2026&month=11&day=20&yjtime=30&xjq=6");
    }

    /**
     * The launcher only starts the next screen; its started intent is built into the main activity
     * here, since Robolectric does not follow intents itself.
     */
    private RhythmMainActivity start() {
        RhythmActivity launcher = Robolectric.buildActivity(RhythmActivity.class).setup().get();
        Intent main = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(RhythmMainActivity.class, main).setup().get();
    }

    /**
     * Polls up to 200 times, 25 ms apart, about five seconds in all, idling the main looper each
     * round so results posted from background threads get applied; the closing assert fails the
     * test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void todaysCardShowsItsFirstSentenceAndOneActivityTenDays() throws Exception {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        new File(data, "one").mkdirs();
        // Two sentences: the main-screen card is expected to show only the first, OneActivity the
        // whole text.
        Files.write(new File(data, "one/" + today + ".txt").toPath(), "今天也要好好爱自己。明天见。".getBytes(StandardCharsets.UTF_8));
        Files.copy(new File(data, "ym.content.example/pic/1.png").toPath(), new File(data, "one/" + today + ".png").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        SimpleDateFormat chinaDay = new SimpleDateFormat("yyyyMMdd");
        chinaDay.setTimeZone(java.util.TimeZone.getTimeZone("GMT+8:00"));
        // Yesterday is the day 24 hours back as counted in GMT+8; its file feeds the second row of
        // the ten-day list.
        String yesterday = chinaDay.format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        Files.write(new File(data, "one/" + yesterday + ".txt").toPath(), "昨天的你也很棒。".getBytes(StandardCharsets.UTF_8));
        RhythmMainActivity main = start();
        // the card's refresh asks for storage first; the granted result creates the folder and loads the card
        main.findViewById(R.id.img_f5).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSettingsOk).performClick();
        Intent ask = shadowOf(main).getNextStartedActivity();
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(main).receiveResult(ask, 0, null);
        TextView card = main.findViewById(R.id.tvOneContent);
        waitFor(() -> "今天也要好好爱自己。".contentEquals(card.getText()));
        // The card's picture is recorded as a local file URL rather than a remote one.
        assertTrue(RhythmUtil.getTodayValue("img_url").startsWith("file://"));

        main.findViewById(R.id.layoutOne).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        OneActivity one = Robolectric.buildActivity(OneActivity.class, open).setup().get();
        TextView first = one.findViewById(R.id.tvOneDetail);
        assertEquals("今天也要好好爱自己。明天见。", first.getText().toString());
        // The detail text's grandparent is the list of days: ten children, today at index 0 and
        // yesterday at index 1.
        android.view.ViewGroup days = (android.view.ViewGroup) first.getParent().getParent();
        assertEquals(10, days.getChildCount());
        TextView past = days.getChildAt(1).findViewById(R.id.tvOneDetail);
        waitFor(() -> "昨天的你也很棒。".contentEquals(past.getText()));
    }

    /**
     * Today's card cached as the main screen leaves it, yesterday's served but not cached: the ten-day screens
     * fetch it. Returns yesterday's quote.
     */
    public static String todaysCardCachedYesterdaysServed(File data) throws Exception {
        SimpleDateFormat chinaDay = new SimpleDateFormat("yyyyMMdd");
        chinaDay.setTimeZone(java.util.TimeZone.getTimeZone("GMT+8:00"));
        String yesterday = chinaDay.format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        new File(data, "one").mkdirs();
        Files.write(new File(data, "one/" + yesterday + ".txt").toPath(), "昨天的你也很棒。".getBytes(StandardCharsets.UTF_8));
        File picture = new File(data, "ym.content.example/pic/1.png");
        Files.copy(picture.toPath(), new File(data, "one/" + yesterday + ".png").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        new File(CommonData.ALBUM_PATH).mkdirs();
        // Deletes any cached copy, named by the hash code of the day's .txt name, so yesterday has
        // to come from the server.
        new File(CommonData.ALBUM_PATH + (yesterday + ".txt").hashCode()).delete();
        RhythmUtil.saveTodayValue("forward", "今天的卡片。");
        RhythmUtil.saveTodayValue("img_url", "file://" + picture.getAbsolutePath());
        return "昨天的你也很棒。";
    }

    @Test
    public void oneActivityKeepsTodaysCardWhileItFetchesPastDays() throws Exception {
        String past = todaysCardCachedYesterdaysServed(data);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OneActivity one = Robolectric.buildActivity(OneActivity.class).setup().get();
        TextView first = one.findViewById(R.id.tvOneDetail);
        // Read right after setup, without waiting, so today's text must come from the saved
        // forward value.
        assertEquals("今天的卡片。", first.getText().toString());
        TextView second = ((android.view.ViewGroup) first.getParent().getParent()).getChildAt(1).findViewById(R.id.tvOneDetail);
        waitFor(() -> past.contentEquals(second.getText()));
        // Fetching past days must leave today's saved value untouched.
        assertEquals("今天的卡片。", RhythmUtil.getTodayValue("forward"));
    }

    @Test
    public void ratingPromptComesThreeDaysAfterTheFirstStart() throws Exception {
        Files.write(new File(data, "praise.txt").toPath(), "1".getBytes(StandardCharsets.UTF_8));
        // First start four days back, past the three days the prompt waits for.
        RhythmUtil.saveValue("first_load_app", String.valueOf(System.currentTimeMillis() - Duration.ofDays(4).toMillis()));
        RhythmMainActivity main = start();
        waitFor(() -> "1".equals(RhythmUtil.getValue("checkversion")));
        // Moves the main looper's clock 11 seconds ahead, running anything posted with a delay up
        // to then.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("去好评", ((TextView) prompt.findViewById(R.id.tvNoticeOk)).getText().toString());
        prompt.findViewById(R.id.tvNoticeOk).performClick();
        assertEquals("market://details?id=" + CommonData.PACKAGENAME, shadowOf(main).getNextStartedActivity().getDataString());
    }
}
