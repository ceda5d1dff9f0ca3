/*
 * Static helpers for creating, updating, querying and deleting rows through ORMLite DAOs that come
 * from the shared DatabaseHelper, picked by each model's runtime class. createOrUpdateByKeys
 * performs an upsert: it looks for rows that match the given column values, then either overwrites
 * the first match by reusing its _id or inserts a new row. createOrUpdateAll runs that upsert for
 * each model inside one callBatchTasks call, building each model's match values from the key
 * column names. Most methods catch and print exceptions and then return 0, null or nothing instead
 * of throwing.
 */
package com.quavatra.anquanqi.db;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.quavatra.anquanqi.RhythmApp;
import com.quavatra.base.db.BaseOrmModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 公共的数据库dao类
 */
public class CommDao {

    public static final String TAG = "ylzhang";


    /**
     * The method is synchronized on the class, so two callers of this method cannot both find no
     * match and both insert. It returns the row count reported by update or create, or 0 after a
     * SQLException.
     */
    public static synchronized int createOrUpdateByKeys(BaseOrmModel model, Map<String, Object> keys) {

        int result = 0;
        try {
            Dao<BaseOrmModel, Integer> dao = createDao(model);
            List<BaseOrmModel> searchResult = dao.queryForFieldValues(keys);
            if (searchResult != null && searchResult.size() > 0) {
                // Copying the found row's _id makes update overwrite that row. When several rows
                // share the key values, only the first one returned is touched.
                model._id = searchResult.get(0)._id;
                result = dao.update(model);
            } else {
                result = dao.create(model);
            }
        } catch (SQLException e) {
            Log.e(TAG, "createOrUpdate:" + (e == null ? "fail" : e.getMessage()));
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 封装批量操作.
     */
    public static void createOrUpdateAll(final List<BaseOrmModel> datas, final HashMap<String, Object> keys) {
        // Null or empty input returns at once. The first element only chooses the DAO that wraps
        // the batch; each model still gets its own DAO inside the loop.
        if (datas == null || datas.size() == 0) {
            return;
        }
        BaseOrmModel baseOrmModel = datas.get(0);
        Dao<BaseOrmModel, Integer> dao = createDao(baseOrmModel);
        try {
            // All upserts run inside this single batch call. An exception that escapes the loop
            // skips the remaining models and is printed below.
            dao.callBatchTasks(new Callable<List<BaseOrmModel>>() {
                public List<BaseOrmModel> call() throws Exception {
                    int size = datas.size();
                    for (int i = 0; i < size; i++) {
                        BaseOrmModel data = datas.get(i);
                        // Each model is matched on its own values of the keys' columns.
                        HashMap<String, Object> dataKeys = new HashMap<>();
                        // The cast to BaseDaoImpl is needed for getTableInfo, which is not part of
                        // the Dao interface.
                        BaseDaoImpl<BaseOrmModel, Integer> dataDao = (BaseDaoImpl<BaseOrmModel, Integer>) createDao(data);
                        // Only the key names in keys are used. Their values are ignored, and each
                        // one is replaced by this model's own field value for that column.
                        for (String column : keys.keySet()) {
                            dataKeys.put(column, dataDao.getTableInfo().getFieldTypeByColumnName(column).extractJavaFieldValue(data));
                        }
                        createOrUpdateByKeys(data, dataKeys);
                    }
                    return datas;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method only inserts with create and never looks for an existing row, so calling it
     * again with the same data adds another row unless a table constraint rejects it.
     */
    public static void createOrUpdateModel(BaseOrmModel model) {

        try {
            Dao<BaseOrmModel, Integer> dao = createDao(model);
            dao.create(model);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Wraps the single model in a list so it goes through the keyed, batched upsert of
     * createOrUpdateAll.
     */
    public static void createOrUpdateModel(BaseOrmModel model, HashMap<String, Object> keys) {
        List<BaseOrmModel> modelList = new ArrayList<>();
        modelList.add(model);
        createOrUpdateAll(modelList, keys);
    }


    /**
     * Returns the rows whose columns equal all the given values. It returns null if the query
     * throws SQLException or NullPointerException, so callers must handle null.
     */
    public static <T> List<T> query(Map<String, Object> fieldValues, Class<T> objClass) {
        Dao<T, Integer> dao = DatabaseHelper.getHelper(RhythmApp.applicationContext).getDao(objClass);
        List<T> list = null;
        try {
            list = dao.queryForFieldValues(fieldValues);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns every row of the class's table, or null after a SQLException.
     */
    public static <T> List<T> queryAll(Class<T> objClass) {
        Dao<T, Integer> dao = DatabaseHelper.getHelper(RhythmApp.applicationContext).getDao(objClass);
        List<T> list = null;
        try {
            list = dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Any exception leaves count at 0, so a result of 0 can mean either an empty table or a failed
     * count.
     */
    public static long queryCount(Class objClass) {
        Dao dao = DatabaseHelper.getHelper(RhythmApp.applicationContext).getDao(objClass);
        long count = 0;
        try {
            count = dao.countOf();
        } catch (Exception e) {

        }

        return count;
    }

    /**
     * 用来封装 条件查询
     *
     * @param objClass
     * @param <T>
     * @return
     */
    public static <T> QueryBuilder queryWhere(Class<T> objClass) {
        // Returns a new QueryBuilder that the caller completes with where clauses and then runs.
        // Unlike the other helpers, this method catches nothing.
        return DatabaseHelper.getHelper(RhythmApp.applicationContext).getDao(objClass).queryBuilder();
    }


    /**
     * The DAO is chosen by the model's runtime class, and the row to remove is identified by the
     * model itself.
     */
    public static void deleteModel(BaseOrmModel model) {
        Dao dao = DatabaseHelper.getHelper(RhythmApp.applicationContext).getDao(model.getClass());
        try {
            dao.delete(model);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void deleteClass(Class cl) {
        Dao dao = DatabaseHelper.getHelper(RhythmApp.applicationContext).getDao(cl);
        try {
            // Every row is loaded into memory first and then deleted as one collection.
            dao.delete(dao.queryForAll());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null when no builder can be made, so callers must check the result before using it.
     */
    public static DeleteBuilder<BaseOrmModel, Integer> deleteBuilder(Class cl) {
        Dao dao = DatabaseHelper.getHelper(RhythmApp.applicationContext).getDao(cl);
        try {
            return dao.deleteBuilder();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the runtime class rather than the declared type, so a subclass gets its own table's DAO
     * from the helper's cache.
     */
    private static <T> Dao<BaseOrmModel, Integer> createDao(BaseOrmModel model) {
        return DatabaseHelper.getHelper(RhythmApp.applicationContext).getDao(model.getClass());
    }
}
