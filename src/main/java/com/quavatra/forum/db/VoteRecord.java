package com.quavatra.forum.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

/**
 * 本机已投票的帖子，uuid 为帖子 objectId，index 为所选选项
 */
@DatabaseTable(tableName = "VoteRecord")
public class VoteRecord extends BaseOrmModel {

    @DatabaseField(columnName = "uuid")
    public String uuid;

    @DatabaseField(columnName = "vote_index")
    public int index;

}
