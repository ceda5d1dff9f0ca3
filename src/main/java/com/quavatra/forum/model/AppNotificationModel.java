package com.quavatra.forum.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

/**
 * 本地缓存的应用通知：objectStr 为 AVObject.toString() 的结果
 */
@DatabaseTable(tableName = "app_notification")
public class AppNotificationModel extends BaseOrmModel {
    @DatabaseField(columnName = "objectId")
    public String objectId;

    @DatabaseField(columnName = "objectStr")
    public String objectStr;
}
