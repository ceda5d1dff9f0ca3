/*
 * Receives WeChat SDK results and finishes a WeChat login. onCreate passes the launching intent to
 * the SDK, which dispatches to onReq or onResp, and then the activity finishes at once. For a
 * successful auth response carrying the expected state, loginWx exchanges the authorization code
 * for an access token on a background thread. It stores the token, expiry and openid, fetches the
 * user profile, and reports to ThirdPartLogin.wxListener: 0 with the profile JSON, the HTTP status
 * on a non-200 token reply, or -1 with the exception message.
 */
package com.quavatra.anquanqi.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.quavatra.anquanqi.RhythmApp;
import com.quavatra.base.common.ThirdPartLogin;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.XDns;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Sent as the appid parameter of the token exchange request.
     */
    public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

    /****************** 微信登录 ***********************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RhythmApp.addActivity(this);
        // handleIntent routes the delivered SDK message to this handler's onReq or onResp.
        RhythmApp.weixinApi.handleIntent(getIntent(), this);

        // The activity finishes right away; any login work continues on the thread started by
        // loginWx.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // 登录回调
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && (resp instanceof SendAuth.Resp)) {
            SendAuth.Resp sendResp = (SendAuth.Resp) resp;
            // Only responses whose state equals WX_LOGIN_STATE are acted on.
            if (sendResp.state.equals(ThirdPartLogin.WX_LOGIN_STATE)) {
                loginWx(resp);
            }
        }
    }

    /**
     * 登录微信
     */
    private void loginWx(BaseResp resp) {
        final String code = ((SendAuth.Resp) resp).code;
        // OkHttp's execute blocks, and Android does not allow network calls on the main thread. As
        // a result, wxListener is also called on this background thread.
        new Thread() {
            @Override
            public void run() {
                // Each client uses 3000 ms connect, write and read timeouts, XDns(1500) and no
                // retry on connection failure, so a slow network fails quickly into the catch
                // block.
                try {
                    // 获取微信授权登录后的接口调用凭据
                    OkHttpClient okHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(3000, TimeUnit.MILLISECONDS)
                            .writeTimeout(3000, TimeUnit.MILLISECONDS)
                            .readTimeout(3000, TimeUnit.MILLISECONDS)
                            .dns(new XDns(1500))
                            .retryOnConnectionFailure(false)
                            .build();
                    String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + WEIXIN_APP_ID +
                            "&secret=YOUR_WEIXIN_APP_SECRET&code=" + code + "&grant_type=authorization_code";
                    Request request = new Request.Builder().get().url(url).build();
                    Response response = okHttpClient.newCall(request).execute();
                    // A 200 reply whose body lacks access_token, expires_in or openid throws
                    // JSONException and is reported as -1 by the catch block.
                    if (response.code() == 200) {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // The values are stored under these exact key spellings, so any reader
                        // must use the same keys.
                        RhythmUtil.saveValue("wexin_token", jsonObject.getString("access_token"));
                        RhythmUtil.saveValue("wexin_expires", jsonObject.getString("expires_in"));
                        RhythmUtil.saveValue("wexin_openid", jsonObject.getString("openid"));

                        // 获取用户信息
                        StringBuilder userInfo = new StringBuilder();
                        userInfo.append("https://api.weixin.qq.com/sns/userinfo");
                        userInfo.append("?access_token=" + jsonObject.get("access_token"));
                        userInfo.append("&openid=" + jsonObject.getString("openid"));

                        // The profile request's status code is not checked, so its body is passed
                        // on as-is.
                        String userJson = new OkHttpClient.Builder()
                                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                                .writeTimeout(3000, TimeUnit.MILLISECONDS)
                                .readTimeout(3000, TimeUnit.MILLISECONDS)
                                .dns(new XDns(1500))
                                .retryOnConnectionFailure(false)
                                .build()
                                .newCall(new Request.Builder().get().url(userInfo.toString()).build())
                                .execute()
                                .body().string();

                        // The profile JSON is saved and reported only when a listener is set;
                        // otherwise the fetched data is dropped.
                        if (ThirdPartLogin.wxListener != null) {
                            RhythmUtil.saveValue("weixin_json_result", userJson);
                            ThirdPartLogin.wxListener.loginResponse(0, userJson);
                        }
                    } else {
                        if (ThirdPartLogin.wxListener != null) {
                            ThirdPartLogin.wxListener.loginResponse(response.code(), "http error");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (ThirdPartLogin.wxListener != null) {
                        // Any failure, including network timeouts and JSON errors, is reported as
                        // -1 with the exception message, which may be null.
                        ThirdPartLogin.wxListener.loginResponse(-1, e.getMessage());
                    }
                }
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // This undoes the addActivity registration made in onCreate.
        RhythmApp.removeActivity(this);
        super.onDestroy();
    }
}
