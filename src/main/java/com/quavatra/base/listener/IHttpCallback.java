/*
 * Single-method callback through which a network request hands back its result, including error
 * codes, as an Object.
 */
package com.quavatra.base.listener;

/**
 * 网络请求结果回调，结果（含错误码）以 String 传回。
 */
public interface IHttpCallback {

    void onResponse(Object rs);
}
