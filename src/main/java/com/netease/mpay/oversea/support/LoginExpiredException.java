/*
 * An API call exception carrying an ApiError. Code 2002 marks an expired login, and codes 100 and
 * 2003 count as recoverable.
 */
package com.netease.mpay.oversea.support;

import android.app.Activity;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;

public class LoginExpiredException extends ApiCallException {
    public LoginExpiredException(ApiError error) {
        super(error);
    }

    public static void throwExpired(Activity activity) throws LoginExpiredException {
        // Always throws, using the localized login-expired message as the error text.
        throw new LoginExpiredException(new ApiError(2002, activity.getString(R.string.netease_mpay_oversea__login_expired)));
    }

    public boolean isExpired() {
        return getError().code == 2002;
    }

    public boolean isRecoverable() {
        int code= getError().code;
        return 100 ==  code || 2003 == code;
    }
}
