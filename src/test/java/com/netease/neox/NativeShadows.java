/*
 * Robolectric shadows that take the place of the static native methods on the engine's plugin and
 * log classes. Each implementation passes its name and arguments to NativeInterface.record, which
 * tests read back from NativeInterface.CALLS. NativeOnCrash alone returns a value: the crashFiles
 * array a test sets beforehand. reset clears both the record and crashFiles. Each nested class is
 * bound to one class by @Implements, and a method is replaced only where its name and parameter
 * types match the real one.
 */
package com.netease.neox;

import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SkuDetailsInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the engine's native library under Robolectric: each native method of the project's
 * own files records its call (name and arguments) in NativeInterface.CALLS, as the engine stand-in
 * does. robolectric.properties applies these shadows to every test.
 */
public class NativeShadows {
    /** What the next NativeOnCrash answers. */
    public static String[] crashFiles;

    /** Clears the recorded calls and the answers set by earlier tests. */
    public static void reset() {
        // Both are static, so what one test leaves here is seen by the next unless this runs.
        NativeInterface.CALLS.clear();
        crashFiles = null;
    }

    /**
     * Robolectric routes each static call on PluginNeoXUniSDK that has a matching signature to the
     * method here instead of the native library.
     */
    @Implements(PluginNeoXUniSDK.class)
    public static class UniSDK {
        @Implementation
        protected static void NativeOnFinishInit(int ret) {
            NativeInterface.record("NativeOnFinishInit", ret);
        }

        @Implementation
        protected static void NativeOnProtocolFinish(int retcode) {
            NativeInterface.record("NativeOnProtocolFinish", retcode);
        }

        @Implementation
        protected static void NativeOnLoginDone(int ret) {
            NativeInterface.record("NativeOnLoginDone", ret);
        }

        @Implementation
        protected static void NativeOnLogoutDone(int ret) {
            NativeInterface.record("NativeOnLogoutDone", ret);
        }

        @Implementation
        protected static void NativeOnOrderCheckDone(OrderInfo order) {
            NativeInterface.record("NativeOnOrderCheckDone", order);
        }

        @Implementation
        protected static void NativeOnOrderConsumeDone(OrderInfo order) {
            NativeInterface.record("NativeOnOrderConsumeDone", order);
        }

        @Implementation
        protected static void NativeOnOpenExitViewFailed() {
            // With no arguments only the name is recorded; CrashHunterTest looks such a call up as
            // a one-element list.
            NativeInterface.record("NativeOnOpenExitViewFailed");
        }

        @Implementation
        protected static void NativeOnContinueGame() {
            NativeInterface.record("NativeOnContinueGame");
        }

        @Implementation
        protected static void NativeOnExitApp() {
            NativeInterface.record("NativeOnExitApp");
        }

        @Implementation
        protected static void NativeOnWebViewNativeCall(String jsonObjectParam, String returnMethod) {
            NativeInterface.record("NativeOnWebViewNativeCall", jsonObjectParam, returnMethod);
        }

        @Implementation
        protected static void NativeOnCodeScannerFinish(int retcode, String code_info) {
            NativeInterface.record("NativeOnCodeScannerFinish", retcode, code_info);
        }

        @Implementation
        protected static void NativeOnShareFinished(String channelId, boolean success, String msg) {
            // success is recorded between channelId and msg, keeping the signature's order.
            NativeInterface.record("NativeOnShareFinished", channelId, success, msg);
        }

        @Implementation
        protected static void NativeOnApplyFriendFinished(boolean success) {
            NativeInterface.record("NativeOnApplyFriendFinished", success);
        }

        @Implementation
        protected static void NativeOnQueryFriendListFinished(AccountInfo[] friends) {
            // The cast keeps the array as a single recorded argument; passed bare, an array would
            // fill the varargs itself and each friend would be recorded separately.
            NativeInterface.record("NativeOnQueryFriendListFinished", (Object) friends);
        }

        @Implementation
        protected static void NativeOnQueryFriendListInGameFinished(AccountInfo[] friends) {
            NativeInterface.record("NativeOnQueryFriendListInGameFinished", (Object) friends);
        }

        @Implementation
        protected static void NativeOnQueryAvailablesInviteesFinished(AccountInfo[] friends) {
            NativeInterface.record("NativeOnQueryAvailablesInviteesFinished", (Object) friends);
        }

        @Implementation
        protected static void NativeOnInviteFriendListFinished(String[] successUsers) {
            // A String[] is an Object[] as well, so the same cast is needed to record the users as
            // one argument.
            NativeInterface.record("NativeOnInviteFriendListFinished", (Object) successUsers);
        }

