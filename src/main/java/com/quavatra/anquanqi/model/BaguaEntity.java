/*
 * Serializable article entry, the element type of the list WeixinServer.requestWeixin supplies;
 * every field is a String starting empty, so unset fields are empty rather than null.
 */
package com.quavatra.anquanqi.model;

import java.io.Serializable;

public class BaguaEntity implements Serializable{
	public String date = "";
	public String weixinNum = "";
	public String url = "";
	public String ct = "";
	public String id = "";
	public String typeName = "";
	public String title = "";
	public String contentImg = "";
	public String _id = "";
	public String userLogo = "";
	public String userName = "";
	public String typeId = "";
	public String userLogo_code = "";
}
