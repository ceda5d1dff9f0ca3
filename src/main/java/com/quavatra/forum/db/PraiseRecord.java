package com.quavatra.forum.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

/**
 * 本机已点赞的帖子，uuid 为帖子 objectId
 */
@DatabaseTable(tableName = "PraiseRecord")
public class PraiseRecord extends BaseOrmModel {

    @DatabaseField(columnName = "uuid")
    public String uuid;

}
