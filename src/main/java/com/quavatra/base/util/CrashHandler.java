/*
 * Writes a report for every uncaught exception to a timestamped file under the app's files
 * directory in a crash folder. It then passes the exception to whatever default handler was
 * installed before it. init must run once, early in the process, so that the context is available
 * and the previous handler is captured before this one replaces it.
 */
package com.quavatra.base.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理：把崩溃信息写到应用目录 crash/ 下，再交给系统默认处理。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "CrashHandler";

    private static CrashHandler instance;

    /**
     * The handler that was installed before init. Crashes are passed on to it after the report is
     * written.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private Context mContext;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        // The application context is kept so that the handler, which lives for the whole process,
        // holds no activity.
        mContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // 重复 init 时不把自己当作默认处理器
        if (current != this) {
            defaultHandler = current;
        }
        // If a crash happens before init, mContext is null and saveCrashInfo fails. That failure
        // is caught and logged, and no report is written.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The report is written first because the previous handler may end the process.
        saveCrashInfo(ex);
        // With no previous handler, nothing more happens after the report is written.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashInfo(Throwable ex) {
        try {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            // Version fields come from CommonData, so they are empty or zero if startup has not
            // filled them yet.
            printWriter.println("version=" + CommonData.LOCAL_VERSION + "(" + CommonData.LOCAL_VERSION_CODE + ")");
            printWriter.println("model=" + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT);
            ex.printStackTrace(printWriter);
            printWriter.close();
            File dir = new File(mContext.getFilesDir(), "crash");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The file name is precise to the second, for example crash-2018-03-01-12-30-05.log.
            String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA).format(new Date());
            FileOutputStream out = new FileOutputStream(new File(dir, "crash-" + time + ".log"));
            out.write(writer.toString().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "save crash info failed", e);
        }
    }
}
