package com.netease.mpay.oversea.task;

import com.netease.mpay.oversea.task.modules.ApiCallException;

public class ErrorUtils {

    // Network failures and server codes 102 / 5000 are all reported as 10002
    public static int getErrorCode(ApiCallException e) {

        if (e instanceof ApiCallException.ApiNetworkException) {
            return 10002;
        } else {
            int code = e.getError().code;
            if (code == 102 || code == 5000) {
                return 10002;
            } else {
                return code;
            }
        }
    }

    /**
     * Both 100 and 2002 count as success.
     */
    public static boolean isSuccessCode(int code) {
        switch (code) {
            case 100:
            case 2002:
                return true;
        }
        return false;
    }

    /**
     * 2003 is treated as a conflict, separate from success and failure.
     */
    public static boolean isConflictCode(int code) {
        return 2003 == code;
    }

    /**
     * Codes after which the user is logged out: success-class or conflict.
     */
    public static boolean isLogoutCode(int code) {
        return isSuccessCode(code) || isConflictCode(code);
    }

}
