/*
 * Drives the More tab of the running app through Robolectric as a user would, and checks what each
 * entry leaves behind: stored preferences, started screens, toasts and a cloud-store row. Each
 * test starts from openMoreTab in the base class and taps views through its click-guard-aware tap.
 * It steps into each newly started screen with follow, which checks the intent's target class
 * before building it. PIN entry goes through type, which maps digits to keypad grid positions, and
 * the article tests find rows by their leading text with withText.
 */
package com.quavatra.anquanqi.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.RhythmActivity;
import com.quavatra.anquanqi.activity.LoginActivity;
import com.quavatra.anquanqi.activity.MoreItemActivity;
import com.quavatra.anquanqi.activity.PasswordActivity;
import com.quavatra.anquanqi.activity.ReduceDetailActivity;
import com.quavatra.anquanqi.activity.RhythmMainActivity;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.feedback.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Jobs 24, 25, 28, 30: PIN set and unlock at start, share panel, horoscope and articles, feedback. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest extends MoreTestBase {

    /**
     * Clicks keypad cells by adapter position: digits 1 to 9 map to positions 0 to 8 ('4' - '1' =
     * 3), and 0 maps to position 10, so "1234" clicks positions 0, 1, 2 and 3.
     */
    private static void type(GridView keys, String pin) {
        for (char c : pin.toCharArray()) {
            int position = c == '0' ? 10 : c - '1';
            keys.performItemClick(null, position, position);
        }
        // Idling 600 ms of looper time runs any delayed handling after the last digit before the
        // caller reads the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Takes the next intent the given activity started and fails unless it targets cls. It then
     * builds that activity with the same intent through create, start and resume. Each call
     * consumes one started intent, so calls must follow the order in which screens were opened.
     */
    private <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /**
     * Depth-first search, children in order, for the first TextView whose text starts with the
     * prefix, so a row whose text runs past its title is still found. Returns null when nothing
     * matches, which makes a following tap fail with a NullPointerException.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void pinIsSetThenAskedAtStart() {
        openMoreTab();
        CheckBox lock = more.findViewById(R.id.cbPwdState);
        // Checking the box does not stick: it stays unchecked and a dialog opens instead, and only
        // the PIN screen's result turns it on.
        lock.setChecked(true);
        assertFalse(lock.isChecked());
        tap(latestDialog().findViewById(R.id.tvSettingsOk));

        // Confirming starts the PIN screen for a result with request code 1002; the same intent
        // builds that screen and later carries its result back.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1002, request.requestCode);
        PasswordActivity pwd = Robolectric.buildActivity(PasswordActivity.class, request.intent).setup().get();
        GridView keys = pwd.findViewById(R.id.gv_keybord);
        // The first four digits bring the second-entry prompt; the matching second four store the
        // PIN, set result 102 and finish the screen.
        type(keys, "1234");
        assertEquals("请再次输入四位数密码", ((TextView) pwd.findViewById(R.id.tvPwdDes)).getText().toString());
        type(keys, "1234");
        assertEquals("1234", RhythmUtil.getValue("app_password"));
        assertEquals(102, shadowOf(pwd).getResultCode());
        assertTrue(pwd.isFinishing());
        // Robolectric does not hand results back by itself, so 102 is delivered to main here; only
        // then is the box checked and pwd_state stored as "1".
        shadowOf(main).receiveResult(request.intent, 102, null);
        assertTrue(lock.isChecked());
        assertEquals("1", RhythmUtil.getValue("pwd_state"));

        // next start: the launcher asks for the PIN
        RhythmActivity start = Robolectric.buildActivity(RhythmActivity.class).setup().get();
        // Because a PIN is now stored, a fresh launcher routes to LoginActivity instead of the
        // main screen.
        LoginActivity login = follow(start, LoginActivity.class);
        GridView pad = login.findViewById(R.id.gv_keybord);
        // A wrong PIN keeps the login screen open with an error line; only the stored 1234 opens
        // the main screen and finishes the login screen.
        type(pad, "1235");
        assertEquals("密码错误,请重新输入", ((TextView) login.findViewById(R.id.tvLoginDes)).getText().toString());
        type(pad, "1234");
        follow(login, RhythmMainActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void sharePanelSharesToQQAndAsksForWeChat() {
        openMoreTab();
        // The share entry opens a panel dialog; its layout3 cell shows a success toast and
        // dismisses the panel.
        tap(more.findViewById(R.id.layoutShare));
        Dialog panel = latestDialog();
        tap(panel.findViewById(R.id.layout3));
        assertFalse(panel.isShowing());
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

        // The panel is opened again because the first share closed it; this time its layout1 cell
        // ends with an install prompt toast.
        tap(more.findViewById(R.id.layoutShare));
        tap(latestDialog().findViewById(R.id.layout1));
        assertEquals("请先安装微信！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void horoscopeSavesStarsKeyAndArticlesOpen() {
        openMoreTab();
        // Each of layout1 to layout4 opens MoreItemActivity, and follow reads from main because
        // the tab lives inside it.
        tap(more.findViewById(R.id.layout1));
        MoreItemActivity stars = follow(main, MoreItemActivity.class);
        // Tapping a sign row stores that sign's name under stars_key.
        tap(withText(stars.findViewById(R.id.layoutMoreItem), "狮子座"));
        assertEquals("狮子座", RhythmUtil.getValue("stars_key"));

        tap(more.findViewById(R.id.layout2));
        MoreItemActivity reduce = follow(main, MoreItemActivity.class);
        // An article row opens ReduceDetailActivity, whose title is the row's text and whose body
        // starts with that title and a newline.
        tap(withText(reduce.findViewById(R.id.layoutReduce1), "马甲线"));
        ReduceDetailActivity article = follow(reduce, ReduceDetailActivity.class);
        assertEquals("马甲线", ((TextView) article.findViewById(R.id.tvTitle)).getText().toString());
        String text = ((TextView) article.findViewById(R.id.tvReduceDetail)).getText().toString();
        assertTrue(text.startsWith("马甲线\n"));
        assertFalse(text.contains("wtf"));

        tap(more.findViewById(R.id.layout3));
        MoreItemActivity beauty = follow(main, MoreItemActivity.class);
        tap(withText(beauty.findViewById(R.id.layoutCosmetology), "美白妙招"));
        assertEquals("美白妙招", ((TextView) follow(beauty, ReduceDetailActivity.class).findViewById(R.id.tvTitle)).getText().toString());

        tap(more.findViewById(R.id.layout4));
        MoreItemActivity pregnant = follow(main, MoreItemActivity.class);
        // The child row exists from the start but stays hidden until its group header is tapped,
        // so isShown goes from false to true.
        View babies = withText(pregnant.findViewById(R.id.layoutPregnant), "宝宝1岁-2岁");
        assertFalse(babies.isShown());
        tap(withText(pregnant.findViewById(R.id.layoutPregnant), "宝宝食谱"));
        assertTrue(babies.isShown());
        tap(babies);
        TextView baby = follow(pregnant, ReduceDetailActivity.class).findViewById(R.id.tvReduceDetail);
        assertTrue(baby.getText().toString().startsWith("宝宝1岁-2岁\n"));
    }

    @Test
    public void feedbackIsSavedToTheCloudStore() throws Exception {
        openMoreTab();
        tap(more.findViewById(R.id.layoutFeedBack));
        // Submitting an empty field only shows a prompt toast and keeps the screen open.
        FeedbackActivity feedback = follow(main, FeedbackActivity.class);
        tap(feedback.findViewById(R.id.btnSubmit));
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());

        ((EditText) feedback.findViewById(R.id.etFeedback)).setText("希望增加经期提醒");
        tap(feedback.findViewById(R.id.btnSubmit));
        // The save runs off the main thread, so waitFor keeps the looper idling until the screen
        // finishes. The query reads the temp store set up per test in the base class, which is why
        // exactly one row is expected.
        waitFor(feedback::isFinishing);
        List<AVObject> rows = new AVQuery<AVObject>("Feedback").find();
        assertEquals(1, rows.size());
        assertEquals("希望增加经期提醒", rows.get(0).getString("content"));
        // Besides the text, the saved row carries a version string, expected here as "1.1.0".
        assertEquals("1.1.0", rows.get(0).getString("version"));
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
    }
}
