/*
 * Requests an Amazon login token through the Amazon identity SDK and reports the outcome on an
 * AuthCallback. The scopes it asks for come from the account ids that the current login response
 * lists for the AMAZON type. The SDK listener turns its result into onSuccess with the user id and
 * access token, or into onFailure(-1).
 */
package com.netease.mpay.oversea.oauth;

import android.app.Activity;
import android.text.TextUtils;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.storage.model.LoginType;

import java.util.ArrayList;

import javax.annotation.Nullable;

public class AmazonAuth {

    /**
     * Maps the recognised strings among the AMAZON account ids to profile scopes and ignores any
     * other string. If the list is null or empty, or nothing matches, only the profile scope is
     * requested, so the returned array is never empty. Example: ids ["postal_code", "email"] give
     * just the postal code scope.
     */
    private Scope[] buildScopes() {
        ArrayList<Scope> scopes = new ArrayList<>();
        ArrayList<String> scopeStrings = MpayLoginManager.getInstance().getLoginResponse().getAccountIds(LoginType.AMAZON);
        if (scopeStrings != null && !scopeStrings.isEmpty()){
            if (scopeStrings.contains("profile")){
                scopes.add(ProfileScope.profile());
            }
            if (scopeStrings.contains("profile:user_id")){
                scopes.add(ProfileScope.userId());
            }
            if (scopeStrings.contains("postal_code")){
                scopes.add(ProfileScope.postalCode());
            }
        }
        if (scopes.size()<1){
            scopes.add(ProfileScope.profile());
        }
        return scopes.toArray(new Scope[scopes.size()]);
    }

    public void authorize(final Activity context, @Nullable final AuthCallback callback) {
        // Both outcomes come back through the anonymous listener below. With a null callback,
        // nothing is reported either way.
        AuthorizationManager.getToken(context, buildScopes(), new Listener<AuthorizeResult, AuthError>() {
            @Override
            public void onSuccess(AuthorizeResult result) {
                handleResult(result);
            }

            @Override
            public void onError(AuthError v) {
                handleError(v);
            }

            private void handleError(AuthError authError) {
                if (callback != null) {
                    // The SDK's error details are dropped, and every failure is reported as -1.
                    callback.onFailure(-1);
                }
            }

            private void handleResult(AuthorizeResult result) {
                // A result counts as success only with a non-empty access token. The uid stays
                // null when the result carries no user, and it is passed on as null.
                if (result != null && !TextUtils.isEmpty(result.getAccessToken())) {
                    String accessToken = result.getAccessToken();
                    String uid = null;
                    if (result.getUser() != null) {
                        uid = result.getUser().getUserId();
                    }
                    if (callback != null) {
                        callback.onSuccess(uid, accessToken);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(-1);
                    }
                }

            }
        });
    }
}
