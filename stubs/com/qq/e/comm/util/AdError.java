// Stand-in for com.qq.e.comm.util.AdError (GDT ads SDK): why no ad came (code and message).
package com.qq.e.comm.util;

/**
 * Unlike the SDK class, no getErrorCode or getErrorMsg.
 */
public class AdError {
    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }


}
