/*
 * ORMLite row in the OrderRecord table for one order: trade number, record time, description, fee,
 * type and source are all strings, so orderFee must be parsed before any arithmetic. hasUpLoaded
 * starts false and objectId starts null.
 */
package com.quavatra.anquanqi.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.base.db.BaseOrmModel;

@DatabaseTable(tableName = "OrderRecord")
public class OrderRecord extends BaseOrmModel {

    @DatabaseField(columnName = "outTradeNo")
    public String outTradeNo;
    @DatabaseField(columnName = "recordTime")
    public String recordTime;
    @DatabaseField(columnName = "orderInfo")
    public String orderInfo;
    @DatabaseField(columnName = "orderFee")
    public String orderFee;
    @DatabaseField(columnName = "orderType")
    public String orderType;
    @DatabaseField(columnName = "orderFrom")
    public String orderFrom;
    @DatabaseField(columnName = "hasUpLoaded")
    public boolean hasUpLoaded = false;
    @DatabaseField(columnName = "objectId")
    public String objectId;



}
