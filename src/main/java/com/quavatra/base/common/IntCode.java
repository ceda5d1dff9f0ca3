package com.quavatra.base.common;

/**
 * 关于startActivityForResult的请求码
 */
public class IntCode
{
	/**
	 * 1开头的是心情详情页面请求码<br>
	 */
	public static final int REQUST_CODE_DIARY_VIEW = 10002;

}
