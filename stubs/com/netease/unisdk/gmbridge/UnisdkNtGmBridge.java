// Stand-in for the UniSDK GM bridge (the in-game help/GM pages and their float button).
package com.netease.unisdk.gmbridge;

import android.app.Activity;
import android.content.Intent;

public class UnisdkNtGmBridge {
    public interface ITokenSetter {
        void setToken(String token);
    }

    public interface IAsynTokenRequest {
        void getToken(ITokenSetter tokenSetter);
    }

    static IAsynTokenRequest tokenRequest;
    static String uid, roleId, token, openedPage, message;
    static boolean showFloatWindowWhenInit, floatBtnVisible;

    public static void ntInit(Activity activity, String uid, IAsynTokenRequest request) {
        UnisdkNtGmBridge.uid = uid;
        tokenRequest = request;
        floatBtnVisible = showFloatWindowWhenInit;
    }

    // The page asks the game for a token when it opens.
    public static void ntOpenGMPage() {
        openedPage = uid;
        if (tokenRequest != null) {
            tokenRequest.getToken(new ITokenSetter() {
                @Override
                public void setToken(String t) {
                    token = t;
                }
            });
        }
    }

    public static void ntOpenGMPage(String url) {
        openedPage = url;
    }

    public static void setShowFloatWindowWhenInit(boolean show) {
        showFloatWindowWhenInit = show;
    }

    public static void ntSetFloatBtnVisible(boolean visible) {
        floatBtnVisible = visible;
    }

    public static void ntReceiveMessage(String msg) {
        message = msg;
    }

    public static void ntSetRoleId(String id) {
        roleId = id;
    }

    public static void ntOnPause() {
    }

    public static void ntOnResume() {
    }

    public static void ntOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void ntDestroy() {
        tokenRequest = null;
        uid = null;
        token = null;
        floatBtnVisible = false;
    }
}
