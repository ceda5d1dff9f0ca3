// Stand-in for com.avos.avoscloud.CountCallback (LeanCloud SDK): result of a count query, on the main thread.
package com.avos.avoscloud;

public abstract class CountCallback {
    public abstract void done(int count, AVException e);
}
