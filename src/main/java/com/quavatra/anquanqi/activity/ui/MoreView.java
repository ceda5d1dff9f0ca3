/*
 * A settings and account screen built as a RelativeLayout that inflates its own layout, wires rows
 * to screens, dialogs and outside apps, and keeps the login header and password-lock checkbox in
 * step with stored values. Login runs through popLoginDialog, which reaches this view's loginForQQ
 * or loginForWeixin through the main activity. Each of those trades stored third-party tokens for
 * an AVUser session, then refreshes VIP data, user info and local data in a chain of callbacks.
 * The host activity must pass results to onActivityResult so the login SDK and the
 * password-setting screen can report back. The nested Displayer draws downloaded avatars clipped
 * to a circle.
 */
package com.quavatra.anquanqi.activity.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.Tool.ImageOption;
import com.quavatra.Tool.PopWindowsHelp;
import com.quavatra.anquanqi.R;
import com.quavatra.anquanqi.RhythmApp;
import com.quavatra.anquanqi.activity.MoreItemActivity;
import com.quavatra.anquanqi.activity.PasswordActivity;
import com.quavatra.anquanqi.activity.QRcodeActivity;
import com.quavatra.anquanqi.activity.QuestionActivity;
import com.quavatra.anquanqi.activity.RhythmMainActivity;
import com.quavatra.anquanqi.common.RhythmUserCenter;
import com.quavatra.anquanqi.common.RhythmUserCenterHelper;
import com.quavatra.anquanqi.model.OrderRecord;
import com.quavatra.anquanqi.view.slideview.BaseSwipeBackActivity;
import com.quavatra.anquanqi.vip.VipCenter;
import com.quavatra.anquanqi.vip.activity.VipActivity;
import com.quavatra.base.activity.WebH5Activity;
import com.quavatra.base.common.ThirdPartLogin;
import com.quavatra.base.common.UserCenter;
import com.quavatra.base.common.WxEventListener;
import com.quavatra.base.error.ErrorServer;
import com.quavatra.base.eventbus.MessageEvent;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.NetManager;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.base.util.ToastTool;
import com.quavatra.feedback.FeedbackActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.umeng.analytics.MobclickAgent;

