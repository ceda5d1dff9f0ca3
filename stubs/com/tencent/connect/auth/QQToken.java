// Stand-in for com.tencent.connect.auth.QQToken (QQ Connect SDK): the app id with the openid,
// access token and expiry of the signed-in QQ user.
package com.tencent.connect.auth;

public class QQToken {
    private final String appId;
    private String openId;
    private String accessToken;
    private long expireTimeMillis = -1;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** expiresIn: seconds from now, as the login result gives it. */
    public void setAccessToken(String accessToken, String expiresIn) throws NumberFormatException {
        this.accessToken = accessToken;
        this.expireTimeMillis = accessToken == null ? -1 : System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
    }

    public long getExpireTimeInSecond() {
        if (expireTimeMillis < 0) {
            return 0;
        }
        return Math.max(0, (expireTimeMillis - System.currentTimeMillis()) / 1000L);
    }

    public boolean isSessionValid() {
        return accessToken != null && accessToken.length() > 0 && openId != null && openId.length() > 0
                && System.currentTimeMillis() < expireTimeMillis;
    }

    public void clear() {
        openId = null;
        accessToken = null;
        expireTimeMillis = -1;
    }
}
