package com.netease.mpay.oversea.task.net;

/**
 * One name/value field of a query string or urlencoded body.
 */
public interface NameValuePair {
    String getName();

    /**
     * May return null; encodeQs then writes the name followed by an empty value.
     */
    String getValue();
}
