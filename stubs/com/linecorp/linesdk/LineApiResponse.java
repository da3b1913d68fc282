// Stand-in for the LINE SDK's API response (data is null when the call failed).
package com.linecorp.linesdk;

public class LineApiResponse<R> {
    private final R responseData;

    public LineApiResponse(R responseData) {
        this.responseData = responseData;
    }

    /**
     * Judged by data, not by a response code as in the SDK.
     */
    public boolean isSuccess() {
        return responseData != null;
    }

    public R getResponseData() {
        return responseData;
    }
}
