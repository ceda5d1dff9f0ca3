// Stand-in for com.avos.avoscloud.GetCallback (LeanCloud SDK): result of a get or fetch, on the main thread.
package com.avos.avoscloud;

public abstract class GetCallback<T extends AVObject> {
    public abstract void done(T object, AVException e);
}
