/*
 * Drives the question-and-answer screens under Robolectric against a cloud store kept in a new
 * temporary JSON file for each test. Data is seeded through AnswerServer before a screen is built.
 * Each test logs in with login, then creates questions and answers with ask and answer, which
 * block until their save callback reports success. It then builds an activity and polls the
 * activity's ListView or the stored rows through waitFor. waitFor pumps the main looper between
 * short sleeps, so callbacks posted back to the UI thread are delivered while the test thread
 * waits.
 */
package com.quavatra.answer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.Tool.BindPhone;
import com.quavatra.anquanqi.RhythmActivity;
import com.quavatra.anquanqi.StandIns;
import com.quavatra.anquanqi.activity.RhythmMainActivity;
import com.quavatra.answer.model.AnswerModel;
import com.quavatra.answer.model.BaseModel;
import com.quavatra.answer.model.QuestionModel;
import com.quavatra.answer.network.AnswerServer;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.view.MyProgressDialog;
import com.quavatra.forum.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 42: the Q&A screens on the local cloud store, with questions and answers of our own. */
@RunWith(RobolectricTestRunner.class)
public class AnswerTest {

    /**
     * Runs before every test so each one starts on an empty store. createTempFile only reserves a
     * unique path, and the avoscloud.store system property hands that path to the store before any
     * store call is made.
     */
    @Before
    public void freshStore() throws Exception {
        File store = File.createTempFile("answer-store", ".json");
        // Deleting the reserved file leaves a free path that the store creates itself on its first
        // write.
        store.delete();
        System.setProperty("avoscloud.store", store.getPath());
    }

    /** Logs in through the store's third-party login, the way MoreView does, with a full profile. */
    static AVUser login(String openid) throws Exception {
        // The auth token is built from the openid, so each openid maps to its own user. Calling
        // again with another openid switches the current user, which myQuestionsAndMyAnswers
        // relies on.
        AVUser.loginWithAuthData(new AVUser.AVThirdPartyUserAuth("token-" + openid, "7200", "weixin", openid), null);
        AVUser user = AVUser.getCurrentUser();
        // The profile is put on the current user and saved before LOGIN_STATUS is written, so
        // screens that check either the stored user or the preference see a logged-in weixin
        // account.
        user.put("loginType", "weixin");
        user.put("nickname", "用户" + openid);
        user.put("userInfo", "{\"nickname\":\"用户" + openid + "\",\"headimgurl\":\"\"}");
        user.save();
        RhythmUtil.saveValue("LOGIN_STATUS", "weixin");
        return user;
    }

    /**
     * Polls up to 200 times with a 10 ms sleep, about two seconds in all, and idles the main
     * looper each round so posted callbacks and view updates run. A final check after the loop
     * fails the test with "timed out" instead of returning quietly.
     */
    static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 200 && !check.ok(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", check.ok());
    }

    /**
     * A condition for waitFor that may throw, so a check can run store queries such as row(...).
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Sets done[0] only when the save ended without an exception. A failed save leaves it false,
     * so the surrounding waitFor times out instead of the test going on with unsaved data.
     */
    static SaveCallback saved(final boolean[] done) {
        return new SaveCallback() {
            @Override
            public void done(AVException e) {
                done[0] = e == null;
            }
        };
    }

    /**
     * Saves a checked question owned by the current user and waits for it. The save fills in the
     * objectId that later row lookups and answer use.
     */
    static QuestionModel ask(String text) throws Exception {
        QuestionModel q = new QuestionModel();
        q.user = AVUser.getCurrentUser();
        q.content = text;
        q.checked = true;
        q.createTime = q.updateTime = System.currentTimeMillis();
        final boolean[] done = {false};
        AnswerServer.sendAsk(q, saved(done));
        waitFor(() -> done[0]);
        // Keeps each question's time later than the one before, so newest-first lists order them
        // strictly; with twelve questions, 问题12 comes before 问题11.
        Thread.sleep(2); // distinct createTime
        return q;
    }

