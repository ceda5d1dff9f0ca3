/*
 * Serializable product record described by its field comments; item and seller ids are longs,
 * volume, status and user_type are ints, and every price is kept as a String.
 */
package com.quavatra.anquanqi.model;

import java.io.Serializable;

public class TaobaoModel implements Serializable {

    public long num_iid;            //商品ID
    public String title;            //商品标题
    public String pict_url;         //商品主图
    public String zk_final_price;   //折扣价，单位为元，精确到分
    public String zk_final_price_wap;//折扣价（wap折扣价）
    public int volume;              //30天销量
    public String reserve_price;    //商品一口价格
    public long seller_id;          //卖家id
    public int status;              //商品状态，1：上架（默认），2：下架
    public int user_type;           //卖家类型，0表示集市，1表示商城
    public String coupon_click_url; //优惠券点击地址
    public String coupon_info; //优惠券满减信息，如："满30元减5元"
    public String tk_rate;

}
