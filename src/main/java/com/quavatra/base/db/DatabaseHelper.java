/*
 * Provides a single per-process ORMLite helper whose database name, version and table-creation and
 * upgrade steps are all supplied by the BaseApplication subclass. getHelper creates or replaces
 * the shared instance. The open helper calls onCreate or onUpgrade, which pass the work to the
 * application. getDao caches each Dao by the entity's simple class name until close clears the
 * cache.
 */
package com.quavatra.base.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.quavatra.base.BaseApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据库帮助类：库名、版本以及建表、升级都由 BaseApplication 的子类给出。
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static DatabaseHelper instance;

    private final Context appContext;

    /**
     * Cache keyed by Class.getSimpleName(). A null value marks a Dao that failed to load and will
     * be retried.
     */
    private Map<String, Dao> daos = new HashMap<>();

    private DatabaseHelper(Context context) {
        // Name and version are read from the application object when the helper is built, so
        // BaseApplication.applicationContext must already be set before the first getHelper call.
        super(context, BaseApplication.applicationContext.getDBBaseName(), null,
                BaseApplication.applicationContext.getDBBaseVersion());
        // Holds the application context so that getHelper can tell whether the current instance
        // belongs to the same Application.
        appContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        BaseApplication.applicationContext.onCreateTable(database, connectionSource);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // 先建出旧库没有的表，再给已有的表补列
        BaseApplication.applicationContext.onCreateTable(database, connectionSource);
        BaseApplication.applicationContext.onUpgradeTable(database, connectionSource, oldVersion, newVersion);
    }

    public static DatabaseHelper getHelper(Context context) {
        synchronized (DatabaseHelper.class) {
            // Comparing application contexts instead of the passed context means calls from
            // different activities share one helper.
            Context appContext = context.getApplicationContext();
            // 每个进程一个实例；Application 重建时（如测试里）跟着换
            if (instance == null || instance.appContext != appContext) {
                instance = new DatabaseHelper(appContext);
            }
            return instance;
        }
    }

    /**
     * 按类名缓存 Dao，取不到时返回 null，下次再取。
     */
    @Override
    public synchronized Dao getDao(Class clazz) {
        // Both a missing key and a stored null fall through to super.getDao. A null stored after a
        // failure is therefore retried on the next call.
        Dao dao = null;
        String className = clazz.getSimpleName();
        if (daos.containsKey(className)) {
            dao = daos.get(className);
        }
        if (dao == null) {
            try {
                dao = super.getDao(clazz);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is stored even when it is null, so a failed lookup leaves a null entry
            // that the next call replaces.
            daos.put(className, dao);
        }
        return dao;
    }

    @Override
    public void close() {
        super.close();
        // The cache is cleared after the connection closes, so a later getDao builds fresh Daos
        // instead of returning ones tied to the closed source.
        daos.clear();
    }
}
