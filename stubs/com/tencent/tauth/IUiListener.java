// Stand-in for com.tencent.tauth.IUiListener (QQ Connect SDK): the result of a login, user-info or
// share call, delivered on the main thread.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