        @Implementation
        protected static void NativeOnInviterListFinished(AccountInfo[] inviters) {
            NativeInterface.record("NativeOnInviterListFinished", (Object) inviters);
        }

        @Implementation
        protected static void NativeOnQueryMyAccountFinished(AccountInfo me) {
            NativeInterface.record("NativeOnQueryMyAccountFinished", me);
        }

        @Implementation
        protected static void NativeOnIsDarenUpdated(boolean success) {
            NativeInterface.record("NativeOnIsDarenUpdated", success);
        }

        @Implementation
        protected static void NativeOnQuerySkuDetailsFinished(SkuDetailsInfo[] details) {
            NativeInterface.record("NativeOnQuerySkuDetailsFinished", (Object) details);
        }

        @Implementation
        protected static void NativeOnQuerySkuDetailsFinished2(String results) {
            // This variant takes the results as one string, so no cast is needed.
            NativeInterface.record("NativeOnQuerySkuDetailsFinished2", results);
        }

        @Implementation
        protected static void NativeOnQueryRankFinished(AccountInfo[] infos) {
            NativeInterface.record("NativeOnQueryRankFinished", (Object) infos);
        }

        @Implementation
        protected static void NativeOnUpdateRankFinished(boolean success) {
            NativeInterface.record("NativeOnUpdateRankFinished", success);
        }

        @Implementation
        protected static void NativeOnUpdateAchievement(boolean success) {
            NativeInterface.record("NativeOnUpdateAchievement", success);
        }

        @Implementation
        protected static void NativeOnFailure(int functionID, String result) {
            // functionID comes first, then the result string, in the recorded arguments as in the
            // signature.
            NativeInterface.record("NativeOnFailure", functionID, result);
        }

        @Implementation
        protected static void NativeOnSuccess(int functionID, String result) {
            NativeInterface.record("NativeOnSuccess", functionID, result);
        }

        @Implementation
        protected static void NativeOnSendPushNotificationFinished(boolean success) {
            NativeInterface.record("NativeOnSendPushNotificationFinished", success);
        }

        @Implementation
        protected static void NativeOnSendLocalNotificationFinished(int id) {
            NativeInterface.record("NativeOnSendLocalNotificationFinished", id);
        }

        @Implementation
        protected static void NativeOnGetUserPushFinished(boolean status) {
            NativeInterface.record("NativeOnGetUserPushFinished", status);
        }

        @Implementation
        protected static void NativeOnCancelLocalPushFinished(boolean success) {
            NativeInterface.record("NativeOnCancelLocalPushFinished", success);
        }

        @Implementation
        protected static void NativeOnCodeCreateDone(String path) {
            NativeInterface.record("NativeOnCodeCreateDone", path);
        }

        @Implementation
        protected static void NativeOnSetUserPushFinished(boolean status) {
            NativeInterface.record("NativeOnSetUserPushFinished", status);
        }

        @Implementation
        protected static void NativeOnExtendFuncCall(String data) {
            // The two extension calls are recorded under different names, so a test can tell which
            // one fired.
            NativeInterface.record("NativeOnExtendFuncCall", data);
        }

        @Implementation
        protected static void NativeOnDLExtendFuncCall(String data) {
            NativeInterface.record("NativeOnDLExtendFuncCall", data);
        }
    }

    /**
     * Bound to the crash plugin; its only native method gives the crash code the file paths to
     * attach.
     */
    @Implements(PluginCrashHunter.class)
    public static class CrashHunter {
        @Implementation
        protected static String[] NativeOnCrash() {
            NativeInterface.record("NativeOnCrash");
            // Returns the array itself, or null when no test has set one since the last reset.
            return crashFiles;
        }
    }

    @Implements(PluginNeoXHardwarePerf.class)
    public static class HardwarePerf {
        @Implementation
        protected static void NativeOnHardWarePerfUpdated(String strXml) {
            // The report arrives as one string and is recorded unchanged.
            NativeInterface.record("NativeOnHardWarePerfUpdated", strXml);
        }
    }

    /**
     * Named Log but bound to NXLog; its three logging entry points are recorded instead of
     * reaching native code.
     */
    @Implements(NXLog.class)
    public static class Log {
        @Implementation
        protected static void NativeLogError(String message) {
            NativeInterface.record("NativeLogError", message);
        }

        @Implementation
        protected static void NativeLogWarning(String message) {
            NativeInterface.record("NativeLogWarning", message);
        }

        @Implementation
        protected static void NativeLog(int level, String message) {
            // Level first, then message, as in the signature.
            NativeInterface.record("NativeLog", level, message);
        }
    }
}
