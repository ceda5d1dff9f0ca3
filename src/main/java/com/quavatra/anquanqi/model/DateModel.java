/*
 * Row of the ORMLite _date table holding string values for the a_dateStr date, starting with
 * rhythm start and end markers. f_enjoy, g_ills and h_amount start empty while the other strings
 * start null; i_hasUpLoaded starts false beside the j_objectId string.
 */
package com.quavatra.anquanqi.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

@DatabaseTable(tableName = "_date")
public class DateModel extends BaseOrmModel {

    @DatabaseField(columnName = "a_dateStr")
    public String a_dateStr;
    @DatabaseField(columnName = "b_rhythm_start")
    public String b_rhythm_start;
    @DatabaseField(columnName = "c_rhythm_end")
    public String c_rhythm_end;
    @DatabaseField(columnName = "d_love")
    public String d_love;
    @DatabaseField(columnName = "e_dictionary")
    public String e_dictionary;
    @DatabaseField(columnName = "f_enjoy")
    public String f_enjoy = "";
    @DatabaseField(columnName = "g_ills")
    public String g_ills = "";
    @DatabaseField(columnName = "h_amount")
    public String h_amount = "";
    @DatabaseField(columnName = "i_hasUpLoaded")
    public boolean i_hasUpLoaded = false;
    @DatabaseField(columnName = "j_objectId")
    public String j_objectId;
}
