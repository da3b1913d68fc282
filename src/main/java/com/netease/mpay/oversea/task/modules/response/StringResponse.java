/*
 * A response that holds a single string result.
 */
package com.netease.mpay.oversea.task.modules.response;

public class StringResponse extends Response {
    public String result;

    public StringResponse(String result) {
        this.result = result;
    }
}
