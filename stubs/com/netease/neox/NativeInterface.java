// Stand-in for the NeoX engine's native interface: records each call (name and arguments) in CALLS.
package com.netease.neox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NativeInterface {
    /** Each call as its name followed by its arguments. */
    public static final List<List<Object>> CALLS = Collections.synchronizedList(new ArrayList<List<Object>>());

    public static void record(String name, Object... args) {
        List<Object> call = new ArrayList<>();
        call.add(name);
        call.addAll(Arrays.asList(args));
        CALLS.add(call);
    }

    public static void Dummy() { record("Dummy"); }
    public static void NativeOnWindowSizeChanged() { record("NativeOnWindowSizeChanged"); }
    public static void NativeOnVirtualKeyboardShown(int height) { record("NativeOnVirtualKeyboardShown", height); }
    public static void NativeOnVirtualKeyboardHidden() { record("NativeOnVirtualKeyboardHidden"); }
    public static void NativeOnNetworkChanged(int oldType, int newType) { record("NativeOnNetworkChanged", oldType, newType); }
    public static void NativeUpdateProfileInfo(String cpu, String rss) { record("NativeUpdateProfileInfo", cpu, rss); }
    public static void NativeOnChar(int c) { record("NativeOnChar", c); }
    public static void NativeOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        record("NativeOnRequestPermissionsResult", requestCode, permissions, grantResults);
    }
    public static void NativeOnGMBridgeTokenOverdue() { record("NativeOnGMBridgeTokenOverdue"); }
    public static void NativeOnUserAcceptProtocol() { record("NativeOnUserAcceptProtocol"); }
    public static void NativeOnMessageBoxButton(int button) { record("NativeOnMessageBoxButton", button); }
    public static void NativeOnPickResult(int code, String small, String big) { record("NativeOnPickResult", code, small, big); }
    // Added with Client's helpers: InputView's finished text, NeoXLocationManager's fixes.
    public static void NativeOnInputFinished(String text, boolean confirmed) { record("NativeOnInputFinished", text, confirmed); }
    public static void NativeOnLocationUpdated(double latitude, double longitude) { record("NativeOnLocationUpdated", latitude, longitude); }
}
