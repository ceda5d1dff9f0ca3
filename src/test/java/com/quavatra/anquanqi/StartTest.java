/*
 * Walks a fresh install through the first-run flow by clicking the real views and following each
 * started intent by hand, asserting the stored agreement, the cycle string, the saved records and
 * the main screen's page count. A second test saves a PIN lock and checks that the launcher hands
 * off to the login screen and finishes.
 */
package com.quavatra.anquanqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavatra.anquanqi.activity.RhythmMainActivity;
import com.quavatra.anquanqi.activity.RhythmSettingsActivity;
import com.quavatra.anquanqi.model.RhythmRecord;
import com.quavatra.anquanqi.view.CheckPassWelcomeView;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.view.PrivacyView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 1 and 3: fresh install > privacy > welcome > cycle setup > 计算 > main screen with four tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallReachesMainScreen() {
        // Clears stored records first, so the count checked later comes only from this run's
        // calculation.
        CommDao.deleteClass(RhythmRecord.class);
        RhythmActivity start = Robolectric.buildActivity(RhythmActivity.class).setup().get();
        ViewGroup content = start.findViewById(android.R.id.content);
        // A fresh start shows the privacy view as the content's only child; accepting it swaps in
        // the welcome view.
        assertTrue(content.getChildAt(0) instanceof PrivacyView);
        start.findViewById(R.id.btnOk).performClick();
        assertEquals("success", RhythmUtil.getValue("agreement"));
        assertTrue(content.getChildAt(0) instanceof CheckPassWelcomeView);
        start.findViewById(R.id.welcome_button).performClick();

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(RhythmSettingsActivity.class.getName(), next.getComponent().getClassName());
        // The date fields are filled as text directly instead of through their pickers.
        RhythmSettingsActivity settings = Robolectric.buildActivity(RhythmSettingsActivity.class, next).setup().get();
        ((TextView) settings.findViewById(R.id.tvYear)).setText("2026");
        ((TextView) settings.findViewById(R.id.tvMonth)).setText("11");
        ((TextView) settings.findViewById(R.id.tvDay)).setText("20");
        // the cycle picker (28 at first) chains to the period picker (5 at first)
        settings.findViewById(R.id.etYjTime).performClick();
        // Accepting both pickers' defaults is why RHYTHM ends with yjtime=28&xjq=5 below.
        ShadowDialog.getLatestDialog().findViewById(R.id.emptyrightButton).performClick();
        Dialog period = ShadowDialog.getLatestDialog();
        assertTrue(period.isShowing());
        assertEquals("选择经期时间", ((TextView) period.findViewById(R.id.emptypickerTitleView)).getText().toString());
        period.findViewById(R.id.emptyrightButton).performClick();
        settings.findViewById(R.id.btnJisuan).performClick();
        assertEquals("year=2026&month=11&day=20&yjtime=28&xjq=5", RhythmUtil.getValue("RHYTHM"));
        assertEquals(5, CommDao.queryAll(RhythmRecord.class).size());

        next = shadowOf(settings).getNextStartedActivity();
        assertEquals(RhythmMainActivity.class.getName(), next.getComponent().getClassName());
        RhythmMainActivity main = Robolectric.buildActivity(RhythmMainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        // The swipe body holds one page per tab, four in all.
        assertEquals(4, ((ViewGroup) main.swipBaseView.getBodyView()).getChildCount());
    }

    @Test
    public void pinLockOpensLoginScreen() {
        RhythmUtil.saveValue("agreement", "success");
        RhythmUtil.saveValue("first_welcome_version", com.quavatra.base.util.CommonData.FIRST_WELCOME_VERSION);
        RhythmUtil.saveValue("RHYTHM", "year=2026&month=11&day=20&yjtime=30&xjq=6");
        // With pwd_state 1 and a password saved, the launcher is expected to open LoginActivity
        // instead of the main screen.
        RhythmUtil.saveValue("pwd_state", "1");
        RhythmUtil.saveValue("app_password", "1234");
        RhythmActivity start = Robolectric.buildActivity(RhythmActivity.class, new Intent().putExtra("key_home_action", 9)).setup().get();
        assertEquals("com.quavatra.anquanqi.activity.LoginActivity",
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // The launcher finishes itself after handing off.
        assertTrue(start.isFinishing());
    }
}
