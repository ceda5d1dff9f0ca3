// Stand-in for com.avos.avoscloud.DeleteCallback (LeanCloud SDK): result of a delete, on the main thread.
package com.avos.avoscloud;

public abstract class DeleteCallback {
    public abstract void done(AVException e);
}
