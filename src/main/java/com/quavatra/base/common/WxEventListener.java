/*
 * Callback that receives the outcome of a third-party login authorization as a result code plus a
 * text payload.
 */
package com.quavatra.base.common;

/**
 * 第三方登录（QQ、微信）授权结果的回调。result 为 0 表示授权成功，此时 info 为用户信息的 JSON；
 * 其他值为错误码，info 为错误信息。
 */
public interface WxEventListener
{
    public void loginResponse(int result, String info);
}
