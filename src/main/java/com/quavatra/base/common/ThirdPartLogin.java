/*
 * Starts a QQ or WeChat login through the Tencent SDKs and stores the QQ results through
 * RhythmUtil under the key constants below, which UserCenter later reads. In the QQ path,
 * loginAsQQ logs in, and its onComplete stores the token, expiry and openid. It then calls
 * getQQUserInfo, which fetches the profile, saves its JSON and reports (0, json) to the listener.
 * The WeChat path only sends the authorization request and keeps the listener in the static
 * wxListener. mTencent and the listeners are static, so every login shares one SDK instance.
 */
package com.quavatra.base.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ToastTool;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方登录（QQ、微信）
 */
public class ThirdPartLogin
{
	// 第三方登录方式qq或微信
	public static final String LOGIN_THIRD_PART = "login_third_part";

	// qq登录名
	public final static String QQ = "qq";
	// qq的openId，可以用来获取qq用户的头像及昵称
	public final static String QQ_OPENID = "qq_openid";
	/**
	 * Keys for values stored after a QQ login; QQ_JSON_RESULT holds the profile JSON that
	 * UserCenter uploads and parses for nickname and icon.
	 */
	public final static String QQ_TOKEN = "qq_token";
	public final static String QQ_EXPIRES = "qq_expires";
	public final static String QQ_JSON_RESULT = "qq_json_result";

	// 微信登录名
	public final static String WEIXIN = "weixin";

	// 本项目人肉登录微信用的state
	public static String WX_LOGIN_STATE = "quavatra_wechat_login";

	// WEIXIN
	public final static String WEIXIN_OPENID = "wexin_openid";
	/**
	 * Keys read by UserCenter for WeChat values; no code here writes them.
	 */
	public final static String WEIXIN_TOKEN = "wexin_token";
	public final static String WEIXIN_EXPIRES = "wexin_expires";
	public final static String WEIXIN_JSON_RESULT = "weixin_json_result";

	/**
	 * Kept static so a WeChat response that arrives outside this call can reach the caller; it is
	 * set even when the app is missing and no request is sent.
	 */
	public static WxEventListener wxListener;
	private static WxEventListener mListener;

	/**
	 * Created lazily by the first loginAsQQ and reused by getQQUserInfo, so getQQUserInfo must not
	 * run before loginAsQQ has created it.
	 */
	private static Tencent mTencent;

	/**
	 * Builds a SendAuth request with the user-info scope and the fixed state string, which a
	 * response handler can compare to match the reply; without the WeChat app it shows a toast and
	 * returns before sending.
	 */
	public static void loginAsWechat(WxEventListener listener)
	{
		wxListener = listener;
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = WX_LOGIN_STATE;
		if (!BaseApplication.weixinApi.isWXAppInstalled())
		{
			ToastTool.showToast("请先安装微信！", Toast.LENGTH_SHORT);
			return;
		}
		BaseApplication.weixinApi.sendReq(req);

	}

	private static Activity mActivity;

	public static void loginAsQQ(final WxEventListener listener, final Activity activity)
	{
		mActivity = activity;
		mListener = listener;
		if (mTencent == null)
			mTencent = Tencent.createInstance(BaseApplication.applicationContext.getQQId(), BaseApplication.applicationContext);
		// Logging out a still-valid session first makes each call run a fresh authorization.
		if (mTencent.isSessionValid())
			mTencent.logout(activity);
		mTencent.login(activity, "all", new IUiListener()
		{
			@Override
			public void onError(UiError uiError)
			{

			}

			@Override
			public void onComplete(Object response)
			{
				try
				{
					JSONObject jObject = (JSONObject) response;
					String access_token = jObject.getString("access_token");
					String expires_in = jObject.getString("expires_in");
					String openid = jObject.getString("openid");
					RhythmUtil.saveValue(ThirdPartLogin.QQ_TOKEN, access_token);
					RhythmUtil.saveValue(ThirdPartLogin.QQ_EXPIRES, expires_in);
					RhythmUtil.saveValue(ThirdPartLogin.QQ_OPENID, openid);

					// The values are stored even when empty, but the SDK instance gets them only
					// when all three are non-empty; a missing key throws, which skips both steps.
					if (!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(expires_in) && !TextUtils.isEmpty(openid))
					{
						mTencent.setAccessToken(access_token, expires_in);
						mTencent.setOpenId(openid);
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				// Runs even after a JSONException, with reAuth true so one re-authorization is
				// allowed.
				getQQUserInfo(activity, true, listener);
			}

			@Override
			public void onCancel()
			{

			}
		});
	}

	/**
	 * Fetches the QQ profile with the current token. A ret of 100030 triggers one reAuth on the UI
	 * thread, followed by a retry with reAuth false, so a second 100030 reports the failure
	 * message instead of looping. Any other ret saves the JSON under QQ_JSON_RESULT and reports it
	 * as (0, json).
	 */
	public static void getQQUserInfo(final Activity activity, final boolean reAuth, final WxEventListener listener)
	{
		QQToken qqToken = mTencent.getQQToken();
		UserInfo info = new UserInfo(BaseApplication.applicationContext, qqToken);
		info.getUserInfo(new IUiListener()
		{

			@Override
			public void onError(UiError uiError)
			{
				if (listener != null)
					listener.loginResponse(uiError.errorCode, uiError.errorMessage);
			}

			@Override
			public void onComplete(Object response)
			{
				JSONObject json = (JSONObject) response;
				try
				{
					if (json.getInt("ret") == 100030)
					{
						if (reAuth)
						{
							// The re-authorization screen is posted to the UI thread rather than
							// started from this callback directly.
							BaseApplication.runOnUiThread(new Runnable()
							{

								@Override
								public void run()
								{
									mTencent.reAuth(activity, "all", new IUiListener()
									{

										@Override
										public void onError(UiError uiError)
										{

										}

										@Override
										public void onComplete(Object response)
										{

											getQQUserInfo(activity, false, listener);
										}

										@Override
										public void onCancel()
										{

										}
									});
								}

							});
						}
						else
							listener.loginResponse(100030, "授权失败,请尝试重新登录");
					}
					else
					{

						// With a null listener the profile is neither saved nor reported.
						if (listener != null)
						{
							RhythmUtil.saveValue(QQ_JSON_RESULT, json.toString());
							listener.loginResponse(0, json.toString());
						}

					}

				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onCancel()
			{

			}
		});
	}

	/**
	 * 判断某个应用是否安装
	 * 
	 * @param context
	 * @param appPackageName
	 * @return
	 */
	public final static boolean isApkInstalled(Context context, String appPackageName)
	{
		// getApplicationInfo throws NameNotFoundException for an unknown package, which is the
		// only path that returns false.
		try
		{
			context.getPackageManager().getApplicationInfo(appPackageName, PackageManager.GET_UNINSTALLED_PACKAGES);

		} catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Hands the Activity result to the Tencent SDK without passing any extra listener.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Tencent.onActivityResultData(requestCode, resultCode, data, null);
	}

}
