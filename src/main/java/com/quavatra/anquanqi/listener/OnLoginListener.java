/*
 * Single-method listener notified once a login has succeeded.
 */
package com.quavatra.anquanqi.listener;

public interface OnLoginListener {

    void loginSuccess();
}
