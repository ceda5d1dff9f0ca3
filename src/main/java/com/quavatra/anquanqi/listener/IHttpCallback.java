/*
 * Callback that receives a finished request's result as an untyped Object.
 */
package com.quavatra.anquanqi.listener;

public interface IHttpCallback {

    void onResponse(Object rs);
}
