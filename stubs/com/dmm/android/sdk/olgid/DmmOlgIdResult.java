// Stand-in for the DMM OLG ID SDK's getOlgId result.
package com.dmm.android.sdk.olgid;

public class DmmOlgIdResult {
    public enum ErrorKind {
        RequireLogin, AccessTokenExpired, NotPublishedIntSession, CheckUserError, OlgIdValidityError
    }

    private final boolean success;
    private final ErrorKind errorKind;
    private final int errorCode;
    private final String callbackResponseBody;

    public DmmOlgIdResult(boolean success, ErrorKind errorKind, int errorCode, String callbackResponseBody) {
        this.success = success;
        this.errorKind = errorKind;
        this.errorCode = errorCode;
        this.callbackResponseBody = callbackResponseBody;
    }

    public boolean isSuccess() {
        return success;
    }

    public ErrorKind getErrorKind() {
        return errorKind;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getCallbackResponseBody() {
        return callbackResponseBody;
    }
}
