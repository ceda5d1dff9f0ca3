/*
 * Static helpers that read and write ORMLite tables through DAOs taken from DatabaseHelper with
 * the application context, each chosen by a model's runtime class. Keyed saves run
 * createOrUpdateAll inside the DAO's batch mode. It builds per-model keys from the column names in
 * the given map and calls createOrUpdateByKeys, which updates the first matching row or inserts a
 * new one. Other methods insert, query, count or delete directly. Most of them catch exceptions
 * and only print them, returning 0, null or nothing instead of throwing.
 */
package com.quavatra.base.db;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.quavatra.base.BaseApplication;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class CommDao {
	public static final String TAG = "ylzhang";

	/**
	 * Finds rows whose columns equal every entry in map. If any exist, the model takes the first
	 * row's _id so update overwrites that row; otherwise create inserts it. Returns ORMLite's
	 * changed-row count, or 0 after an SQLException. Being synchronized on the class keeps a
	 * lookup and its write from interleaving with another caller's.
	 */
	public static synchronized int createOrUpdateByKeys(final BaseOrmModel model, final Map<String, Object> map) {
		int result = 0;
		try {
			Dao<BaseOrmModel, Integer> dao = createDao(model);
			List<BaseOrmModel> rows = dao.queryForFieldValues(map);
			if (rows != null && rows.size() > 0) {
				model._id = rows.get(0)._id;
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
	 * <br>
	 * 功能简述:保存所有record<br>
	 * 功能详细描述:<br>
	 * 注意:<br>
	 * 
	 * @param modelList
	 * @param map
	 */
	public static void createOrUpdateAll(final List<BaseOrmModel> modelList, final Map<String, Object> map) {
		// A null or empty list returns at once, since the DAO is taken from the first element.
		if (modelList == null || modelList.size() == 0) {
			return;
		}
		Dao<BaseOrmModel, Integer> dao = createDao(modelList.get(0));
		try {
			dao.callBatchTasks(new Callable<List<BaseOrmModel>>() {
				public List<BaseOrmModel> call() throws Exception {
					int size = modelList.size();
					for (int i = 0; i < size; i++) {
						// Each model is matched on its own values of the map's columns.
						Map<String, Object> keys = new HashMap<>();
						BaseDaoImpl<BaseOrmModel, Integer> modelDao = (BaseDaoImpl<BaseOrmModel, Integer>) createDao(modelList.get(i));
						// Only the map's keys are used: for a WeightModel whose a_dateStr is "x",
						// the map {a_dateStr: 1} gives keys {a_dateStr: "x"}. Any exception here
						// ends the loop for all later models and is only printed by the outer
						// catch.
						for (String column : map.keySet()) {
							keys.put(column, modelDao.getTableInfo().getFieldTypeByColumnName(column).extractJavaFieldValue(modelList.get(i)));
						}
						createOrUpdateByKeys(modelList.get(i), keys);
					}
					return modelList;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <br>
	 * 功能简述:保存model<br>
	 */
	public static void createOrUpdateModel(final BaseOrmModel model) {
		try {
			Dao<BaseOrmModel, Integer> dao = createDao(model);
			dao.create(model);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <br>
	 * 功能简述:保存单个model<br>
	 * 功能详细描述:<br>
	 * 注意:<br>
	 * 
	 * @param model
	 * @param map
	 */
	public static void createOrUpdateModel(final BaseOrmModel model, final Map<String, Object> map) {
		List<BaseOrmModel> modelList = new ArrayList<>();
		modelList.add(model);
		createOrUpdateAll(modelList, map);
	}

	/**
	 * <br>
	 * 功能简述:根据某几条件查找<br>
	 * 功能详细描述:<br>
	 * 注意:<br>
	 * 
	 * @param whereMap
	 * @return
	 */
	public static <T> List<T> query(Map<String, Object> whereMap, Class<T> cls) {
		Dao<T, Integer> dao = DatabaseHelper.getHelper(BaseApplication.applicationContext).getDao(cls);
		try {
			return dao.queryForFieldValues(whereMap);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return null;
	}

	
	/**
	 * <br>
	 * 功能简述:查询全部model<br>
	 * 功能详细描述:<br>
	 * 注意:<br>
	 * 
	 * @param cls
	 * @return
	 */
	public static <T> List<T> queryAll(Class<T> cls) {
		List<T> modelList = null;
		Dao<T, Integer> dao = DatabaseHelper.getHelper(BaseApplication.applicationContext).getDao(cls);
		try {
			modelList = dao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return modelList;
	}
	/**
	 * <br>
	 * 功能简述:查询global table some item count<br>
	 * 功能详细描述:<br>
	 * 注意:<br>
	 * 
	 * @param cls
	 * @return
	 */
	public static long queryCount(Class cls) {
		long count = 0;
		Dao dao = DatabaseHelper.getHelper(BaseApplication.applicationContext).getDao(cls);
		try {
			count = dao.countOf();
		} catch (Exception e) {
		}
		return count;
	}
	
	/**
	 * Exceptions propagate here; the caller adds conditions and runs the builder.
	 */
	public static <T> QueryBuilder queryWhere(Class<T> cls) {
		Dao<T, Integer> dao = DatabaseHelper.getHelper(BaseApplication.applicationContext).getDao(cls);
		return dao.queryBuilder();
	}

	public static void deleteModel(BaseOrmModel entity){
		Dao dao = DatabaseHelper.getHelper(BaseApplication.applicationContext).getDao(entity.getClass());
		try {
			dao.delete(entity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads every row into memory, then deletes them as one collection.
	 */
	public static void deleteClass(Class cls) {
		Dao<BaseOrmModel, Integer> dao = DatabaseHelper.getHelper(BaseApplication.applicationContext).getDao(cls);
		try {
			dao.delete(dao.queryForAll());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static DeleteBuilder<BaseOrmModel, Integer> deleteBuilder(Class cls) {
		Dao<BaseOrmModel, Integer> dao = DatabaseHelper.getHelper(BaseApplication.applicationContext).getDao(cls);
		try {
			return dao.deleteBuilder();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	


	/**
	 * <br>
	 * 功能简述:创建model的dao<br>
	 * 功能详细描述:<br>
	 * 注意:<br>
	 * 
	 * @param orm
	 * @return
	 */
	private static<T> Dao<BaseOrmModel, Integer> createDao(BaseOrmModel orm) {
		DatabaseHelper helper = DatabaseHelper.getHelper(BaseApplication.applicationContext);
		return helper.getDao(orm.getClass());
	}

	public static void createModel(BaseOrmModel orm) {
		try {
			Dao<BaseOrmModel, Integer> dao = createDao(orm);
			dao.create(orm);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
