/*
 * Opens the app's SQLite database through ORMLite as one shared helper. It creates the tables for
 * the model classes, applies schema changes by version on upgrade, and hands out DAOs cached by
 * class simple name. getHelper always stores the application context, so the singleton never holds
 * on to the context of the caller. onUpgrade calls onCreate first, so any table missing from an
 * older schema exists before the column changes run.
 */
package com.quavatra.anquanqi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quavatra.anquanqi.model.DateModel;
import com.quavatra.anquanqi.model.HistoryModel;
import com.quavatra.anquanqi.model.OrderRecord;
import com.quavatra.anquanqi.model.RhythmRecord;
import com.quavatra.base.db.DataBaseUtils;
import com.quavatra.forum.db.ReadRecord;
import com.quavatra.forum.db.VoteRecord;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Database helper which creates and upgrades the database and provides the DAOs for the app.
 * <p/>
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DB_NAME = "rhythm.db";


    private static DatabaseHelper instance;


    private Map<String, Dao> daos = new HashMap<>();

    private DatabaseHelper(Context context) {
        // The schema version is 9. Raising it makes onUpgrade run with the stored version as
        // oldVersion.
        super(context, DB_NAME, null, 9);

    }


    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Each table is created only if it is missing, so calling this again on an existing
        // database does no harm. A SQLException stops the remaining tables and is only printed.
        try {

            //创建表
            TableUtils.createTableIfNotExists(connectionSource, DateModel.class);
            TableUtils.createTableIfNotExists(connectionSource, HistoryModel.class);
            TableUtils.createTableIfNotExists(connectionSource, RhythmRecord.class);
            TableUtils.createTableIfNotExists(connectionSource, ReadRecord.class);
            TableUtils.createTableIfNotExists(connectionSource, VoteRecord.class);
            TableUtils.createTableIfNotExists(connectionSource, OrderRecord.class);

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Ensures every current table exists before the version checks below change any columns.
        onCreate(sqLiteDatabase, connectionSource);

        // Databases stored at version 4 or 5 get DateModel and HistoryModel updated through
        // DataBaseUtils.upgradeTable in ADD mode.
        if (oldVersion == 4 || oldVersion == 5) {
            DataBaseUtils.upgradeTable(sqLiteDatabase, connectionSource, DateModel.class, DataBaseUtils.OPERATION_TYPE.ADD);
            DataBaseUtils.upgradeTable(sqLiteDatabase, connectionSource, HistoryModel.class, DataBaseUtils.OPERATION_TYPE.ADD);
        }

        // Every version below 9 also passes this step. For example, oldVersion 5 runs both blocks,
        // while oldVersion 7 runs only this one.
        if (oldVersion < 9) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, RhythmRecord.class);
                TableUtils.createTableIfNotExists(connectionSource, OrderRecord.class);
                DataBaseUtils.upgradeTable(sqLiteDatabase, connectionSource, RhythmRecord.class, DataBaseUtils.OPERATION_TYPE.ADD);

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The whole body runs under the class lock, so only one instance is ever created. The context
     * is read only on the first call, but it must be non-null on every call because
     * getApplicationContext is always called.
     */
    public static DatabaseHelper getHelper(Context context) {
        synchronized (DatabaseHelper.class) {
            Context appContext = context.getApplicationContext();
            if (instance == null) {
                synchronized (DatabaseHelper.class) {
                    if (instance == null) {
                        instance = new DatabaseHelper(appContext);
                    }
                }
            }
            return instance;
        }
    }

    /**
     * Synchronized, so concurrent callers share one map without racing on the lookup and insert.
     */
    @Override
    public synchronized Dao getDao(Class clazz) {
        Dao dao = null;
        String className = clazz.getSimpleName();
        // The cache key is the class's simple name, so classes need distinct simple names to get
        // distinct DAOs.
        if (daos.containsKey(className)) {
            dao = daos.get(className);
        }
        // A failed lookup stores null, and a null entry is treated as missing, so the next call
        // tries super.getDao again.
        if (dao == null) {
            try {
                dao = super.getDao(clazz);
            } catch (Exception e) {
                e.printStackTrace();
            }
            daos.put(className, dao);
        }
        return dao;
    }

    @Override
    public void close() {
        // Closes the underlying helper; the DAOs stay in the map afterwards.
        super.close();
        for (String key : daos.keySet()) {
            Dao dao = daos.get(key);
        }
    }


}
