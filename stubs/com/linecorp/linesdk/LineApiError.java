// Stand-in for the LINE SDK's error data.
package com.linecorp.linesdk;

public class LineApiError {
    private final int httpResponseCode;

    public LineApiError(int httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    public int getHttpResponseCode() {
        return httpResponseCode;
    }
}
