// Stand-in for the DMM OLG ID SDK's initialisation error.
package com.dmm.android.sdk.olgid.error;

public class DmmOlgIdInitializeException extends Exception {
    public DmmOlgIdInitializeException(String message) {
        super(message);
    }
}
