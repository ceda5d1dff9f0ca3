/*
 * Exercises the account flow on the More tab. A QQ or WeChat login creates a cloud user through
 * the AVOS SDK, and the VIP check reads a UserConfig row for that user. Local DateModel and
 * WeightModel rows are uploaded, restored on a fresh install and dropped when another account logs
 * in on the same phone. Background work is awaited by advancing the main looper and polling with
 * waitFor. Most tests clear the local tables first, since rows left by one test would change the
 * counts the next one waits for.
 */
package com.quavatra.anquanqi.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.StandIns;
import com.quavatra.anquanqi.wxapi.WXEntryActivity;
import com.quavatra.base.common.ThirdPartLogin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import com.quavatra.anquanqi.common.RhythmUserCenter;
import com.quavatra.anquanqi.common.RhythmUserCenterHelper;
import com.quavatra.anquanqi.model.DateModel;
import com.quavatra.anquanqi.model.HistoryModel;
import com.quavatra.anquanqi.model.RhythmRecord;
import com.quavatra.anquanqi.vip.VipCenter;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.db.WeightModel;
import com.quavatra.base.util.RhythmUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** Jobs 20-23, 31: QQ and WeChat login > cloud user > VIP query > sync; VIP badge; log out; backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends MoreTestBase {
    /**
     * These cycle settings must still be stored after upload and must come back after a restore.
     */
    private static final String RHYTHM = "year=2026&month=11&day=20&yjtime=30&xjq=6";

    private static void clearTables() {
        // These are the four model classes that sync touches; deleting them all makes every row
        // count start at zero.
        for (Class<?> c : new Class<?>[]{RhythmRecord.class, DateModel.class, HistoryModel.class, WeightModel.class}) {
            CommDao.deleteClass(c);
        }
    }

    /** Records on three days and a weight, as the calendar saves them. */
    private static void recordThreeDays() {
        String[] days = {"2026-11-20", "2026-11-21", "2026-11-25"};
        for (int i = 0; i < days.length; i++) {
            DateModel day = new DateModel();
            day.a_dateStr = days[i];
            // Only the first day has d_love set to 1, so the restore can be checked on a value
            // that differs between rows.
            day.d_love = i == 0 ? "1" : "0";
            day.e_dictionary = "记录" + i;
            CommDao.createModel(day);
        }
        WeightModel weight = new WeightModel();
        weight.a_dateStr = "2026-11-21";
        weight.b_weight = "52.5";
        CommDao.createModel(weight);
    }

    private void loginWithQQ() throws Exception {
        tap(more.findViewById(R.id.tvLogin));
        tap(latestDialog().findViewById(R.id.layoutQQ));
        final TextView tvLogin = more.findViewById(R.id.tvLogin);
        // The login button's label turning to 退出 marks a finished login; the helper polls for it
        // instead of sleeping.
        waitFor(() -> "退出".contentEquals(tvLogin.getText()));
    }

    private static List<AVObject> cloud(String cls) throws Exception {
        // A blocking query that matches cloud rows to the logged-in account through their userid
        // field.
        return new AVQuery<AVObject>(cls).whereEqualTo("userid", RhythmUserCenter.getInstance().getUserId()).find();
    }

    /** Waits past the 15 s upload delay and until the three days are in the cloud store. */
    private static void waitForUpload() throws Exception {
        // Sixteen seconds of looper time carries the clock past the 15 s delay, so the posted
        // upload starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        waitFor(() -> {
            try {
                return cloud(RhythmUserCenterHelper.dateClassName).size() == 3
                        && cloud(RhythmUserCenterHelper.weightClassName).size() == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void qqLoginMakesCloudUserNotVipAndSyncs() throws Exception {
        clearTables();
        recordThreeDays();
        openMoreTab();
        loginWithQQ();

        AVUser user = AVUser.getCurrentUser();
        // An objectId shows the user was saved to the cloud store, not only created locally.
        assertNotNull(user.getObjectId());
        assertEquals("qq", RhythmUtil.getValue("LOGIN_STATUS"));
        // The cloud loginType is the platform name followed by the _anquanqi suffix.
        assertEquals("qq_anquanqi", user.getString("loginType"));
        assertTrue(((TextView) more.findViewById(R.id.tvLoginName)).getText().toString().startsWith("QQ用户"));
        // nothing grants VIP: no UserConfig row, so no badge
        assertEquals(VipCenter.NOT_VIP, VipCenter.isVip(user));
        assertEquals(View.GONE, more.findViewById(R.id.imgVip).getVisibility());

        waitForUpload();
        assertEquals(RHYTHM, RhythmUtil.getValue("RHYTHM"));
        // Every local day row must end up marked as uploaded and carry a cloud objectId.
        waitFor(() -> CommDao.queryAll(DateModel.class).stream().allMatch(d -> d.i_hasUpLoaded && d.j_objectId != null));
    }

    @Test
    public void wechatLoginThroughWXEntryActivity() throws Exception {
        StandIns.startServer();
        openMoreTab();
        tap(more.findViewById(R.id.tvLogin));
        tap(latestDialog().findViewById(R.id.layoutWechat));
        // With no WeChat app installed the button only shows a toast, so the reply below is
        // delivered by hand.
        assertEquals("请先安装微信！", ShadowToast.getTextOfLatestToast());

        // the reply the WeChat app sends back after the user agrees
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "wxcode1";
        resp.state = ThirdPartLogin.WX_LOGIN_STATE;
        // The entry activity is created only to receive the reply; the More tab then updates
        // without further taps.
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
        final TextView tvLogin = more.findViewById(R.id.tvLogin);
        waitFor(() -> "退出".contentEquals(tvLogin.getText()));
        assertEquals("weixin", RhythmUtil.getValue("LOGIN_STATUS"));
        assertEquals("微信小雨", ((TextView) more.findViewById(R.id.tvLoginName)).getText().toString());
        assertEquals("weixin_anquanqi", AVUser.getCurrentUser().getString("loginType"));
    }

    @Test
    public void vipRowShowsTheBadge() throws Exception {
        openMoreTab();
        loginWithQQ();
        AVObject config = new AVObject("UserConfig");
        config.put("user", AVUser.getCurrentUser());
        // The vip field is JSON whose expire value is now plus 86400000 ms, one day ahead, so the
        // membership is current.
        config.put("vip", "{\"expire\":" + (System.currentTimeMillis() + 86400000L) + "}");
        config.save();

        // Opening the tab again makes it look up the VIP state anew, and the badge appears only
        // after that lookup.
        openMoreTab();
        waitFor(() -> more.findViewById(R.id.imgVip).getVisibility() == View.VISIBLE);
        assertEquals(VipCenter.VIP, VipCenter.isVip(AVUser.getCurrentUser()));
    }

    @Test
    public void logoutShowsLoggedOutHeader() throws Exception {
        openMoreTab();
        loginWithQQ();
        String openid = RhythmUtil.getValue("qq_openid");

        // While logged in, the same button logs out, and it does so at once with no dialog.
        tap(more.findViewById(R.id.tvLogin));
        assertFalse(RhythmUserCenter.getInstance().isLogin());
        assertNull(AVUser.getCurrentUser());
        // The QQ openid stays in preferences under last_qq_openid after logout.
        assertEquals(openid, RhythmUtil.getValue("last_qq_openid"));
        assertEquals("登录", ((TextView) more.findViewById(R.id.tvLogin)).getText().toString());
        assertEquals("亲！你还未登录账号哦~", ((TextView) more.findViewById(R.id.tvLoginName)).getText().toString());
    }

    @Test
    public void backupIsRestoredOnAFreshInstall() throws Exception {
        clearTables();
        recordThreeDays();
        openMoreTab();
        loginWithQQ();
        waitForUpload();
        // Finishing the main screen ends the first session before the fresh install is set up.
        main.finish();

        // a fresh install: no local rows, no preferences, no session; the cycle set up anew
        AVUser.logOut();
        clearTables();
        // Clearing the preferences RhythmUtil writes to removes login state and saved values
        // together.
        RhythmUtil.remdname.edit().clear().commit();
        // A different cycle is saved so the wait below can tell the restored settings from the
        // local ones.
        RhythmUtil.saveValue("RHYTHM", "year=2026&month=12&day=1&yjtime=28&xjq=5");
        openMoreTab();
        loginWithQQ();

        waitFor(() -> CommDao.queryAll(DateModel.class).size() == 3 && CommDao.queryAll(WeightModel.class).size() == 1);
        waitFor(() -> RHYTHM.equals(RhythmUtil.getValue("RHYTHM")));
        // The first day is looked up by its date to check that its fields came back exactly as
        // written.
        List<DateModel> days = CommDao.query(java.util.Collections.singletonMap("a_dateStr", (Object) "2026-11-20"), DateModel.class);
        assertEquals("1", days.get(0).d_love);
        assertEquals("记录0", days.get(0).e_dictionary);
        assertEquals("52.5", CommDao.queryAll(WeightModel.class).get(0).b_weight);
    }

    @Test
    public void restoreEndsEachTableWhenTheCloudHoldsNoRows() throws Exception {
        clearTables();
        openMoreTab();
        loginWithQQ();
        final List<Integer> ends = new java.util.ArrayList<Integer>();
        // downloadUserData reports to the callback, and ends collects every value it sends.
        RhythmUserCenter.getInstance().downloadUserData(ends::add);
        // dates, weight and history each send 1 when done, though the cloud holds no row of them
        waitFor(() -> java.util.Collections.frequency(ends, 1) == 3);
    }

    @Test
    public void anotherAccountDropsTheUploadedRowsAndKeepsTheNewOnes() throws Exception {
        clearTables();
        recordThreeDays();
        openMoreTab();
        loginWithQQ();
        waitForUpload();
        tap(more.findViewById(R.id.tvLogin));

        // a second QQ account on the same phone: the first one's uploaded rows go, a row not yet uploaded stays
        DateModel unsent = new DateModel();
        unsent.a_dateStr = "2026-12-02";
        unsent.e_dictionary = "新记录";
        CommDao.createModel(unsent);
        // The property is cleared in finally so a failing assertion can't leave it set for later
        // tests in the same JVM.
        System.setProperty("tencent.qq.openid", "SECONDQQACCOUNT0000000000000000");
        try {
            loginWithQQ();
            // the rows go class by class on a worker thread: wait until the weight row has gone too
            waitFor(() -> CommDao.queryAll(DateModel.class).size() == 1 && CommDao.queryAll(WeightModel.class).isEmpty());
            // The row that was never uploaded is the one kept.
            assertEquals("新记录", CommDao.queryAll(DateModel.class).get(0).e_dictionary);
        } finally {
            System.clearProperty("tencent.qq.openid");
        }
    }

    @Test
    public void userInfoUploadWaitsWhileTheCloudSessionIsGone() {
        RhythmUtil.saveValue("LOGIN_STATUS", ThirdPartLogin.QQ); // logged in here, no current user in the cloud store
        RhythmUserCenter.getInstance().upLoadUserinfo("_anquanqi");
        assertEquals("", RhythmUtil.getValue("updateUserInfoVersion"));
    }
}
