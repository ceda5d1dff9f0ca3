/*
 * ORMLite row in the _history table describing one month, per the field comments; start date,
 * duration and cycle length are all stored as strings, so any arithmetic on them needs parsing
 * first. The upload flag starts false and f_objectId starts null.
 */
package com.quavatra.anquanqi.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

@DatabaseTable(tableName = "_history")
public class HistoryModel extends BaseOrmModel {

    /**
     * 月份， 按"201610"进行存储
     */
    @DatabaseField(columnName = "a_monthStr")
    public String a_monthStr;
    /**
     * 记录每月的经期开始时间，2016-10-04"
     */
    @DatabaseField(columnName = "b_rhythm_start")
    public String b_rhythm_start;
    /**
     * 记录每月的经期持续时间， 4"
     */
    @DatabaseField(columnName = "c_rhythm_days")
    public String c_rhythm_days;
    /**
     * 记录每月的经期周期，31"
     */
    @DatabaseField(columnName = "d_rhythm_cycle")
    public String d_rhythm_cycle;
    /**
     * 标识是否已经上传云了
     */
    @DatabaseField(columnName = "e_hasUpLoaded")
    public boolean e_hasUpLoaded = false;
    @DatabaseField(columnName = "f_objectId")
    public String f_objectId;

}
