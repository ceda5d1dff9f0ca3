/*
 * Base application that publishes itself through a static field, so static helpers elsewhere can
 * reach a context. It also keeps a main-thread Handler for posting work. Subclasses supply the
 * database table create and upgrade hooks, the database name and version, a QQ id and a login
 * dialog. Startup sets the Glide view tag id, loads the sensitive-word list, records the app's
 * version name and code, and stores the first launch time.
 */
package com.quavatra.base;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bumptech.glide.request.target.ViewTarget;
import com.j256.ormlite.support.ConnectionSource;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.util.sensitive.SensitiveHelper;
import com.tencent.mm.opensdk.openapi.IWXAPI;

abstract public class BaseApplication extends Application {
    /**
     * This is null until onCreate runs. It is assigned before any other startup step, so code
     * those steps trigger can already read it.
     */
    public static BaseApplication applicationContext;

    public static IWXAPI weixinApi;

    abstract public void onCreateTable(SQLiteDatabase database, ConnectionSource connectionSource);

    abstract public void onUpgradeTable(SQLiteDatabase database,
                                        ConnectionSource connectionSource, int oldVersion, int newVersion);

    abstract public String getDBBaseName();

    abstract public int getDBBaseVersion();

    abstract public String getQQId();

    /**
     * The handler is bound to the main looper when the class loads, so runnables posted through it
     * from any thread run on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();

        applicationContext = this;
        ToastTool.enableToast();

        // 指定Glide的tag id
        ViewTarget.setTagId(R.id.glide_tag);

        // 过滤词库初始化
        SensitiveHelper.getSensitiveWordsFile();

        try {
            // A failed lookup falls back to fixed version values, so the CommonData fields are
            // always filled.
            PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(getPackageName(), 0);
            CommonData.LOCAL_VERSION = packageInfo.versionName;
            CommonData.LOCAL_VERSION_CODE = packageInfo.versionCode;
        } catch (Exception e) {
            // 使用老版本号
            CommonData.LOCAL_VERSION = "1.1.0";
            CommonData.LOCAL_VERSION_CODE = 2;
            e.printStackTrace();
        }

        getFirstOpenTick();
    }

    /**
     * 首次启动app的时间值
     */
    public static long getFirstOpenTick() {
        // The first call ever saves the current time, and later calls parse the stored value, so
        // the result stays the same across launches. Parsing throws if the stored value is not a
        // number.
        if (TextUtils.isEmpty(RhythmUtil.getValue("firstOpenTick"))) {
            RhythmUtil.saveValue("firstOpenTick", System.currentTimeMillis() + "");
        }
        return Long.parseLong(RhythmUtil.getValue("firstOpenTick"));
    }

    public static void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    public static void runOnUiThreadDelay(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    /*
     * 未登录弹框
     */
    abstract public void popLoginDialog(final Activity context,
                                        final ILoginListener loginListener);
}
