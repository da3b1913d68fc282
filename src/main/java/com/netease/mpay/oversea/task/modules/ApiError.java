/*
 * Holds the outcome of a failed server call: a numeric code, an optional message text or string
 * resource id, how it should be shown, optional help and verify links, and the account types bound
 * to the user. Every public constructor ends in the private seven-argument one, with -1 for a
 * missing code or resource id. The shorter constructors choose DIALOG only when a message text or
 * resource id is present. setAsNetError marks failures raised by the transfer or by reply parsing,
 * not by a server error code.
 */
package com.netease.mpay.oversea.task.modules;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class ApiError implements Serializable {
    public int code;
    public int resId;
    public String reason;
    public AlertType alertType;
    public String faqUrl;
    public String verifyUrl;
    public ArrayList<Integer> boundTypes;
    private boolean netError;

    public ApiError() {
        this(-1, -1, null, AlertType.NO_ALERTER, null, null, null);
    }

    public ApiError(int code) {
        this(code, -1, null, AlertType.NO_ALERTER, null, null, null);
    }

    public ApiError(int code, String reason) {
        this(code, reason, TextUtils.isEmpty(reason) ? AlertType.NO_ALERTER : AlertType.DIALOG, null, null, null);
    }

    public ApiError(String reason) {
        this(-1, -1, reason, TextUtils.isEmpty(reason) ? AlertType.NO_ALERTER : AlertType.DIALOG, null, null, null);
    }

    /**
     * Example: ApiError(5, -1, "") stays NO_ALERTER, while ApiError(5, 7, null) gets DIALOG
     * because a resource id other than -1 can supply the text on its own.
     */
    public ApiError(int code, int id, String reason) {
        this(code, id, reason, (id == -1 && TextUtils.isEmpty(reason)) ? AlertType.NO_ALERTER : AlertType.DIALOG, null, null, null);
    }

    public ApiError(int code, String reason, AlertType alertType, String faqUrl, String verifyUrl, ArrayList<Integer> boundTypes) {
        this(code, -1, reason, alertType, faqUrl, verifyUrl, boundTypes);
    }

    /**
     * The first three assignments are overwritten below, except that boundTypes becomes a new
     * list: entries from the argument are copied into it, so the caller's list is never shared,
     * and null leaves it empty.
     */
    private ApiError(int code, int resId, String reason, AlertType alertType, String faqUrl, String verifyUrl, ArrayList<Integer> boundTypes) {
        this.resId = -1;
        this.boundTypes = new ArrayList<>();
        this.alertType = AlertType.NO_ALERTER;
        this.code = code;
        this.resId = resId;
        this.reason = reason;
        this.alertType = alertType;
        this.faqUrl = faqUrl;
        this.verifyUrl = verifyUrl;
        if (boundTypes != null) {
            this.boundTypes.addAll(boundTypes);
        }
        this.netError = false;
    }

    /**
     * Returns this so an error can be built and flagged in one expression.
     */
    public ApiError setAsNetError() {
        this.netError = true;
        return this;
    }

    public boolean isNetError() {
        return this.netError;
    }

    public int getReasonId() {
        return this.resId;
    }

    public int getCode() {
        return this.code;
    }
}
