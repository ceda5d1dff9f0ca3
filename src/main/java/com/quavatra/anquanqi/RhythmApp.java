/*
 * Boots the app process and ends it after a spell in the background. onCreate stores the static
 * instance and runs init, which sets up skinning, crash handling, version info in CommonData, the
 * database helper, a background migration of saved history, the image loader, analytics pre-init
 * and WeChat registration. Activity lifecycle callbacks count started activities. Once none
 * remain, a pool task polls every two seconds and, after more than a minute, finishes every
 * activity in the static list and kills the process. The class also supplies the database name,
 * version and table create and upgrade hooks declared by BaseApplication.
 */
package com.quavatra.anquanqi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quavatra.anquanqi.activity.ui.MoreView;
import com.quavatra.anquanqi.common.RhythmUserCenterHelper;
import com.quavatra.anquanqi.model.DateModel;
import com.quavatra.anquanqi.model.HistoryModel;
import com.quavatra.anquanqi.model.OrderRecord;
import com.quavatra.anquanqi.model.RhythmRecord;
import com.quavatra.anquanqi.view.MonthDateView;
import com.quavatra.anquanqi.view.MonthDateViewHelper;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.db.BaseOrmModel;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.db.DataBaseUtils;
import com.quavatra.base.db.DatabaseHelper;
import com.quavatra.base.db.WeightModel;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.CrashHandler;
import com.quavatra.base.util.DateUtils;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.ToastTool;
import com.quavatra.forum.db.PraiseRecord;
import com.quavatra.forum.db.ReadRecord;
import com.quavatra.forum.db.VoteRecord;
import com.quavatra.forum.model.AppNotificationModel;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.quavatra.anquanqi.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.commonsdk.UMConfigure;
import com.zhy.changeskin.SkinManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class RhythmApp extends BaseApplication {

    /**
     * Filled by addActivity and emptied by removeActivity; allFinish walks it from a pool thread.
     * Adding does no duplicate check, so one activity can appear twice.
     */
    private static ArrayList<Activity> activities = new ArrayList<>();
    /**
     * Assigned in onCreate before init runs, because init and its helpers use it as their Context.
     */
    public static RhythmApp applicationContext;
    
    /**
     * Raised in each onActivityStarted and lowered in each onActivityStopped, so it reaches zero
     * only when no started activity is left. It is volatile so the polling task sees changes made
     * on the main thread.
     */
    private volatile int mActivityCount = 0;         // activity的数量
    /**
     * Written when the count drops to zero; the polling task measures the background time from it.
     */
    private volatile long last_background_time = 0L; // 上次页面退居到后台的时间

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before init, which passes applicationContext to CrashHandler, PackageManager
        // and the image loader.
        applicationContext = RhythmApp.this;

        init();
        
        // Only the start and stop callbacks do work; the others are empty and exist to satisfy the
        // interface.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            
            @Override
            public void onActivityStopped(Activity activity) {
                mActivityCount--;
                // The last visible activity has just stopped, so the app is now in the background.
                if (mActivityCount == 0) {
                    last_background_time = System.currentTimeMillis();// 记录切到后台的时间
                    
                    // A new polling task is submitted each time the count hits zero. A task still
                    // running from an earlier drop keeps polling too, and both read the same
                    // timestamp.
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Leaves only through the break when an activity starts again, or by
                            // killing the process. With two-second polls, a stop at time t is
                            // acted on at the first poll after t plus 60 s, so between 60 and 62
                            // seconds later.
                            while(true){
                                try {
                                    Thread.sleep(2000);
                                    if(mActivityCount > 0){
                                        break;
                                    }
                                    // 1 * 60 * 1000 = 60000 ms, so the check needs strictly more
                                    // than one minute in the background.
                                    if(System.currentTimeMillis() - last_background_time > 1 * 60 * 1000){
                                        // Activities are finished and any pending toast is
                                        // cancelled before the process ends itself.
                                        allFinish();
                                        ToastTool.cancalToast();
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                } catch (InterruptedException e) {
                                    // An interrupt is only logged; the loop goes on polling.
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
            
            @Override
            public void onActivityStarted(Activity activity) {
                mActivityCount++;
            }
            
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                
            }
            
            @Override
            public void onActivityResumed(Activity activity) {
                
            }
            
            @Override
            public void onActivityPaused(Activity activity) {
                
            }
            
            @Override
            public void onActivityDestroyed(Activity activity) {
                
            }
            
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                
            }
        });
    }
    
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs here, before onCreate, so classes in secondary dex files can be loaded as soon as
        // onCreate starts.
        MultiDex.install(base);
    }

    public void init() {
        // Runs first so RhythmUtil and CommonData.FIRST_WELCOME_VERSION are set before the rest of
        // startup.
        check();
        SkinManager.getInstance().init(this);
        // Sets the hostname verifier on Apache's shared default socket factory, which affects
        // every connection made through it.
        SSLSocketFactory.getSocketFactory().setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        CrashHandler.getInstance().init(applicationContext);

        try {
            // Copies this app's version name, version code and package name into CommonData.
            // AdDetailActivity uses PACKAGENAME to resolve drawables. On NameNotFoundException the
            // fields keep their earlier values.
            PackageInfo info = applicationContext.getPackageManager().getPackageInfo(getPackageName(), 0);
            CommonData.LOCAL_VERSION = info.versionName;
            CommonData.LOCAL_VERSION_CODE = info.versionCode;
            CommonData.PACKAGENAME = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        // Must come before updateRhythmRecord so its tables exist, or are upgraded, before the
        // migration queries them.
        DatabaseHelper.getHelper(this);//初始化creator,update数据表
        // Only submits a pool task, so init returns before the migration has finished.
        updateRhythmRecord();
        initImageLoader(applicationContext);
        
        UMConfigure.preInit(this,null,null);
        // weixinApi is a field inherited from BaseApplication; the API is created and then
        // registered under the same app id.
        weixinApi = WXAPIFactory.createWXAPI(this, WXEntryActivity.WEIXIN_APP_ID, true);
        weixinApi.registerApp(WXEntryActivity.WEIXIN_APP_ID);
    }

    private void check() {
        // An absent or empty "first_welcome_version" in the "rhythm" preferences selects the first
        // branch.
        String first_welcome_version = getSharedPreferences("rhythm", MODE_MULTI_PROCESS).getString("first_welcome_version", "");
        if (TextUtils.isEmpty(first_welcome_version)) {
            RhythmUtil.init("Star");
            CommonData.FIRST_WELCOME_VERSION = "3";
        } else {
            RhythmUtil.init("rhythm");
            CommonData.FIRST_WELCOME_VERSION = "1";
        }
    }

    /**
     * Recreates the list if it is null before adding.
     */
    public static void addActivity(Activity ac) {
        if (null == activities) {
            activities = new ArrayList<>();
        }
        activities.add(ac);
    }

    public static void removeActivity(Activity ac) {
        // ArrayList.remove(Object) drops only the first match, so an activity added twice leaves
        // one entry behind.
        if (null != activities && activities.indexOf(ac) != -1) {
            activities.remove(ac);
        }
    }

    /**
     * Calls finish on each tracked activity but does not clear the list.
     */
    public static void allFinish() {
        if (null != activities) {
            for (int i = 0; i < activities.size(); i++) {
                activities.get(i).finish();
            }
        }
    }

    /**
     * Thread priority NORM_PRIORITY - 2 = 3. Only weak references are kept in memory, and disk
     * cache files are named by MD5. With LIFO ordering the newest request loads first, and images
     * are scaled to at most 560x993 before disk caching, with no extra processor.
     */
    private void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new WeakMemoryCache())
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCacheExtraOptions(560, 993, null)
                .build();
        ImageLoader.getInstance().init(config);
    }
    
    @Override
    public void popLoginDialog(Activity activity, ILoginListener loginListener) {
        // Hands the login dialog to MoreView.
        MoreView.popLoginDialog(activity, loginListener);
    }
    
    @Override
    public void onCreateTable(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, DateModel.class);
            TableUtils.createTableIfNotExists(connectionSource, HistoryModel.class);
            TableUtils.createTableIfNotExists(connectionSource, RhythmRecord.class);
            TableUtils.createTableIfNotExists(connectionSource, ReadRecord.class);
            TableUtils.createTableIfNotExists(connectionSource, VoteRecord.class);
            TableUtils.createTableIfNotExists(connectionSource, OrderRecord.class);
            TableUtils.createTableIfNotExists(connectionSource, WeightModel.class);
            TableUtils.createTableIfNotExists(connectionSource, PraiseRecord.class);
            TableUtils.createTableIfNotExists(connectionSource, AppNotificationModel.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onUpgradeTable(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        DataBaseUtils.upgradeTable(sqLiteDatabase, connectionSource, DateModel.class, DataBaseUtils.OPERATION_TYPE.ADD);
        DataBaseUtils.upgradeTable(sqLiteDatabase, connectionSource, HistoryModel.class, DataBaseUtils.OPERATION_TYPE.ADD);
        DataBaseUtils.upgradeTable(sqLiteDatabase, connectionSource, RhythmRecord.class, DataBaseUtils.OPERATION_TYPE.ADD);
        DataBaseUtils.upgradeTable(sqLiteDatabase, connectionSource, OrderRecord.class, DataBaseUtils.OPERATION_TYPE.ADD);
    }
    
    @Override
    public String getDBBaseName() {
        return "rhythm.db";
    }
    
    @Override
    public int getDBBaseVersion() {
        return 11;
    }
    
    @Override
    public String getQQId() {
        return "YOUR_QQ_APP_ID";
    }
    
    /**
     * A single map reused by every getCondition call; only the migration task uses it.
     */
    private HashMap<String, Object> condition;

    /**
     * Returns the same map each time with "a_monthStr" overwritten, so callers must use it before
     * the next call.
     */
    private HashMap<String, Object> getCondition(String a_monthStr) {
        if (condition == null) {
            condition = new HashMap<>();
        }
        condition.put("a_monthStr", a_monthStr);
        return condition;
    }
    
    private void updateRhythmRecord() {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Raw list; each element is cast to HistoryModel below.
                List lists = CommDao.queryAll(HistoryModel.class);
                if (null == lists || lists.size() <= 0) {
                    return;
                }
                for (int i = 0; i < lists.size(); i++) {
                    HistoryModel historyModel = (HistoryModel) lists.get(i);
                    
                    // Any month key shorter than 7 characters is re-keyed. For example "2019-3" (6
                    // chars) is rewritten while "2019-03" (7 chars) is left as it is.
                    if (historyModel.a_monthStr.length() < 7) {
                        try {
                            // The old row is deleted by its old key before the key changes, so it
                            // does not remain beside the re-keyed copy. If the delete fails it is
                            // only logged and the re-save still happens.
                            DeleteBuilder<BaseOrmModel, Integer> builder = CommDao.deleteBuilder(HistoryModel.class);
                            builder.where().eq("a_monthStr", historyModel.a_monthStr);
                            builder.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        historyModel.a_monthStr = DateUtils.formatDate(historyModel.a_monthStr);
                        CommDao.createOrUpdateModel(historyModel, getCondition(historyModel.a_monthStr));
                    }

                    // b_rhythm_start must hold three dash-separated integers, year-month-day.
                    // Anything else throws out of run() and ends the migration for all remaining
                    // records.
                    int year4RhythmStart = Integer.parseInt(historyModel.b_rhythm_start.split("-")[0]);
                    int month4RhythmStart = Integer.parseInt(historyModel.b_rhythm_start.split("-")[1]);
                    int day4RhythmStart = Integer.parseInt(historyModel.b_rhythm_start.split("-")[2]);
                    
                    // Calendar months start at zero, hence the - 1. The time is fixed at 10:01:01
                    // so every generated day has the same clock time. This mutates the static
                    // calendar shared with MonthDateView.
                    MonthDateView.calendar.set(year4RhythmStart, month4RhythmStart - 1, day4RhythmStart, 10, 1, 1);
                    
                    HashMap<String, Object> condition = new HashMap<>();
                    // Writes one record per day of the period, getRhythmDuration days starting at
                    // the start date.
                    for (int j = 0; j < MonthDateViewHelper.getRhythmDuration(); j++) {
                        RhythmRecord rhythmRecord = new RhythmRecord();
                        rhythmRecord.record_time = MonthDateView.calendar.getTimeInMillis() + j * MonthDateViewHelper.DAY_TICKS;
                        // Calendar.set leaves the millisecond field at its current value, so
                        // integer division drops it. For example 1552615261123 becomes
                        // 1552615261000, which lets the same day always match the same stored
                        // time.
                        rhythmRecord.record_time = rhythmRecord.record_time / 1000 * 1000;
                        condition.put("record_time", rhythmRecord.record_time);
                        
                        try {
                            // An existing record at this time ends the loop for this history
                            // entry, and its later days are not written. If the count query fails,
                            // the error is logged and the record is written anyway.
                            if (CommDao.queryWhere(RhythmRecord.class).where().eq("record_time", rhythmRecord.record_time).countOf() > 0) {
                                break;
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        
                        // The condition holds only record_time, so the record is matched and
                        // created or updated by its timestamp. The same record is then passed to
                        // RhythmUserCenterHelper.
                        CommDao.createOrUpdateByKeys(rhythmRecord, condition);
                        //更新用户信息
                        RhythmUserCenterHelper.addRhythmRecord(rhythmRecord);
                    }
                }
            }
        });
    }
}
