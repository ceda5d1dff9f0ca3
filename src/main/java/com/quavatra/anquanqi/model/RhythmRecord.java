/*
 * ORMLite row in the RhythmRecord table holding one record_time long, plus a hasUpLoaded flag
 * starting false and an objectId string, as OrderRecord also has.
 */
package com.quavatra.anquanqi.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

@DatabaseTable(tableName = "RhythmRecord")
public class RhythmRecord extends BaseOrmModel {

    @DatabaseField(columnName = "record_time")
    public long record_time;
    @DatabaseField(columnName = "hasUpLoaded")
    public boolean hasUpLoaded = false;
    @DatabaseField(columnName = "objectId")
    public String objectId;
}
