package com.quavatra.base.listener;

/**
 * 主要是用户的手机信息以及 判断用户是不是登陆上了。并且要保证登陆的失败还能获取用户信息。 这个接口有接入者实现
 */
public interface ILoginListener {

	/**
	 * @param loginType
	 *            登录方式：qq 或 weixin
	 * @param result
	 *            0 为登录成功，-1 为失败
	 * @param exData
	 */
	public void onLogin(final String loginType, final int result, final int exData);
}
