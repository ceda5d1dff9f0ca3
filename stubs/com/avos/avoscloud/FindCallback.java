// Stand-in for com.avos.avoscloud.FindCallback (LeanCloud SDK): result of a find query, on the main thread.
package com.avos.avoscloud;

import java.util.List;

public abstract class FindCallback<T extends AVObject> {
    public abstract void done(List<T> list, AVException e);
}
