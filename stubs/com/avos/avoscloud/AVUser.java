// Stand-in for com.avos.avoscloud.AVUser (LeanCloud SDK): a row of the class "_User" in the local
// store (LocalStore). loginWithAuthData finds the _User of that platform and openid (authData) or
// creates one, and makes it the current user. The current user is kept in the app's own
// SharedPreferences ("avoscloud_current_user"), so it lasts across restarts but not a reinstall.
package com.avos.avoscloud;

import android.app.Application;
import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public class AVUser extends AVObject {
    private static AVUser currentUser;
    private static Application currentFor;
    private static boolean currentLoaded;

    public AVUser() {
        super(LocalStore.USER_CLASS);
    }




    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        put("mobilePhoneNumber", mobilePhoneNumber);
    }




    // ---------------------------------------------------------------- current user

    /** The logged-in user of this app, or null; read once per app start from its preferences. */
    public static AVUser getCurrentUser() {
        synchronized (AVUser.class) {
            Application app = LocalStore.application();
            if (!currentLoaded || app != currentFor) {
                currentLoaded = true;
                currentFor = app;
                currentUser = null;
                String saved = LocalStore.readCurrentUser(app);
                if (saved != null) {
                    try {
                        AVObject obj = parseAVObject(saved);
                        if (obj instanceof AVUser) {
                            currentUser = (AVUser) obj;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return currentUser;
        }
    }

    static void changeCurrentUser(AVUser user) {
        synchronized (AVUser.class) {
            Application app = LocalStore.application();
            currentLoaded = true;
            currentFor = app;
            currentUser = user;
            LocalStore.writeCurrentUser(app, user);
        }
    }

    /** Keeps the saved copy of the current user in step after it is saved or fetched. */
    static void onUserChanged(AVObject obj) {
        synchronized (AVUser.class) {
            if (obj != null && obj == currentUser) {
                LocalStore.writeCurrentUser(currentFor, currentUser);
            }
        }
    }

    public static void logOut() {
        changeCurrentUser(null);
    }

    // ---------------------------------------------------------------- third-party login

    public static void loginWithAuthData(final AVThirdPartyUserAuth auth, final LogInCallback<AVUser> callback) {
        // Unlike the LeanCloud SDK, which sends the login to its server off the calling thread,
        // logIn runs here at once on the caller's thread against the local file, and only the
        // callback is posted to the main thread.
        LocalStore.inBackground(() -> logIn(auth), (result, e) -> {
            if (callback != null) {
                callback.done(result, e);
            }
        });
    }

    private static AVUser logIn(AVThirdPartyUserAuth auth) throws AVException {
        if (auth == null || isEmpty(auth.getSnsType()) || isEmpty(auth.getUserId())) {
            throw new AVException(AVException.LINKED_ID_MISSING, "第三方登录信息缺少平台或 openid");
        }
        if (isEmpty(auth.getAccessToken())) {
            throw new AVException(AVException.INVALID_LINKED_SESSION, "第三方登录信息缺少 access_token");
        }
        JSONObject row = null;
        try {
            synchronized (LocalStore.LOCK) {
                LocalStore.Db db = LocalStore.Db.load();
                org.json.JSONArray users = db.rows(LocalStore.USER_CLASS);
                for (int i = 0; i < users.length(); i++) {
                    JSONObject u = users.optJSONObject(i);
                    JSONObject authData = u == null ? null : u.optJSONObject("authData");
                    JSONObject platform = authData == null ? null : authData.optJSONObject(auth.getSnsType());
                    if (platform != null && auth.getUserId().equals(platform.optString("openid", null))) {
                        row = u;
                        break;
                    }
                }
                JSONObject platform = new JSONObject();
                platform.put("openid", auth.getUserId());
                platform.put("access_token", auth.getAccessToken());
                platform.put("expires_in", auth.getExpireAt() == null ? JSONObject.NULL : auth.getExpireAt());
                java.util.Date now = db.nextTime();
                if (row == null) {
                    row = new JSONObject();
                    row.put("objectId", LocalStore.newId());
                    row.put("createdAt", LocalStore.encodeDate(now));
                    row.put("username", LocalStore.randomToken(25));
                    row.put("emailVerified", false);
                    row.put("mobilePhoneVerified", false);
                    row.put("authData", new JSONObject());
                    db.rows(LocalStore.USER_CLASS).put(row);
                }
                JSONObject authData = row.optJSONObject("authData");
                if (authData == null) {
                    authData = new JSONObject();
                    row.put("authData", authData);
                }
                authData.put(auth.getSnsType(), platform);
                row.put("sessionToken", LocalStore.randomToken(25));
                row.put("updatedAt", LocalStore.encodeDate(now));
                db.write();
            }
        } catch (JSONException e) {
            throw new AVException(AVException.INVALID_JSON, e.getMessage());
        }
        AVUser user = (AVUser) LocalStore.fromRow(LocalStore.USER_CLASS, row);
        changeCurrentUser(user);
        return user;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** The token a platform (e.g. "qq", "weixin") gave for one of its users (openid). */
    public static class AVThirdPartyUserAuth {
        private final String accessToken;
        private final String expiredAt;
        private final String snsType;
        private final String userId;

        public AVThirdPartyUserAuth(String accessToken, String expiredAt, String snsType, String userId) {
            this.accessToken = accessToken;
            this.expiredAt = expiredAt;
            this.snsType = snsType;
            this.userId = userId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getExpireAt() {
            return expiredAt;
        }

        public String getSnsType() {
            return snsType;
        }

        public String getUserId() {
            return userId;
        }
    }

    public static final Creator<AVUser> CREATOR = new Creator<AVUser>() {
        @Override
        public AVUser createFromParcel(Parcel in) {
            AVObject obj = fromParcel(in);
            if (obj instanceof AVUser) {
                return (AVUser) obj;
            }
            AVUser user = new AVUser();
            user.objectId = obj.objectId;
            user.createdAt = obj.createdAt;
            user.updatedAt = obj.updatedAt;
            user.data.putAll(obj.data);
            return user;
        }

        @Override
        public AVUser[] newArray(int size) {
            return new AVUser[size];
        }
    };
}
