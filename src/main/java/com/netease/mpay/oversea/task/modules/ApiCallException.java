/*
 * Carries an ApiError as an exception, with the error's reason as the message, or a null message
 * when the error is null.
 */
package com.netease.mpay.oversea.task.modules;

public class ApiCallException extends Exception {
    private final ApiError error;

    public ApiCallException(ApiError error) {
        super(error == null ? null : error.reason);
        this.error = error;
    }

    public ApiError getError() {
        return error;
    }

    /**
     * The request never got a reply (transport failure).
     */
    public static class ApiNetworkException extends ApiCallException {
        public ApiNetworkException(ApiError error) {
            super(error);
        }
    }
}
