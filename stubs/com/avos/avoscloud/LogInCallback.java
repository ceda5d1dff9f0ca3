// Stand-in for com.avos.avoscloud.LogInCallback (LeanCloud SDK): result of a login, on the main thread.
package com.avos.avoscloud;

public abstract class LogInCallback<T extends AVUser> {
    public abstract void done(T user, AVException e);
}
