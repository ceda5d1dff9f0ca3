/*
 * Serializable product record in which every field, prices and counts included, is a String with
 * no initial value, so unset fields stay null and numeric use needs parsing.
 */
package com.quavatra.anquanqi.model;

import java.io.Serializable;

public class TaobaoEntity implements Serializable {
    /**
     * A fixed serialVersionUID keeps stored instances readable across compatible class changes.
     */
    private static final long serialVersionUID = -6414464454090322565L;
    public String Jihua_shenhe;
    public String Que_siteid;
    public String Jihua_link;
    public String Quan_condition;
    public String GoodsID;
    public String Price;
    public String IsTmall;
    public String SellerID;
    public String Commission_queqiao;
    public String Quan_time;
    public String Quan_id;
    public String Cid;
    public String Org_Price;
    public String ID;
    public String D_title;
    public String Introduce;
    public String Dsr;
    public String Quan_surplus;
    public String Pic;
    public String Commission;
    public String Commission_jihua;
    public String Title;
    public String Sales_num;
    public String Quan_m_link;
    public String Quan_link;
    public String Quan_price;
    public String Quan_receive;
}
