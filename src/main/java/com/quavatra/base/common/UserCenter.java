/*
 * Keeps the login state as a stored type string under LOGIN_STATUS and derives the user id from
 * the openid saved by ThirdPartLogin for that type. Subclasses supply the login and logout hooks,
 * the data sync and the default icon. The display helpers read fields of an AVUser first, then
 * fall back to the third-party profile JSON held in its userInfo field. The upload methods copy
 * that locally saved JSON and a prefixed login type onto the current AVUser and save it in the
 * background.
 */
package com.quavatra.base.common;

import android.text.TextUtils;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UserCenter
{
	/**
	 * Flag key: once it holds any non-empty value, the one-argument upLoadUserinfo does nothing.
	 */
	private final static String updateUserInfoVersion = "updateUserInfoVersion";

	/**
	 * Holds the login type, such as "qq", "weixin" or a string containing one of them; an empty
	 * value means logged out.
	 */
	public static final String LOGIN_STATUS = "LOGIN_STATUS";

	public abstract void doLoginSucess();

	public abstract void doLogout();

	public abstract void uploadUserData();

	public abstract void downloadUserData(ILeanCloudAsynListener lisener);

	/**
	 * The type is stored before the subclass hook runs, so doLoginSucess already sees isLogin true
	 * and the matching getUserId.
	 */
	public void setLoginSucess(String loginType)
	{
		RhythmUtil.saveValue(LOGIN_STATUS, loginType);
		doLoginSucess();
	}

	public void logout()
	{
		// An empty string is enough because isLogin and getUserId both treat empty as logged out.
		RhythmUtil.saveValue(LOGIN_STATUS, "");
		doLogout();
	}

	/**
	 * 判断是否登录
	 * 
	 * @return
	 */
	public boolean isLogin()
	{

		String loginStatus = RhythmUtil.getValue(LOGIN_STATUS);
		if (TextUtils.isEmpty(loginStatus))
			return false;
		else
			return true;

	}

	/**
	 * 获取UserId
	 * 
	 * @return
	 */
	public String getUserId()
	{
		// Matching uses contains, so any type containing "qq" reads the QQ openid, and QQ is
		// tested first, so a type containing both picks QQ. Example: "weixin" fails the QQ test
		// and returns the stored WeChat openid.
		String loginType = RhythmUtil.getValue(UserCenter.LOGIN_STATUS);
		if (TextUtils.isEmpty(loginType))
		{
			return null;
		}
		else if (loginType.equals(ThirdPartLogin.QQ) || loginType.contains(ThirdPartLogin.QQ))
		{
			return RhythmUtil.getValue(ThirdPartLogin.QQ_OPENID);
		}
		else if (loginType.equals(ThirdPartLogin.WEIXIN) || loginType.contains(ThirdPartLogin.WEIXIN))
		{
			return RhythmUtil.getValue(ThirdPartLogin.WEIXIN_OPENID);
		}
		else
		{
			return null;
		}
	}

	public String getUserIconUrl(AVUser user, int resId)
	{
		if (user == null)
		{
			return "drawable://" + resId;
		}
		String uri = user.getString("photo");
		if (!TextUtils.isEmpty(uri))
			return uri;

		String loginType = user.getString("loginType");
		if (!TextUtils.isEmpty(loginType))
		{
			String userInfo = user.getString("userInfo");
			try
			{
				return getUserIconUrl(loginType, userInfo);
			} catch (Exception e)
			{
				e.printStackTrace();
				return "drawable://" + resId;
			}
		}
		else
		{
			return "drawable://" + resId;
		}

	}

	/**
	 * Same order as the overload above, with getDefaultIcon supplying the fallback resource id.
	 */
	public String getUserIconUrl(AVUser user)
	{
		if (user == null)
		{
			return "drawable://" + getDefaultIcon();
		}
		String uri = user.getString("photo");
		if (!TextUtils.isEmpty(uri))
			return uri;

		String loginType = user.getString("loginType");
		if (!TextUtils.isEmpty(loginType))
		{
			String userInfo = user.getString("userInfo");
			try
			{
				return getUserIconUrl(loginType, userInfo);
			} catch (Exception e)
			{
				e.printStackTrace();
				return "drawable://" + getDefaultIcon();
			}
		}
		else
		{
			return "drawable://" + getDefaultIcon();
		}

	}

	public abstract int getDefaultIcon();

	/**
	 * For QQ, figureurl_qq_2 is used when present, else figureurl_qq_1; WeChat uses headimgurl. It
	 * returns null for an empty or unmatched type or for JSON that fails to parse.
	 */
	private static String getUserIconUrl(String loginType, String userInfo)
	{

		if (TextUtils.isEmpty(loginType))
		{
			return null;
		}
		else if (loginType.equals(ThirdPartLogin.QQ) || loginType.contains(ThirdPartLogin.QQ))
		{
			String iconUri = null;
			try
			{
				JSONObject jsonObject = new JSONObject(userInfo);
				if (jsonObject.has("figureurl_qq_2"))
				{
					iconUri = jsonObject.getString("figureurl_qq_2");
				}
				else
				{
					iconUri = jsonObject.getString("figureurl_qq_1");
				}
			} catch (JSONException e)
			{
				e.getMessage();
				return null;
			}
			return iconUri;
		}
		else if (loginType.equals(ThirdPartLogin.WEIXIN) || loginType.contains(ThirdPartLogin.WEIXIN))
		{

			try
			{
				return new JSONObject(userInfo).getString("headimgurl");
			} catch (JSONException e)
			{
				e.printStackTrace();
				return null;
			}

		}
		else
		{
			return null;
		}
	}

	/**
	 * Falls back in order: the nickname field, then the nickname inside userInfo, else def + "用户".
	 * An empty loginType returns "匿名" instead of using def.
	 */
	public String getUserNickName(AVUser user, String def)
	{
		if (user == null)
		{
			return def + "用户";
		}
		String nickname = user.getString("nickname");
		if (!TextUtils.isEmpty(nickname))
			return nickname;
		String loginType = user.getString("loginType");
		String userInfo = user.getString("userInfo");
		if (TextUtils.isEmpty(loginType))
		{
			return "匿名";
		}
		else if (loginType.equals(ThirdPartLogin.QQ) || loginType.contains(ThirdPartLogin.QQ))
		{
			try
			{
				return new JSONObject(userInfo).getString("nickname");
			} catch (JSONException e)
			{
				e.getMessage();
				return def + "用户";
			}
		}
		else if (loginType.equals(ThirdPartLogin.WEIXIN) || loginType.contains(ThirdPartLogin.WEIXIN))
		{
			try
			{
				return new JSONObject(userInfo).getString("nickname");
			} catch (JSONException e)
			{
				e.printStackTrace();
				return def + "用户";
			}
		}
		else
		{
			return def + "用户";
		}
	}

	/**
	 * Returns without calling callback when logged out locally or when no AVUser is current.
	 * Otherwise it marks the number verified and saves in the background, with setFetchWhenSave
	 * asking for the server's fields back.
	 */
	public void savePhone(String phone, SaveCallback callback)
	{
		if (!isLogin() || AVUser.getCurrentUser() == null)
			return;
		AVUser user = AVUser.getCurrentUser();
		user.put("mobilePhoneNumber", phone);
		user.put("mobilePhoneVerified", true);
		user.setFetchWhenSave(true);
		user.saveInBackground(callback);
	}

	/**
	 * Returns "" only when there is no current user; otherwise it returns whatever getString gives
	 * for the field.
	 */
	public String getBirthday()
	{
		if (AVUser.getCurrentUser() == null)
		{
			return "";
		}
		return AVUser.getCurrentUser().getString("birthday");

	}

	// 获取Phone
	public static String getPhoneNum()
	{
		if (AVUser.getCurrentUser() == null)
		{
			return "";
		}
		return AVUser.getCurrentUser().getString("mobilePhoneNumber");
	}

	/**
	 * 判断传入的user是否为当前登录用户
	 * 
	 * @return
	 */
	public boolean isMe(AVUser user)
	{
		// Compares objectIds, so two distinct AVUser instances of the same account match; it is
		// false when either side is null.
		return AVUser.getCurrentUser() != null && user != null && AVUser.getCurrentUser().getObjectId().equals(user.getObjectId());
	}

	/**
	 * 所有登录类型更新一遍,包括loginType，userinfo
	 */
	public void upLoadUserinfo(String loginType)
	{
		if (!isLogin())
			return;
		// One-shot guard: the flag is saved before the background save starts, so later calls skip
		// even if that save does not succeed.
		if (!TextUtils.isEmpty(RhythmUtil.getValue(updateUserInfoVersion)))
		{
			return;
		}
		if (AVUser.getCurrentUser() == null)
		{
			return;
		}

		RhythmUtil.saveValue(updateUserInfoVersion, "1");
		String loginStatus = RhythmUtil.getValue(LOGIN_STATUS);
		AVUser user = AVUser.getCurrentUser();
		if (loginStatus.equals(ThirdPartLogin.QQ) || loginStatus.contains(ThirdPartLogin.QQ))
		{
			// loginType is appended as a suffix: a QQ status with loginType "x" stores "qqx",
			// which the contains checks still classify as QQ. If neither type matches, only
			// version is set.
			user.put("loginType", ThirdPartLogin.QQ + loginType);
			user.put("userInfo", RhythmUtil.getValue(ThirdPartLogin.QQ_JSON_RESULT));
		}
		else if (loginStatus.equals(ThirdPartLogin.WEIXIN) || loginStatus.contains(ThirdPartLogin.WEIXIN))
		{
			user.put("loginType", ThirdPartLogin.WEIXIN + loginType);
			user.put("userInfo", RhythmUtil.getValue(ThirdPartLogin.WEIXIN_JSON_RESULT));
		}
		user.put("version", "1");
		user.saveInBackground();
	}

	/**
	 * Result callback passed to downloadUserData; the meaning of resultCode is left to the
	 * subclass.
	 */
	public interface ILeanCloudAsynListener
	{
		public void onDataAsynEnd(int resultCode);
	}

	/**
	 * 上传登录类型、用户信息及渠道，保存完成后回调callback
	 */
	public void upLoadUserinfo(String loginType, final SaveCallback callback)
	{
		// Unlike the one-argument version, no one-shot flag is checked, so every call uploads
		// again and also writes loginChannel and version "2".
		if (!isLogin())
			return;
		if (AVUser.getCurrentUser() == null)
		{
			return;
		}

		String loginStatus = RhythmUtil.getValue(LOGIN_STATUS);
		AVUser user = AVUser.getCurrentUser();
		if (loginStatus.equals(ThirdPartLogin.QQ) || loginStatus.contains(ThirdPartLogin.QQ))
		{
			user.put("loginType", ThirdPartLogin.QQ + loginType);
			user.put("userInfo", RhythmUtil.getValue(ThirdPartLogin.QQ_JSON_RESULT));
		}
		else if (loginStatus.equals(ThirdPartLogin.WEIXIN) || loginStatus.contains(ThirdPartLogin.WEIXIN))
		{
			user.put("loginType", ThirdPartLogin.WEIXIN + loginType);
			user.put("userInfo", RhythmUtil.getValue(ThirdPartLogin.WEIXIN_JSON_RESULT));
		}
		user.put("loginChannel", CommonData.channelId);
		user.put("version", "2");
		// callback runs once the background save finishes; the early returns above never call it.
		user.setFetchWhenSave(true);
		user.saveInBackground(callback);
	}
}
