/*
 * Row of the "_weight" table: a date string, a text weight defaulting to empty, an uploaded flag
 * starting false, and an object id.
 */
package com.quavatra.base.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "_weight")
public class WeightModel extends BaseOrmModel {
    @DatabaseField(columnName = "a_dateStr")
    public String a_dateStr;
    @DatabaseField(columnName = "b_weight")
    public String b_weight = "";
    @DatabaseField(columnName = "c_hasUpLoaded")
    public boolean c_hasUpLoaded = false;
    @DatabaseField(columnName = "d_objectId")
    public String d_objectId;
}
