package com.quavatra.forum.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

/**
 * 已读的帖子，uuid 为帖子 objectId
 */
@DatabaseTable(tableName = "ReadRecord")
public class ReadRecord extends BaseOrmModel {

    @DatabaseField(columnName = "uuid")
    public String uuid;

}