    /**
     * Saves an answer by the current user that replies to q, and waits for the save; q must
     * already be saved, since the answer refers to it.
     */
    static AnswerModel answer(QuestionModel q, String text) throws Exception {
        AnswerModel a = new AnswerModel();
        a.user = AVUser.getCurrentUser();
        a.content = text;
        a.replyTo = q;
        final boolean[] done = {false};
        AnswerServer.sendAnswer(a, saved(done));
        waitFor(() -> done[0]);
        return a;
    }

    /**
     * Collects the questions that the callback delivers; with mine set, the test expects only the
     * current user's own questions.
     */
    static List<BaseModel> questions(boolean mine) throws Exception {
        final List<BaseModel> out = new ArrayList<>();
        final boolean[] done = {false};
        AnswerServer.requestQuestionsByPage(10, 0, mine, l -> { out.addAll(l); done[0] = true; });
        waitFor(() -> done[0]);
        return out;
    }

    /**
     * Reads one row straight from the store by class name and objectId, bypassing the screens, so
     * counters the app updates in the background can be checked.
     */
    static AVObject row(String cls, String id) throws Exception {
        return new AVQuery<AVObject>(cls).get(id);
    }

    /**
     * Counts data rows only: header views are part of the adapter count and are subtracted, so a
     * list with one header and ten questions gives 10.
     */
    static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    /**
     * Twelve questions fill a first page of ten, newest first, so item 0 is 问题12. requestNextPage
     * then appends the remaining two, leaving 问题1, the oldest, at index 11.
     */
    @Test
    public void browseQuestionsByPage() throws Exception {
        login("a");
        for (int i = 1; i <= 12; i++) ask("问题" + i);
        QuestionListActivity act = Robolectric.buildActivity(QuestionListActivity.class).setup().get();
        ListView list = act.findViewById(R.id.list);
        waitFor(() -> rows(list) == 10);
        assertEquals("问题12", ((BaseModel) list.getAdapter().getItem(0)).content);
        act.requestNextPage();
        waitFor(() -> rows(list) == 12);
        assertEquals("问题1", ((BaseModel) list.getAdapter().getItem(11)).content);
    }

    /**
     * With 25 questions, two pages give 20 rows. A third page is requested and onRefresh is called
     * before it arrives. The refresh must win: exactly ten rows with 问题25 on top, and no late page
     * appended to them.
     */
    @Test
    public void pullToRefreshWhileTheNextPageLoads() throws Exception {
        login("a");
        for (int i = 1; i <= 25; i++) ask("问题" + i);
        QuestionListActivity act = Robolectric.buildActivity(QuestionListActivity.class).setup().get();
        ListView list = act.findViewById(R.id.list);
        waitFor(() -> rows(list) == 10);
        act.requestNextPage();
        waitFor(() -> rows(list) == 20);
        act.requestNextPage();
        act.onRefresh();
        waitFor(() -> rows(list) == 10 && "问题25".equals(((BaseModel) list.getAdapter().getItem(0)).content));
    }