import java.net.URLDecoder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MoreView extends RelativeLayout
{

	private LinearLayout	layout1, layout2, layout3, layout4;
	private LinearLayout	layoutPwdEdit, layoutApply, layoutShare, layoutFeedBack, layoutQQTalk, layoutAttention,
			layoutPrivacy, layoutQusetion, layoutPayAli, layoutPayWechat;
	private LinearLayout	layoutWeb;
	// w1:合婚；w2：姻缘；w3；事业财富；w4：流年
	private RelativeLayout	layoutWeb1, layoutWeb2, layoutWeb3, layoutWeb4;

	private ImageView		imgLogin, imgVip;
	private TextView		tvLogin, tvLoginName, tvLoginDes;

	private CheckBox		cbPwdState;

	private Context			mContext;
	private Dialog			noticeDialog;
	/**
	 * Request code used when the password screen is opened from the notice dialog;
	 * onActivityResult only reacts to this code paired with result code 102.
	 */
	private final int		SETTING_PWD_RESTLT_CODE	= 1002;
	private LinearLayout	layoutVip;
	/**
	 * Value stored under "check_info"; when empty, the web discovery section stays hidden and
	 * initDiscovery is never run.
	 */
	private String			check_version;

	/**
	 * Order matters: the layout must be inflated before initHolder can find views, and initHolder
	 * must run before initData and bindListener touch them. The listener field is set by its
	 * initializer before this body runs, so it is already usable here.
	 */
	public MoreView(Context context)
	{
		super(context);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.view_more, this);
		initHolder();
		initData();
		bindListener();
		// Starts a user-data upload each time this view is built, apart from the delayed upload
		// that asynCloudData schedules after a login.
		RhythmUserCenter.getInstance().uploadUserData();
	}

	private void initHolder()
	{
		layout1 = (LinearLayout) findViewById(R.id.layout1);
		// Row tags "0" to "3" are sent unchanged as the "more_item_type" extra when one of these
		// rows is clicked.
		layout1.setTag("0");

		layout2 = (LinearLayout) findViewById(R.id.layout2);
		layout2.setTag("1");
		layout3 = (LinearLayout) findViewById(R.id.layout3);
		layout3.setTag("2");

		layout4 = (LinearLayout) findViewById(R.id.layout4);
		layout4.setTag("3");

		layoutPwdEdit = (LinearLayout) findViewById(R.id.layoutPwdEdit);
		cbPwdState = (CheckBox) findViewById(R.id.cbPwdState);
		// Each row gets a pressed-state selector built from a white drawable and a nearly
		// transparent one.
		layoutPwdEdit.setBackground(SelectorHelp.newSeletor(new ColorDrawable(0xffffffff), new ColorDrawable(
				0x00eeeeee)));

		imgLogin = (ImageView) findViewById(R.id.imgLogin);
		tvLoginName = (TextView) findViewById(R.id.tvLoginName);
		tvLogin = (TextView) findViewById(R.id.tvLogin);
		tvLoginDes = (TextView) findViewById(R.id.tvLoginDes);

		imgVip = (ImageView) findViewById(R.id.imgVip);
		layoutVip = (LinearLayout) findViewById(R.id.layout_vip);

		layoutApply = (LinearLayout) findViewById(R.id.layoutApply);
		layoutShare = (LinearLayout) findViewById(R.id.layoutShare);
		layoutQusetion = (LinearLayout) findViewById(R.id.layoutQusetion);
		layoutFeedBack = (LinearLayout) findViewById(R.id.layoutFeedBack);
		layoutQQTalk = (LinearLayout) findViewById(R.id.layoutQQTalk);

		layoutAttention = (LinearLayout) findViewById(R.id.layoutAttention);
		layoutPrivacy = (LinearLayout) findViewById(R.id.layoutPrivacy);

		layoutPayAli = (LinearLayout) findViewById(R.id.layoutPayAli);
		layoutPayWechat = (LinearLayout) findViewById(R.id.layoutPayWechat);
		// The two payment rows are hidden here, but bindListener still attaches the click listener
		// to them.
		layoutPayAli.setVisibility(View.GONE);
		layoutPayWechat.setVisibility(View.GONE);

		layoutApply.setBackground(SelectorHelp.newSeletor(new ColorDrawable(0xffffffff), new ColorDrawable(0x00eeeeee)));
		layoutFeedBack.setBackground(SelectorHelp.newSeletor(new ColorDrawable(0xffffffff), new ColorDrawable(0x00eeeeee)));
		layoutQusetion.setBackground(SelectorHelp.newSeletor(new ColorDrawable(0xffffffff), new ColorDrawable(0x00eeeeee)));
		layoutQQTalk.setBackground(SelectorHelp.newSeletor(new ColorDrawable(0xffffffff), new ColorDrawable(0x00eeeeee)));
		layoutAttention.setBackground(SelectorHelp.newSeletor(new ColorDrawable(0xffffffff), new ColorDrawable(0x00eeeeee)));
		layoutPrivacy.setBackground(SelectorHelp.newSeletor(new ColorDrawable(0xffffffff), new ColorDrawable(0x00eeeeee)));

		layoutWeb = (LinearLayout) findViewById(R.id.layoutWeb);
		layoutWeb1 = (RelativeLayout) findViewById(R.id.layoutWeb1);
		layoutWeb2 = (RelativeLayout) findViewById(R.id.layoutWeb2);
		layoutWeb3 = (RelativeLayout) findViewById(R.id.layoutWeb3);
		layoutWeb4 = (RelativeLayout) findViewById(R.id.layoutWeb4);
	}

	/**
	 * Builds the avatar display options, restores the checkbox from stored state, shows or hides
	 * the discovery section, and finally draws the login header, waiting for the VIP query first
	 * when a cloud user exists.
	 */
	private void initData()
	{
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.icon_login)
				.showImageForEmptyUri(R.drawable.icon_login).showImageOnFail(R.drawable.icon_login).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new ImageOption.Displayer(0)).build();
		String pwd_state = RhythmUtil.getValue("pwd_state");
		// Checked only for a stored value that is neither empty nor "0": "1" gives checked, while
		// "" or "0" give unchecked. Setting it here runs before bindListener, so no save is
		// triggered.
		cbPwdState.setChecked(!TextUtils.isEmpty(pwd_state) && !"0".equals(pwd_state));

		check_version = RhythmUtil.getValue("check_info");
		// 判断有没有网页发现模块
		if (TextUtils.isEmpty(check_version))
		{
			layoutWeb.setVisibility(View.GONE);
		} else
		{
			initDiscovery();
			layoutWeb.setVisibility(View.VISIBLE);
		}

		// With a cloud user, the header is drawn only after the VIP query calls back, whatever its
		// error, so the VIP badge reflects fresh data; without one it is drawn at once.
		if (AVUser.getCurrentUser() != null)
		{
			VipCenter.queryVipInfo(new SaveCallback ()
			{
				@Override
				public void done(AVException arg0)
				{
					updateUserStatus();
				}
			});
		} else
		{
			updateUserStatus();
		}
	}

	/**
	 * Every row shares one MyClickListener that tells rows apart by identity; the checkbox gets
	 * its own change listener.
	 */
	private void bindListener()
	{
		layout1.setOnClickListener(listener);
		layout2.setOnClickListener(listener);
		layout3.setOnClickListener(listener);
		layout4.setOnClickListener(listener);
		layoutVip.setOnClickListener(listener);
		layoutPwdEdit.setOnClickListener(listener);
		layoutApply.setOnClickListener(listener);
		layoutShare.setOnClickListener(listener);
		layoutFeedBack.setOnClickListener(listener);
		layoutQQTalk.setOnClickListener(listener);
		layoutAttention.setOnClickListener(listener);
		layoutPrivacy.setOnClickListener(listener);
		layoutQusetion.setOnClickListener(listener);
		tvLogin.setOnClickListener(listener);
		layoutPayAli.setOnClickListener(listener);
		layoutPayWechat.setOnClickListener(listener);
		cbPwdState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener ()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				String app_pwd = RhythmUtil.getValue("app_password");
				// 没有设置密码时不能开启密码锁
				if (isChecked && TextUtils.isEmpty(app_pwd))
				{
					showDialog("小主还没设置密码，要去设置吗？");
					// Unchecking here calls this listener again with isChecked false, which stores
					// "0", so a refused switch-on still leaves the stored state off.
					buttonView.setChecked(false);
					return;
				}
				// Only "1" or "0" are saved, the same values initData reads back.
				RhythmUtil.saveValue("pwd_state", isChecked ? "1" : "0");
			}
		});
	}

	/**
	 * Clicks arrive through NoDoubleViewClickListener, and the branches compare the clicked view
	 * against the stored fields, so a row with no branch does nothing.
	 */
	private class MyClickListener extends NoDoubleViewClickListener
	{
		@Override
		public void onNoDoubleClick(View v)
		{
			// These four rows share one screen; the tag set in initHolder selects the content.
			if (v == layout1 || v == layout2 || v == layout3 || v == layout4)
			{
				Intent intent = new Intent(mContext, MoreItemActivity.class);
				intent.putExtra("more_item_type", v.getTag().toString());
				mContext.startActivity(intent);
			} else if (v == layoutPwdEdit)
			{
				String app_pwd = RhythmUtil.getValue("app_password");
				// Without a stored password this offers to set one rather than opening the modify
				// screen.
				if (TextUtils.isEmpty(app_pwd))
				{
					showDialog("主子您还没设置密码，要去设置吗？");
				} else
				{
					Intent intent = new Intent(mContext, PasswordActivity.class);
					intent.putExtra("settings_pwd", "modify");
					mContext.startActivity(intent);

				}
			} else if (v == layoutApply)
			{
				// The market intent fails with an exception when no app handles it; the catch
				// turns that into a toast.
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + CommonData.PACKAGENAME));
					mContext.startActivity(intent);
				} catch (Exception e)
				{
					ToastTool.showToast("您的手机上没有安装Android应用市场");
					e.printStackTrace();
				}
			} else if (v == layoutFeedBack)
			{
				Intent intent = new Intent(getContext(), FeedbackActivity.class);
				getContext().startActivity(intent);
			} else if (v == layoutShare)
			{
				PopWindowsHelp.popSharePanel(
						layoutShare,
						new int[] { PopWindowsHelp.SHARE_TO_WEIXIN, PopWindowsHelp.SHARE_TO_WEIXIN_FRIEND,
								PopWindowsHelp.SHARE_TO_QQ, PopWindowsHelp.SHARE_TO_QZONE },
						"http://a.app.qq.com/o/simple.jsp?pkgname=com.quavatra.anquanqi",
						getResources().getString(R.string.app_name),
						getResources().getString(R.string.app_name) + "，用心呵护你的美^_^...",
						"https://files.example/icon/anquanqi_icon.png");
			} else if (v == tvLogin)
			{
				MobclickAgent.onEvent(getContext(), "setting_login");
				// The same text view acts as login or logout depending on state; logout clears
				// both the app's user center and the AVUser session, then redraws the header as
				// logged out.
				if (!RhythmUserCenter.getInstance().isLogin())
				{
					popLoginDialog((Activity) getContext(), null);
				} else
				{
					RhythmUserCenter.getInstance().logout();
					AVUser.logOut();
					updateUserStatus();
				}
			} else if (v == layoutVip)
			{
				// VIP screen requires login; otherwise a toast is shown and the login dialog opens
				// instead.
				if (!RhythmUserCenter.getInstance().isLogin())
				{
					ToastTool.showToast("请先登录");
					popLoginDialog((Activity) getContext(), null);
					return;
				}
				
				Intent intent=new Intent(getContext(), VipActivity.class);
				getContext().startActivity(intent);
			} else if (v == layoutQQTalk)
			{
				try
				{
					String customer_service = RhythmUtil.getValue("customer_service");
					// A fixed fallback number is used when no customer-service value is stored. A
					// missing QQ app makes startActivity throw, which shows a toast.
					if (TextUtils.isEmpty(customer_service))
					{
						customer_service = "123456789";
					}
					String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + customer_service;// uin是发送过去的qq号码
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e)
				{
					ToastTool.showToast("您的手机上没有安装QQ");
				}
			} else if (v == layoutAttention)
			{
				Intent intent = new Intent(mContext, QRcodeActivity.class);
				mContext.startActivity(intent);
			} else if (v == layoutPrivacy)
			{
				Intent intent = new Intent(mContext, WebH5Activity.class);
				intent.putExtra("title", "隐私政策");
				// Online, the privacy page is loaded from the configured address; offline, a copy
				// bundled in the app's assets is used.
				if (NetManager.isNetworkAvailable(mContext))
					intent.putExtra("url", CommonData.privacy);
				else
				{
					intent.putExtra("url", "file:////android_asset/privacy.htm");
				}
				mContext.startActivity(intent);
			} else if (v == layoutQusetion)
			{
				Intent intent = new Intent(mContext, QuestionActivity.class);
				mContext.startActivity(intent);
			} else if (v == layoutWeb1 || v == layoutWeb2 || v == layoutWeb3 || v == layoutWeb4)
			{
				// Relies on initDiscovery's layout: child 1 is the title TextView and the tag
				// holds the URL; these rows only get this listener when initDiscovery has run.
				RelativeLayout lay = (RelativeLayout) v;
				String title = ((TextView) lay.getChildAt(1)).getText().toString().trim();
				String url = v.getTag().toString().trim();
				Intent intent = new Intent(mContext, WebH5Activity.class);
				intent.putExtra("title", title);
				intent.putExtra("url", url);
				mContext.startActivity(intent);
			}

		}
	}

	/**
	 * Created by its field initializer before the constructor body runs, so bindListener and
	 * initDiscovery see a non-null listener.
	 */
	private MyClickListener	listener	= new MyClickListener();

	/**
	 * Keeps at most one notice dialog: any earlier one is dismissed and replaced. The context must
	 * be an Activity, because it is cast for startActivityForResult and isFinishing.
	 */
	private void showDialog(String content)
	{
		if (noticeDialog != null)
		{
			noticeDialog.dismiss();
			noticeDialog = null;
		}

		noticeDialog = new Dialog(mContext, R.style.MyDialog);
		noticeDialog.setContentView(R.layout.view_pwd_settings_dialog);
		TextView tvNoticeContent = (TextView) noticeDialog.findViewById(R.id.tvNoticeContent);

		TextView tvSettingsOk = (TextView) noticeDialog.findViewById(R.id.tvSettingsOk);
		TextView tvSettingsCancel = (TextView) noticeDialog.findViewById(R.id.tvSettingsCancel);
		tvNoticeContent.setText(content);
		tvSettingsCancel.setOnClickListener(new OnClickListener ()
		{

			@Override
			public void onClick(View v)
			{
				noticeDialog.dismiss();
			}
		});
		tvSettingsOk.setOnClickListener(new NoDoubleViewClickListener ()
		{

			@Override
			public void onNoDoubleClick(View v)
			{
				// Opening the screen for result lets onActivityResult switch the lock on after a
				// password has been set.
				Intent intent = new Intent(mContext, PasswordActivity.class);
				intent.putExtra("settings_pwd", "settings");
				((Activity) mContext).startActivityForResult(intent, SETTING_PWD_RESTLT_CODE);
				noticeDialog.dismiss();
			}
		});
		noticeDialog.setCancelable(true);
		// Showing a dialog on a finishing activity can fail, so the dialog is shown only while the
		// activity is still alive.
		if (!noticeDialog.isShowing() && !((Activity) mContext).isFinishing())
		{
			noticeDialog.show();
		}

	}

	// 封装登陆dialog
	public static void popLoginDialog(final Activity activity, final ILoginListener listener)
	{
		// Static so other screens can open the login sheet; the actual login runs on the MoreView
		// held by the main activity, reached through RhythmMainActivity._instance.
		final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
		dialog.setCanceledOnTouchOutside(true);
		// The dialog is shown first and gets its content at the end of this method, after the
		// window attributes are set.
		if (!dialog.isShowing() && !activity.isFinishing())
		{
			dialog.show();
		}
		View popView = LayoutInflater.from(activity).inflate(R.layout.view_dialog_login, null);

		final LinearLayout toplayout = (LinearLayout) popView.findViewById(R.id.toplayout);
		// qq登陆
		LinearLayout layoutQQ = (LinearLayout) popView.findViewById(R.id.layoutQQ);
		layoutQQ.setOnClickListener(new View.OnClickListener ()
		{

			@Override
			public void onClick(View v)
			{
				// If the main activity or its swipe view is gone, no login starts and the dialog
				// just closes; the progress dialog is opened only for BaseSwipeBackActivity
				// screens, the same type closeProgressDialogs checks.
				if (RhythmMainActivity._instance != null && RhythmMainActivity._instance.swipBaseView != null)
				{
					if (activity instanceof BaseSwipeBackActivity)
						((BaseSwipeBackActivity) activity).showProgressDialog("正在登录...");
					RhythmMainActivity._instance.swipBaseView.getMoreView().loginForQQ(activity, listener);
				}
				dialog.dismiss();
			}
		});
		// 微信登陆
		LinearLayout layoutWechat = (LinearLayout) popView.findViewById(R.id.layoutWechat);
		layoutWechat.setOnClickListener(new View.OnClickListener ()
		{
			@Override
			public void onClick(View v)
			{
				if (RhythmMainActivity._instance != null && RhythmMainActivity._instance.swipBaseView != null)
				{
					if (activity instanceof BaseSwipeBackActivity)
						((BaseSwipeBackActivity) activity).showProgressDialog("正在登录...");
					RhythmMainActivity._instance.swipBaseView.getMoreView().loginForWeixin(activity, listener);
				}
				dialog.dismiss();
			}
		});

		// Tapping the sheet outside the two login rows closes it, because the rows consume their
		// own clicks.
		popView.setOnClickListener(new View.OnClickListener ()
		{
			@Override
			public void onClick(View arg0)
			{
				dialog.dismiss();
			}
		});
		// The window is placed at the bottom at full width with a popup animation; the attributes
		// are applied through onWindowAttributesChanged before the content view is set.
		PopWindowsHelp.doRebound(toplayout);
		Window window = dialog.getWindow();
		window.setWindowAnimations(R.style.PopupAnimation);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.BOTTOM;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.onWindowAttributesChanged(lp);
		dialog.setContentView(popView);
	}

	/**
	 * Built in initData; used by updateUserStatus to load the avatar with the login icon as
	 * placeholder, empty-URI and failure image.
	 */
	private DisplayImageOptions	options;

	/**
	 * Draws the header from RhythmUserCenter's login flag and the stored "LOGIN_STATUS", and also
	 * starts or stops the main activity's scrolling to match.
	 */
	private void updateUserStatus()
	{
		if (RhythmUserCenter.getInstance().isLogin())
		{
			// 解析数据 、
			if (RhythmMainActivity._instance != null)
			{
				RhythmMainActivity._instance.stopScroll();
			}
			String LOGIN_STATUS = RhythmUtil.getValue("LOGIN_STATUS");
			// Logged in but with no stored login source, the method returns before touching the
			// labels or the VIP badge.
			if (TextUtils.isEmpty(LOGIN_STATUS))
			{
				return;
			} else
			{
				// 获取头像
				try
				{
					if (LOGIN_STATUS.equals("qq"))
					{
						// 获取QQ的昵称、头像
						String qq_json_result = RhythmUtil.getValue("qq_json_result");
						// Profile data is read from the JSON stored at login; a missing key or bad
						// JSON throws, and the catch skips the greeting and logout text but still
						// goes on to the VIP check below.
						JSONObject obj = new JSONObject(qq_json_result);
						String figureurl_qq_1 = obj.getString("figureurl_qq_1");
						ImageLoader.getInstance().displayImage(figureurl_qq_1, imgLogin, options);
						String nickname = obj.getString("nickname");
						tvLoginName.setText(nickname);
					} else if (LOGIN_STATUS.equals("weixin"))
					{
						// 获取微信的昵称、头像
						String weixin_json_result = RhythmUtil.getValue("weixin_json_result");
						JSONObject obj = new JSONObject(weixin_json_result);
						String headimgurl = obj.getString("headimgurl");
						ImageLoader.getInstance().displayImage(headimgurl, imgLogin, options);
						String nickname = obj.getString("nickname");
						tvLoginName.setText(nickname);
					}
					tvLoginDes.setText("Hi,终于等到你~");
					tvLogin.setText("退出");
				} catch (Exception e)
				{
					e.getMessage();
				}
				// 判断vip
				int VIP = VipCenter.isVip(AVUser.getCurrentUser());
				if (VIP == 0)
				{
					imgVip.setVisibility(View.VISIBLE);
					layoutVip.setVisibility(View.GONE);
				} else
				{
					imgVip.setVisibility(View.GONE);
					layoutVip.setVisibility(View.GONE);
				}

			}
		} else
		{
			imgVip.setVisibility(View.GONE);
			// 未登录
			if (RhythmMainActivity._instance != null)
			{
				RhythmMainActivity._instance.startScroll();
			}
			imgLogin.setImageResource(R.drawable.icon_login);
			// 未登陆，隐藏vip图标
			layoutVip.setVisibility(View.GONE);
			tvLoginName.setText("亲！你还未登录账号哦~");
			tvLoginDes.setText("登录后可将数据同步到云端");
			tvLogin.setText("登录");
		}
	}

	/**
	 * Called from the login dialog; activity is the screen that asked, whose progress dialog must
	 * be closed when the attempt ends.
	 */
	public void loginForQQ(final Activity activity, final ILoginListener listener)
	{
		ThirdPartLogin.loginAsQQ(new WxEventListener ()
		{
			@Override
			public void loginResponse(int result, String errorInfo)
			{
				// A result of 0 means the QQ SDK authorised and stored token, openid and expiry,
				// which are read back below to log in to the cloud.
				if (result == 0)
				{
					RhythmMainActivity._instance.showProgressDialog("正在登录...");
					// QQ授权登陆成功，
					String qq_expires = RhythmUtil.getValue("qq_expires");
					String qq_openid = RhythmUtil.getValue("qq_openid");
					String qq_token = RhythmUtil.getValue("qq_token");
					// 使用授权登陆leancloud
					AVUser.AVThirdPartyUserAuth authData = new AVUser.AVThirdPartyUserAuth(qq_token, qq_expires, "qq",
							qq_openid);
					// The cloud login result decides the rest: on success the VIP query runs
					// first, then login is marked, user info is uploaded and the header is redrawn
					// only after that upload calls back.
					AVUser.loginWithAuthData(authData, new LogInCallback<AVUser> ()
					{
						@Override
						public void done(AVUser arg0, AVException exception)
						{
							if (exception == null)
							{
								// 登陆成功
								VipCenter.queryVipInfo(new SaveCallback ()
								{
									@Override
									public void done(AVException arg0)
									{
										RhythmUserCenter.getInstance().setLoginSucess("qq");
										RhythmUserCenter.getInstance().upLoadUserinfo("_anquanqi", new SaveCallback ()
										{
											@Override
											public void done(AVException arg0)
											{
												updateUserStatus();
											}
										});
										asynCloudData();
										// The listener receives source, 0 for success and -1 for
										// failure, with -1 as the third argument in every call
										// shown.
										if (listener != null)
											listener.onLogin("qq", 0, -1);
									}
								});
							} else
							{
								if (listener != null)
									listener.onLogin("qq", -1, -1);
								ErrorServer.saveLoginError("qq", 100000001, exception.getMessage());
								ToastTool.showToast("QQ登录失败，原因：" + exception.getMessage());
							}
							// Runs for both outcomes of the cloud login, so the progress dialogs
							// close before the VIP query and uploads that follow a success have
							// finished.
							closeProgressDialogs(activity);
						}
					});// end of login leancloud
				} else
				{
					// SDK failure: the listener, the error log and the toast get the SDK's own
					// result code and message.
					if (listener != null)
						listener.onLogin("qq", -1, -1);
					ErrorServer.saveLoginError("qq", result, errorInfo);
					ToastTool.showToast("QQ登录失败,错误码：" + result + ",错误信息：" + errorInfo);
					closeProgressDialogs(activity);
				}
			}
		}, activity);

	}// end of qq登陆

	/**
	 * Same flow as loginForQQ with the stored WeChat values; dialog and toast work is posted with
	 * RhythmApp.runOnUiThread.
	 */
	public void loginForWeixin(final Context context, final ILoginListener listener)
	{
		ThirdPartLogin.loginAsWechat(new WxEventListener ()
		{
			@Override
			public void loginResponse(int result, String errorInfo)
			{
				// Non-zero results only show a generic toast and close dialogs; the listener is
				// not told of this failure.
				if (result == 0)
				{
					// 微信授权登陆成功，
					RhythmApp.runOnUiThread(new Runnable ()
					{

						@Override
						public void run()
						{
							if (RhythmMainActivity._instance != null)
								RhythmMainActivity._instance.showProgressDialog("正在登录...");
						}
					});

					// 获取微信的id、token、失效时间,使用授权登陆leancloud
					String wexin_expires = RhythmUtil.getValue("wexin_expires");
					// Token, openid and expiry are read from values saved by the WeChat login
					// step, then passed in the same order as the QQ flow.
					String wexin_openid = RhythmUtil.getValue("wexin_openid");
					String wexin_token = RhythmUtil.getValue("wexin_token");

					AVUser.AVThirdPartyUserAuth authData = new AVUser.AVThirdPartyUserAuth(wexin_token, wexin_expires,
							"weixin", wexin_openid);
					// On success, scrolling on the main screen stops before login is marked and
					// the user info upload starts.
					AVUser.loginWithAuthData(authData, new LogInCallback<AVUser> ()
					{
						@Override
						public void done(AVUser arg0, AVException exception)
						{
							if (exception == null)
							{
								// 登陆成功
								VipCenter.queryVipInfo(new SaveCallback ()
								{
									@Override
									public void done(AVException arg0)
									{
										if (RhythmMainActivity._instance != null)
											RhythmMainActivity._instance.stopScroll();
										RhythmUserCenter.getInstance().setLoginSucess("weixin");
										RhythmUserCenter.getInstance().upLoadUserinfo("_anquanqi", new SaveCallback ()
										{
											@Override
											public void done(AVException arg0)
											{
												updateUserStatus();
											}
										});
										asynCloudData();
										if (listener != null)
											listener.onLogin("weixin", 0, -1);
									}
								});
							} else
							{
								// Cloud login failure: the listener, the error log under "wechat"
								// and the toast are posted to the UI thread together.
								RhythmApp.runOnUiThread(new Runnable ()
								{
									@Override
									public void run()
									{
										if (listener != null)
											listener.onLogin("weixin", -1, -1);
										ErrorServer.saveLoginError("wechat", 100000001, exception.getMessage());
										ToastTool.showToast("微信登录失败，原因：" + exception.getMessage());
									}
								});
							}
							// As in the QQ flow, this closes the dialogs for both outcomes before
							// the follow-up callbacks complete.
							closeProgressDialogs(context);
						}
					});
				} else
				{
					RhythmApp.runOnUiThread(new Runnable ()
					{

						@Override
						public void run()
						{
							ToastTool.showToast("微信登录失败");
						}
					});
					closeProgressDialogs(context);
				}
			}
		});
		// without WeChat the request is never sent, so no reply ends this login
		if (!RhythmApp.weixinApi.isWXAppInstalled())
			closeProgressDialogs(context);
	}// end of 微信登陆

	// Closes the progress dialogs of the main screen and of the screen that asked for the login.
	private static void closeProgressDialogs(Context context)
	{
		// Both checks are needed because the login can be started from the main screen or from a
		// swipe-back screen, and each may have opened its own progress dialog.
		if (RhythmMainActivity._instance != null)
			RhythmMainActivity._instance.closeProgressDialog();
		if (context instanceof BaseSwipeBackActivity)
			((BaseSwipeBackActivity) context).closeProgressDialog();
	}

	// 同步会员、配置数据到本地
	public void asynCloudData()
	{
		// The result code picks the refresh: 0 reloads the rhythm data and posts event 999 on the
		// EventBus; 1 reloads from the local database; any other code does nothing.
		RhythmUserCenter.getInstance().downloadUserData(new UserCenter.ILeanCloudAsynListener ()
		{
			@Override
			public void onDataAsynEnd(int arg0)
			{
				if (arg0 == 0)
				{
					RhythmMainActivity._instance.loadRhythm();
					EventBus.getDefault().post(new MessageEvent(999));
				} else if (arg0 == 1)
				{
					RhythmMainActivity._instance.loadDB();
				}
			}
		});

		// Fifteen seconds after starting the download, the current user data is uploaded back,
		// once per call.
		RhythmApp.runOnUiThreadDelay(new Runnable ()
		{
			@Override
			public void run()
			{
				// 15秒后保存最新的用户数据
				RhythmUserCenter.getInstance().uploadUserData();
			}
		}, 15000l);
	}

	/**
	 * Image loader displayer that swaps the rounded-corner drawing of its parent for a
	 * CircleDrawable.
	 */
	public static class Displayer extends RoundedBitmapDisplayer
	{

		public Displayer(int cornerRadiusPixels)
		{
			super(cornerRadiusPixels);
		}

		@Override
		public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom)
		{
			// margin is inherited from RoundedBitmapDisplayer, and the constructor passes the
			// corner radius to the parent.
			imageAware.setImageDrawable(new CircleDrawable(bitmap, margin));
		}

		public class CircleDrawable extends Drawable
		{
			/**
			 * Inset applied to the target rectangle in onBoundsChange; the constructor sets it to
			 * 0.
			 */
			protected final int margin;

			protected final RectF mRect = new RectF(), mBitmapRect;
			protected final BitmapShader bitmapShader;
			protected final Paint paint;

			/**
			 * The bitmap rectangle is inset by the margin argument, while the target rectangle
			 * uses the field.
			 */
			public CircleDrawable(Bitmap bitmap, int margin)
			{
				this.margin = 0;
				bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				mBitmapRect = new RectF(margin, margin, bitmap.getWidth() - margin, bitmap.getHeight() - margin);

				paint = new Paint();
				paint.setAntiAlias(true);
				paint.setShader(bitmapShader);
			}

			@Override
			protected void onBoundsChange(Rect bounds)
			{
				super.onBoundsChange(bounds);
				// Recomputed on every bounds change so drawing and shader scaling follow the view
				// size.
				mRect.set(margin, margin, bounds.width() - margin, bounds.height() - margin);

				// Resize the original bitmap to fit the new bound
				Matrix shaderMatrix = new Matrix();
				// FILL stretches the bitmap to the bounds on both axes separately: a 200x100
				// bitmap in 100x100 bounds gets x scale 0.5 and y scale 1.
				shaderMatrix.setRectToRect(mBitmapRect, mRect, Matrix.ScaleToFit.FILL);
				bitmapShader.setLocalMatrix(shaderMatrix);
			}

			@Override
			public void draw(Canvas canvas)
			{
				// Radii of half the width and half the height turn the rectangle into an ellipse;
				// in 100x100 bounds both radii are 50, which gives a circle.
				canvas.drawRoundRect(mRect, mRect.width() / 2, mRect.height() / 2, paint);
			}

			@Override
			public int getOpacity()
			{
				// Translucent because the area outside the circle is left undrawn.
				return PixelFormat.TRANSLUCENT;
			}

			@Override
			public void setAlpha(int alpha)
			{
				paint.setAlpha(alpha);
			}

			@Override
			public void setColorFilter(ColorFilter cf)
			{
				paint.setColorFilter(cf);
			}
		}
	}

	/**
	 * Turns a URL-encoded payment result string into an OrderRecord and uploads it; empty input
	 * does nothing and any parse error is printed and dropped.
	 */
	private void uploadOrder(final String result)
	{
		if (!TextUtils.isEmpty(result))
		{
			try
			{
				// Decoding comes first so that the "&" and "=" separators and the JSON inside
				// biz_content become plain text.
				String decode = URLDecoder.decode(result, "UTF-8");
				// 支付成功后，记录到服务器
				OrderRecord record = new OrderRecord();
				record.orderType = "支付宝";
				record.orderFrom = CommonData.PACKAGENAME;
				// Example: "x=1&timestamp=T&biz_content={...}" splits into three pairs; the last
				// fills fee, subject and trade number from its JSON, and "timestamp=T" sets
				// recordTime to T.
				String[] kvs = decode.split("&");
				for (int i = 0; i < kvs.length; i++)
				{
					String[] split = kvs[i].split("=");
					// Pairs are matched with contains on the whole pair text, not on the key
					// alone, and the value is taken from split[1].
					if (kvs[i].contains("biz_content"))
					{
						JSONObject obj = new JSONObject(split[1]);
						record.orderFee = obj.getString("total_amount");
						record.orderInfo = obj.getString("subject");
						record.outTradeNo = obj.getString("out_trade_no");
					} else if (kvs[i].contains("timestamp"))
					{
						record.recordTime = split[1];
					}
				}
				// 上传记录
				RhythmUserCenterHelper.addOrderRecord(record);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Must be called by the host activity; the login SDK result is forwarded first so third-party
	 * login completes whatever the request code.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		ThirdPartLogin.onActivityResult(requestCode, resultCode, data);
		// Result code 102 from the password screen means a password was set.
		if (requestCode == SETTING_PWD_RESTLT_CODE && resultCode == 102)
		{
			if (!cbPwdState.isChecked())
			{
				// toggle fires the checkbox listener, which finds the new password and stores "1",
				// so the lock is both shown and saved as on.
				cbPwdState.toggle();
			}
		}
	}

	/**
	 * Fills the four discovery rows in fixed order, matching the types, names and icons arrays by
	 * index, and attaches the shared listener to each row.
	 */
	private void initDiscovery()
	{
		webs = new RelativeLayout[] { layoutWeb1, layoutWeb2, layoutWeb3, layoutWeb4 };
		String[] types = { "hehun", "yinyuan", "dayun", "liunian" };
		String[] names = { "八字合婚", "姻缘分析", "事业财富", "八字精批" };
		int[] imgs = { R.drawable.icon_more_bzhh, R.drawable.icon_more_yinyuan, R.drawable.icon_more_shiyecaifu,
				R.drawable.icon_more_bazijingpi };

		for (RelativeLayout webLayout : webs)
		{
			webLayout.setOnClickListener(listener);
		}

		try
		{
			for (int i = 0; i < 4; i++)
			{
				// The domain comes from stored config under "jiemeng" with a fixed default when
				// nothing is stored, and is read again on each pass.
				String domain = RhythmUtil.getValue("jiemeng", "caiyun555");
				// The URL joins the scheme, the row's type as subdomain, the domain, a ".com"
				// suffix and a fixed channel query.
				String url = "https://" + types[i] + "." + domain + ".com/?channel=dayima";

				// Tag and child order must match what MyClickListener reads: child 0 holds the
				// icon, child 1 the title, and the tag the URL.
				webs[i].setTag(url);
				((TextView) webs[i].getChildAt(1)).setText(names[i]);
				((ImageView) webs[i].getChildAt(0)).setImageResource(imgs[i]);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Set only by initDiscovery, so it stays null when the discovery section is hidden.
	 */
	private RelativeLayout[]	webs	= null;

}
