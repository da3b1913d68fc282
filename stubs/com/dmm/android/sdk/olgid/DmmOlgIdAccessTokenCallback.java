// Stand-in for the DMM OLG ID SDK's session callback.
package com.dmm.android.sdk.olgid;

public interface DmmOlgIdAccessTokenCallback {
    enum Kind {
        PUBLISH_INTERNAL_SESSION
    }

    enum ErrorKind {
        REQUIRE_LOGIN, ACCESS_TOKEN_EXPIRED
    }

    void onSuccess(DmmOlgId dmmOlgId, Kind kind);

    void onFailure(DmmOlgId dmmOlgId, Kind kind, ErrorKind errorKind);

    void onApiFailure(DmmOlgId dmmOlgId, Kind kind, String errorCode, String errorFullMessage);
}