    @Test
    public void loginAskedFromTheListOpensThereAndGoesOnToAsk() throws Exception {
        // the main screen, which hears the login request, runs under the list as after a start from the launcher
        RhythmUtil.saveValue("agreement", "success");
        // The agreement, first-welcome and RHYTHM preferences are preset before RhythmActivity
        // starts. The intent RhythmActivity starts is then used to build RhythmMainActivity
        // beneath the list.
        RhythmUtil.saveValue("first_welcome_version", CommonData.FIRST_WELCOME_VERSION);
        RhythmUtil.saveValue("RHYTHM", "year=2026&month=11&day=20&yjtime=30&xjq=6");
        Activity start = Robolectric.buildActivity(RhythmActivity.class).setup().get();
        Robolectric.buildActivity(RhythmMainActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        QuestionListActivity act = Robolectric.buildActivity(QuestionListActivity.class).setup().get();
        // no WeChat on this phone: the login ends at once and the list's 正在登录... closes with it
        loginDialogOn(act).findViewById(R.id.layoutWechat).performClick();
        // Idling the looper lets the failed WeChat login end and its progress dialog close before
        // the check that none is showing.
        shadowOf(act.getMainLooper()).idle();
        assertFalse(progressShowing());
        Dialog login = loginDialogOn(act);
        // The login dialog's context unwraps to the list activity itself, so the dialog belongs to
        // that screen and not to the main screen underneath.
        assertEquals(act, ((android.content.ContextWrapper) login.getContext()).getBaseContext());
        // The QQ login must go on to start AskActivity from the list, and afterwards no progress
        // dialog may remain on screen.
        login.findViewById(R.id.layoutQQ).performClick();
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        assertEquals(AskActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> !progressShowing());
    }

    /**
     * Opens the login chooser as a user would: tap ask, give the looper 300 ms, then tap the login
     * button of the dialog that appeared. The newest dialog after that is the chooser.
     */
    static Dialog loginDialogOn(QuestionListActivity act) {
        act.findViewById(R.id.tvAsk).performClick();
        shadowOf(act.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShadowDialog.getLatestDialog().findViewById(R.id.login).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Dismissed dialogs stay in the shown-dialogs list, hence the isShowing test on each
     * MyProgressDialog.
     */
    static boolean progressShowing() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof MyProgressDialog && d.isShowing());
    }

    @Test
    public void askQuestion() throws Exception {
        AVUser me = login("a");
        AskActivity act = Robolectric.buildActivity(AskActivity.class).setup().get();
        ((EditText) act.findViewById(R.id.edit)).setText("  经期可以运动吗？ ");
        // The text was entered with spaces around it, and the stored content checked below must be
        // trimmed.
        act.findViewById(R.id.tvSend).performClick();
        waitFor(() -> questions(false).size() == 1);
        // 600 ms of looper time lets the activity set RESULT_OK and finish once the question is
        // stored.
        shadowOf(act.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        BaseModel q = questions(true).get(0);
        assertEquals("经期可以运动吗？", q.content);
        assertEquals(me.getObjectId(), q.user.getObjectId());
    }

    @Test
    public void answersOfQuestionWithViewerCount() throws Exception {
        login("a");
        QuestionModel q = ask("痛经怎么办？");
        answer(q, "多喝热水");
        answer(q, "看医生");
        BaseModel shown = questions(false).get(0);
        // The question is read back through questions, so the parcel carries the stored counts
        // that the list screen would pass.
        Intent intent = new Intent().putExtra("question", shown);
        AnswerListActivity act = Robolectric.buildActivity(AnswerListActivity.class, intent).setup().get();
        ListView list = act.findViewById(R.id.list);
        waitFor(() -> rows(list) == 2);
        // The header must show 0 viewers from the passed question even though the store's
        // viewerCount becomes 1 afterwards. Opening the screen counts a view in the store without
        // changing the figure shown.
        assertEquals("0人看过", ((TextView) act.findViewById(R.id.viewcount)).getText().toString());
        assertEquals("2人回复", ((TextView) act.findViewById(R.id.reply)).getText().toString());
        // The later answer, 看医生, must be second.
        assertEquals("看医生", ((BaseModel) list.getAdapter().getItem(1)).content);
        waitFor(() -> row("QuestionModel", q.objectId).getInt("viewerCount") == 1);
    }

    @Test
    public void answerQuestion() throws Exception {
        login("a");
        QuestionModel q = ask("痛经怎么办？");
        Intent intent = new Intent().putExtra("question", (BaseModel) q);
        WriteAnswerActivity act = Robolectric.buildActivity(WriteAnswerActivity.class, intent).setup().get();
        ((EditText) act.findViewById(R.id.edit)).setText("注意保暖");
        act.findViewById(R.id.tvSend).performClick();
        // The wait is on the question's replyCount in the store, which sending must raise; the
        // answer itself is read back afterwards through requestAnswersToQuestionByObjID.
        waitFor(() -> row("QuestionModel", q.objectId).getInt("replyCount") == 1);
        shadowOf(act.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertTrue(act.isFinishing());
        final List<BaseModel> got = new ArrayList<>();
        AnswerServer.requestAnswersToQuestionByObjID(q.objectId, 10, 0, false, got::addAll);
        waitFor(() -> got.size() == 1);
        assertEquals("注意保暖", got.get(0).content);
    }

    @Test
    public void likeAnswerOnce() throws Exception {
        login("a");
        QuestionModel q = ask("痛经怎么办？");
        AnswerModel a = answer(q, "多喝热水");
        Intent intent = new Intent().putExtra("answer", (BaseModel) a).putExtra("question", (BaseModel) q);
        AnswerDetailActivity act = Robolectric.buildActivity(AnswerDetailActivity.class, intent).setup().get();
        assertEquals("多喝热水", ((TextView) act.findViewById(R.id.content)).getText().toString());
        assertTrue(act.findViewById(R.id.likeLayout).isClickable());
        // The like shows at once: the label becomes 已赞过 and the layout stops being clickable
        // before likeCount reaches 1 in the store.
        act.findViewById(R.id.likeLayout).performClick();
        assertEquals("已赞过", ((TextView) act.findViewById(R.id.like)).getText().toString());
        assertFalse(act.findViewById(R.id.likeLayout).isClickable());
        waitFor(() -> row("AnswerModel", a.objectId).getInt("likeCount") == 1);
        waitFor(() -> row("AnswerModel", a.objectId).getInt("viewerCount") == 1);

        // A second screen built from the same intent must read the earlier like back and stay
        // unclickable, so the same user cannot like twice.
        AnswerDetailActivity again = Robolectric.buildActivity(AnswerDetailActivity.class, intent).setup().get();
        assertFalse(again.findViewById(R.id.likeLayout).isClickable());
        assertEquals("已赞过", ((TextView) again.findViewById(R.id.like)).getText().toString());
    }

    @Test
    public void myQuestionsAndMyAnswers() throws Exception {
        login("other");
        QuestionModel theirs = ask("别人的问题");
        // Logging in as "me" last makes that user current when the my-lists open, so each list
        // must show just that user's single item.
        login("me");
        ask("我的问题");
        answer(theirs, "我的回答");

        MyQuestionListActivity mq = Robolectric.buildActivity(MyQuestionListActivity.class).setup().get();
        ListView qList = mq.findViewById(R.id.list);
        waitFor(() -> rows(qList) == 1);
        assertEquals("我的问题", ((BaseModel) qList.getAdapter().getItem(0)).content);

        MyAnswerListActivity ma = Robolectric.buildActivity(MyAnswerListActivity.class).setup().get();
        ListView aList = ma.findViewById(R.id.list);
        waitFor(() -> rows(aList) == 1);
        // Clicking the answer row must open AnswerDetailActivity with both the answer and the
        // other user's question as extras.
        shadowOf(aList).performItemClick(0);
        Intent open = shadowOf(ma).getNextStartedActivity();
        assertEquals(AnswerDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("我的回答", ((BaseModel) open.getParcelableExtra("answer")).content);
        assertEquals("别人的问题", ((BaseModel) open.getParcelableExtra("question")).content);
    }

    @Test
    public void bindPhoneChecksTheCodeSent() throws Exception {
        // The test expects sms.log in the directory returned by StandIns.startServer, holding one
        // line per text: the phone number, a space, then the message.
        File sms = new File(StandIns.startServer(), "sms.log");
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Object> result = new ArrayList<>();
        BindPhone.getInstance().showBindPhone(act, result::add);
        shadowOf(act.getMainLooper()).idleFor(Duration.ofMillis(300));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etLoginName)).setText("13800138000");
        ((CheckBox) dialog.findViewById(R.id.cbLogin)).setChecked(true);
        Button send = dialog.findViewById(R.id.btnSmdcode);
        send.performClick();
        // After sending, the button counts down from 60s and is disabled, so a second request
        // cannot be made during the countdown.
        waitFor(() -> "60s".equals(send.getText().toString()));
        assertFalse(send.isEnabled());

        EditText code = dialog.findViewById(R.id.etSmsCode);
        code.setText("1234");
        // A code that was not sent must neither call back nor close the dialog.
        dialog.findViewById(R.id.btnLogin).performClick();
        assertTrue(result.isEmpty());
        assertTrue(dialog.isShowing());
        List<String> texts = Files.readAllLines(sms.toPath());
        String sent = texts.get(texts.size() - 1);
        assertTrue(sent.startsWith("13800138000 "));
        // The eleven-digit number plus its space is 12 characters, so substring(12) leaves exactly
        // the text that was sent as the code.
        code.setText(sent.substring(12));
        dialog.findViewById(R.id.btnLogin).performClick();
        assertEquals("success", result.get(0));
        assertFalse(dialog.isShowing());
    }
}
