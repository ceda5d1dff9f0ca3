package com.quavatra.base.listener;

/**
 * 主要是用户的手机信息以及 判断用户是不是登陆上了。并且要保证登陆的失败还能获取用户信息。 这个接口有接入者实现
 */
public interface ILoginListener {

	/**
	 * @param shecl
	 *            当前需要 手机的信息,当为空的时候，由接口接入者自己实现去获取信息
	 * @param userId
	 *            当前手机的是否登陆，或者登陆过
	 * @param exData
	 */
	public void onLogin(final String shecl, final int userId, final int exData);
}
