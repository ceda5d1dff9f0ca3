/*
 * One error record sent to the backend, holding a type, a numeric code and a result text as public
 * fields.
 */
package com.quavatra.base.error;

/**
 * 上报到后台的一条错误信息
 */
public class ErrorModel {

    public String type;

    public int code;

    public String result;
}
