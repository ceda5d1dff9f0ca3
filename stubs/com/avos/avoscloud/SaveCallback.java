// Stand-in for com.avos.avoscloud.SaveCallback (LeanCloud SDK): result of a save, on the main thread.
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
