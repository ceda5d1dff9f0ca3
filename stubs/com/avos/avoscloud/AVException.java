// Stand-in for com.avos.avoscloud.AVException (LeanCloud SDK): the error a store call reports,
// with the LeanCloud error code and message.
package com.avos.avoscloud;

public class AVException extends Exception {
    public static final int OTHER_CAUSE = -1;
    public static final int INTERNAL_SERVER_ERROR = 1;
    public static final int CONNECTION_FAILED = 100;
    public static final int OBJECT_NOT_FOUND = 101;
    public static final int INVALID_QUERY = 102;
    public static final int MISSING_OBJECT_ID = 104;
    public static final int INVALID_JSON = 107;
    public static final int DUPLICATE_VALUE = 137;
    public static final int USERNAME_TAKEN = 202;
    public static final int USER_MOBILEPHONE_NUMBER_TAKEN = 214;
    public static final int LINKED_ID_MISSING = 250;
    public static final int INVALID_LINKED_SESSION = 251;

    private final int code;

    public AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    public AVException(String message, Throwable cause) {
        super(message, cause);
        this.code = OTHER_CAUSE;
    }

    public int getCode() {
        return code;
    }
}
