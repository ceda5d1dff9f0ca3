/*
 * Singleton user center that clears the stored qq and weixin openids on logout, uploads local data
 * for a logged-in user, and downloads four kinds of user rows from the cloud backend into the
 * local database. A download first fetches a config value and resets four page counters. On a pool
 * thread, it then deletes local rows already marked uploaded if the current openid differs from
 * the one saved at the last logout. It then starts four paged queries. Each query takes 100 rows
 * at a time, upserts them locally, and recurses on a full page; on a short page it reports to the
 * listener on the UI thread.
 */
package com.quavatra.anquanqi.common;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.RhythmApp;
import com.quavatra.anquanqi.model.DateModel;
import com.quavatra.anquanqi.model.HistoryModel;
import com.quavatra.anquanqi.model.RhythmRecord;
import com.quavatra.anquanqi.utils.RhythmNetUtil;
import com.quavatra.anquanqi.view.MonthDateViewHelper;
import com.quavatra.base.common.UserCenter;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.db.WeightModel;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ThreadPool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RhythmUserCenter extends UserCenter {

    private RhythmUserCenter() {
    }

    public static RhythmUserCenter getInstance() {
        return SingletonHandler.singleton;
    }

    /**
     * The JVM creates the single instance through class initialization, the first time getInstance
     * touches this holder.
     */
    private static class SingletonHandler {
        private static RhythmUserCenter singleton = new RhythmUserCenter();
    }

    @Override
    public void doLogout() {
        //退出登录后给这一个设置
        RhythmUtil.saveValue("last_qq_openid", RhythmUtil.getValue("qq_openid"));
        // Copying the current ids into last_* before clearing them lets downloadUserData tell, on
        // the next login, whether the same account came back.
        RhythmUtil.saveValue("qq_openid", "");
        RhythmUtil.saveValue("last_wx_openid", RhythmUtil.getValue("wexin_openid"));
        RhythmUtil.saveValue("wexin_openid", "");
    }

    @Override
    public void doLoginSucess() {

    }

    @Override
    public int getDefaultIcon() {
        return R.drawable.default_user_icon1;
    }

    @Override
    public void uploadUserData() {
        // Does nothing when logged out. The date upload is started before the background data
        // upload.
        if (!isLogin()) {
            return;
        }

        RhythmUserCenterHelper.uploadRhythmDate();
        RhythmUserCenterHelper.uploadRhythmDataInBackGround();
    }

    @Override
    public void downloadUserData(final ILeanCloudAsynListener listener) {
        //下载配置文件信息
        RhythmNetUtil.getValue("RHYTHM", new RhythmNetUtil.ILeanCloudListener() {
            @Override
            public void onDataReceive(Object value) {
                // Only a String reply is stored and answered with code 0. The listener can get
                // onDataAsynEnd several times: 0 from here and from records, and 1 from each of
                // the other three downloads.
                if (value != null && value instanceof String) {
                    RhythmUtil.saveValue("RHYTHM", value.toString());
                    listener.onDataAsynEnd(0);
                }
            }
        });

        // Page counters are shared instance fields, reset here so each new download starts again
        // at offset 0.
        record_page = 0;
        date_page = 0;
        weight_page = 0;
        history_page = 0;
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                //记录要下载，如果不是同一个账号的数据，那么先删除本地的数据
                String qq_openid = RhythmUtil.getValue("qq_openid");
                String last_qq_openid = RhythmUtil.getValue("last_qq_openid");
                String wexin_openid = RhythmUtil.getValue("wexin_openid");
                String last_wx_openid = RhythmUtil.getValue("last_wx_openid");
                String LOGIN_STATUS = RhythmUtil.getValue("LOGIN_STATUS");
                // contains also covers the equals case, so any status containing "qq" or "weixin"
                // sets the flag, and a status containing both sets both.
                boolean isQQ = LOGIN_STATUS.equals("qq") || LOGIN_STATUS.contains("qq");
                boolean isWX = LOGIN_STATUS.equals("weixin") || LOGIN_STATUS.contains("weixin");
                // Example: logout saved last_qq_openid "A", and the user now logs in by qq as "B".
                // The ids differ, so the previous account's uploaded rows are deleted. Rows not
                // yet uploaded are kept in every case.
                if ((isQQ && !qq_openid.equals(last_qq_openid))
                        || (isWX && !wexin_openid.equals(last_wx_openid))) {
                    // 不是一个用户删除本地服务器数据
                    //经期数据
                    Map<String, Object> map = new HashMap<String, Object>();
                    // Each model names its uploaded flag differently, so each of the four queries
                    // uses its own column key.
                    map.put("hasUpLoaded", true);
                    List<RhythmRecord> recordList = CommDao.query(map, RhythmRecord.class);
                    for (int i = 0; i < recordList.size(); i++) {
                        CommDao.deleteModel(recordList.get(i));
                    }
                    //日历时间记录
                    map = new HashMap<String, Object>();
                    map.put("i_hasUpLoaded", true);
                    List<DateModel> dataList = CommDao.query(map, DateModel.class);
                    for (int i = 0; i < dataList.size(); i++) {
                        CommDao.deleteModel(dataList.get(i));
                    }
                    //体重记录
                    map = new HashMap<String, Object>();
                    map.put("c_hasUpLoaded", true);
                    List<WeightModel> weightModels = CommDao.query(map, WeightModel.class);
                    for (int i = 0; i < weightModels.size(); i++) {
                        CommDao.deleteModel(weightModels.get(i));
                    }
                    //历史变量数据
                    map = new HashMap<String, Object>();
                    map.put("e_hasUpLoaded", true);
                    List<HistoryModel> historyModels = CommDao.query(map, HistoryModel.class);
                    for (int i = 0; i < historyModels.size(); i++) {
                        CommDao.deleteModel(historyModels.get(i));
                    }
                }
                // The four downloads start one after another without waiting, and each then runs
                // its own async page chain.
                downloadRecord(listener);
                downloadDate(listener);
                downloadWeight(listener);
                downloadHistory(listener);
            }
        });
    }

    /**
     * Zero-based page per kind; the query offset is page times 100. Reset in downloadUserData and
     * advanced only after a full page.
     */
    private int record_page = 0;
    private int date_page = 0;
    private int weight_page = 0;
    private int history_page = 0;

    private void downloadRecord(final ILeanCloudAsynListener listener) {
        // Records are filtered by the current user object, while the other three kinds filter by
        // the userid string.
        AVQuery<AVObject> query = new AVQuery<AVObject>("anquanqi_" + RhythmRecord.class.getSimpleName());
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.limit(100);
        // Example: with record_page 2, the query skips 200 rows and asks for rows 200 to 299.
        query.skip(record_page * 100);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if (e != null) {
                    // On an error the chain stops here, and the listener gets no end call for
                    // records.
                    return;
                }
                if (avObjects == null || avObjects.size() < 0) {
                    return;
                }
                for (int i = 0; i < avObjects.size(); i++) {
                    RhythmRecord record = new RhythmRecord();
                    AVObject object = avObjects.get(i);
                    record.record_time = object.getLong("record_time");
                    record.objectId = object.getObjectId();
                    // Marked uploaded, so a later account switch deletes these rows in the cleanup
                    // above.
                    record.hasUpLoaded = true;
                    //只避免本地的重复数据
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("record_time", record.record_time);
                    // Upsert keyed on record_time: a local row with the same time is updated
                    // instead of duplicated.
                    CommDao.createOrUpdateModel(record, map);
                    // Each stored row clears MonthDateViewHelper's no-data flag and empties its
                    // shared map.
                    MonthDateViewHelper.NO_DATA = false;
                    MonthDateViewHelper.map.clear();
                }
                // A full page means more rows may follow. For example, 230 rows come as pages of
                // 100, 100 and 30, and the end call follows the third page. With exactly 200 rows,
                // a third empty page is fetched before the end call.
                if (avObjects.size() == 100) {
                    record_page++;
                    downloadRecord(listener);
                } else {
                    // The listener is always called through runOnUiThread, whatever thread
                    // delivered this callback.
                    RhythmApp.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDataAsynEnd(0);
                        }
                    });
                }
            }
        });
    }

    private void downloadDate(final ILeanCloudAsynListener listener) {
        AVQuery<AVObject> query = new AVQuery<AVObject>(RhythmUserCenterHelper.dateClassName);
        // Filters by the userid string from the base UserCenter, not by the user object used for
        // records.
        query.whereEqualTo("userid", getUserId());
        query.limit(100);
        query.skip(date_page * 100);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if (e != null) {
                    return;
                }
                // An empty page (no rows, or a row count that is an exact multiple of 100) stores
                // nothing and still sends the end callback below.
                if (avObjects == null) {
                    return;
                }
                for (int i = 0; i < avObjects.size(); i++) {
                    DateModel model = new DateModel();
                    AVObject object = avObjects.get(i);
                    model.j_objectId = object.getObjectId();
                    // The uploaded flag is copied from the server row rather than set to true as
                    // for records. The account-switch cleanup therefore removes only rows whose
                    // stored flag is true.
                    model.i_hasUpLoaded = object.getBoolean("hasUpLoaded");
                    model.a_dateStr = object.getString("a_dateStr");
                    model.b_rhythm_start = object.getString("b_rhythm_start");
                    model.c_rhythm_end = object.getString("c_rhythm_end");
                    model.d_love = object.getString("d_love");
                    model.e_dictionary = object.getString("e_dictionary");
                    model.f_enjoy = object.getString("f_enjoy");
                    model.g_ills = object.getString("g_ills");
                    model.h_amount = object.getString("h_amount");
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("a_dateStr", model.a_dateStr);
                    // Upsert keyed on the day string, so each a_dateStr keeps a single local row.
                    CommDao.createOrUpdateModel(model, map);
                }
                if (avObjects.size() == 100) {
                    date_page++;
                    // The page advances before the recursive call, so the next query skips the
                    // rows just stored.
                    downloadDate(listener);
                } else {
                    RhythmApp.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Date, weight and history all report code 1, so the listener cannot
                            // tell from the code which of them finished.
                            listener.onDataAsynEnd(1);
                        }
                    });
                }
            }
        });
    }

    private void downloadWeight(final ILeanCloudAsynListener listener) {
        AVQuery<AVObject> query = new AVQuery<AVObject>(RhythmUserCenterHelper.weightClassName);
        query.whereEqualTo("userid", getUserId());
        query.limit(100);
        // Same paging as the other kinds: weight_page times 100 rows are skipped.
        query.skip(weight_page * 100);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if (e != null) {
                    return;
                }
                if (avObjects == null) {
                    return;
                }
                for (int i = 0; i < avObjects.size(); i++) {
                    WeightModel model = new WeightModel();
                    AVObject object = avObjects.get(i);
                    model.d_objectId = object.getObjectId();
                    // As for dates, the uploaded flag follows the server row.
                    model.c_hasUpLoaded = object.getBoolean("hasUpLoaded");
                    model.a_dateStr = object.getString("a_dateStr");
                    model.b_weight = object.getString("b_weight");
                    //只避免本地的重复数据
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("a_dateStr", model.a_dateStr);
                    CommDao.createOrUpdateModel(model, map);
                }
                if (avObjects.size() == 100) {
                    weight_page++;
                    // Recurses only on a full page of 100, like the other three downloads.
                    downloadWeight(listener);
                } else {
                    RhythmApp.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDataAsynEnd(1);
                        }
                    });
                }
            }
        });
    }

    private void downloadHistory(final ILeanCloudAsynListener listener) {
        AVQuery<AVObject> query = new AVQuery<AVObject>(RhythmUserCenterHelper.historyClassName);
        query.whereEqualTo("userid", getUserId());
        query.limit(100);
        // History uses its own counter, so its paging runs independently of the other three
        // chains.
        query.skip(history_page * 100);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if (e != null) {
                    return;
                }
                if (avObjects == null) {
                    return;
                }
                for (int i = 0; i < avObjects.size(); i++) {
                    HistoryModel model = new HistoryModel();
                    AVObject object = avObjects.get(i);
                    model.f_objectId = object.getObjectId();
                    model.e_hasUpLoaded = object.getBoolean("hasUpLoaded");
                    model.a_monthStr = object.getString("a_monthStr");
                    model.b_rhythm_start = object.getString("b_rhythm_start");
                    model.c_rhythm_days = object.getString("c_rhythm_days");
                    model.d_rhythm_cycle = object.getString("d_rhythm_cycle");
                    //只避免本地的重复数据
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // History rows are unique per month string, so a second row for the same
                    // a_monthStr overwrites the first.
                    map.put("a_monthStr", model.a_monthStr);
                    CommDao.createOrUpdateModel(model, map);
                }
                // Ends the history chain on the first short page, including an empty one.
                if (avObjects.size() == 100) {
                    history_page++;
                    downloadHistory(listener);
                } else {
                    RhythmApp.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDataAsynEnd(1);
                        }
                    });
                }
            }
        });
    }

}
