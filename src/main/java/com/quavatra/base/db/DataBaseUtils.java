package com.quavatra.base.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 数据库升级工具：把实体类里有、表里还没有的列补到表上，已有数据保留。
 */
public class DataBaseUtils {

    public static final String TAG = "DataBaseUtils";

    /**
     * ADD is the only mode, so upgradeTable never drops or changes an existing column.
     */
    public enum OPERATION_TYPE {
        /**
         * 只增加缺少的列
         */
        ADD
    }

    public static <T> void upgradeTable(SQLiteDatabase db, ConnectionSource connectionSource, Class<T> clazz, OPERATION_TYPE type) {
        try {
            String tableName = DatabaseTableConfig.extractTableName(clazz);
            Set<String> oldColumns = getColumnNames(db, tableName);
            if (oldColumns.isEmpty()) {
                // 表不存在时直接按实体类建表
                TableUtils.createTableIfNotExists(connectionSource, clazz);
                return;
            }
            if (type == OPERATION_TYPE.ADD) {
                for (String definition : getColumnDefinitions(connectionSource, clazz)) {
                    String column = columnName(definition);
                    // Names are compared in lower case because SQLite column names are
                    // case-insensitive, so "Name" in the entity matches "name" in the table.
                    if (column == null || oldColumns.contains(column.toLowerCase(Locale.US))) {
                        continue;
                    }
                    // Each missing column gets its own statement. If one fails, the catch below
                    // ends the loop, and the columns added before it stay in the table.
                    db.execSQL("ALTER TABLE `" + tableName + "` ADD COLUMN " + stripConstraints(definition));
                }
            }
        } catch (Exception e) {
            // Failures are only logged and never rethrown, so a caller cannot tell whether the
            // upgrade completed.
            Log.e(TAG, "upgradeTable " + clazz.getSimpleName() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 表里现有的列名（小写），表不存在时为空
     */
    private static Set<String> getColumnNames(SQLiteDatabase db, String tableName) {
        Set<String> columns = new HashSet<>();
        Cursor cursor = null;
        try {
            // The table name is wrapped in backticks so that names clashing with SQL keywords
            // still parse.
            cursor = db.rawQuery("PRAGMA table_info(`" + tableName + "`)", null);
            int index = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                // Names are lower-cased here to match the lower-cased lookup in upgradeTable.
                columns.add(cursor.getString(index).toLowerCase(Locale.US));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return columns;
    }

    /**
     * 从 ORMLite 生成的建表语句里取出每一列的定义
     */
    private static <T> List<String> getColumnDefinitions(ConnectionSource connectionSource, Class<T> clazz) throws Exception {
        List<String> definitions = new ArrayList<>();
        for (String statement : TableUtils.getCreateTableStatements(connectionSource, clazz)) {
            // Other generated statements, such as CREATE INDEX, are ignored because they carry no
            // column definitions.
            if (!statement.toUpperCase(Locale.US).startsWith("CREATE TABLE")) {
                continue;
            }
            int start = statement.indexOf('(');
            // lastIndexOf is used so that parentheses nested inside the body, for example in a
            // UNIQUE (...) clause, stay inside the extracted body.
            int end = statement.lastIndexOf(')');
            if (start < 0 || end <= start) {
                continue;
            }
            String body = statement.substring(start + 1, end);
            int depth = 0;
            int from = 0;
            // The body is split only on commas at parenthesis depth 0. For example, "`id` INTEGER
            // PRIMARY KEY, `name` VARCHAR, UNIQUE (`a`,`b`)" yields three entries, and the comma
            // inside UNIQUE (...) does not split it.
            for (int i = 0; i < body.length(); i++) {
                char c = body.charAt(i);
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                } else if (c == ',' && depth == 0) {
                    definitions.add(body.substring(from, i).trim());
                    from = i + 1;
                }
            }
            // The text after the last top-level comma is the final definition and has no trailing
            // comma, so it is added separately.
            definitions.add(body.substring(from).trim());
        }
        return definitions;
    }

    /**
     * 列定义以带引号的列名开头；表级约束（UNIQUE (...) 等）返回 null
     */
    private static String columnName(String definition) {
        if (definition.startsWith("`") || definition.startsWith("\"")) {
            char quote = definition.charAt(0);
            int end = definition.indexOf(quote, 1);
            // Requiring end > 1 rejects an empty quoted name such as "``", which is returned as
            // null like a constraint.
            if (end > 1) {
                return definition.substring(1, end);
            }
        }
        return null;
    }

    /**
     * ALTER TABLE ADD COLUMN 不能带主键、自增和唯一约束
     */
    private static String stripConstraints(String definition) {
        // Each pattern requires whitespace before the keyword and ignores case. For example, "`id`
        // INTEGER PRIMARY KEY AUTOINCREMENT" becomes "`id` INTEGER".
        return definition.replaceAll("(?i)\\s+PRIMARY\\s+KEY", "")
                .replaceAll("(?i)\\s+AUTOINCREMENT", "")
                .replaceAll("(?i)\\s+UNIQUE", "");
    }
}
