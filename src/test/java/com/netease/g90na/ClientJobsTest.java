/*
 * Robolectric tests that drive a running Client through the calls the engine makes, checking both
 * the Android side effects and the calls Client sends back. Each test gets a fresh RunningClient
 * from its field initializer and stops it in stop. NativeInterface.CALLS records each call to the
 * engine as a list of its name followed by its arguments, which count, RunningClient.received and
 * RunningClient.last inspect. Tests call idle after actions whose effects pass through the main
 * looper.
 */
package com.netease.g90na;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.LocaleList;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.netease.neox.NativeInterface;
import com.netease.neox.NeoXView;
import com.netease.unisdk.gmbridge.UnisdkNtGmBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Client's engine-facing jobs, called on the running Client as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class ClientJobsTest {
    /**
     * JUnit builds a new instance for each test, so each test starts its own client.
     */
    private final RunningClient run = RunningClient.start();
    private final Client client = run.client;

    @After
    public void stop() {
        // Stops this test's client after each test, whether it passed or failed.
        run.stop();
    }

    /**
     * Runs every task queued on the main looper, so posted UI work and its callbacks happen before
     * the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts recorded engine calls equal to the name followed by exactly these args, so
     * count("NativeOnVirtualKeyboardHidden") matches only calls with no arguments; it loops over a
     * copy of CALLS.
     */
    private static int count(String name, Object... args) {
        List<Object> call = new ArrayList<>(Arrays.asList(args));
        call.add(0, name);
        int n = 0;
        for (List<Object> c : new ArrayList<>(NativeInterface.CALLS)) {
            n += c.equals(call) ? 1 : 0;
        }
        return n;
    }

    /**
     * Searches only the direct children of the content view and answers the first instance of cls,
     * or null.
     */
    private <T extends View> T find(Class<T> cls) {
        ViewGroup content = client.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (cls.isInstance(content.getChildAt(i))) {
                return cls.cast(content.getChildAt(i));
            }
        }
        return null;
    }

    // Each type: its buttons (positive, neutral, negative) as caption and the MBB_* a click sends; null for none
    private static final Object[][] MESSAGE_BOXES = {
            {Client.MBT_OK, "Fine", Client.MBB_OK, null, null, null, null},
            {Client.MBT_OKCANCEL, "Fine", Client.MBB_OK, null, null, "Back", Client.MBB_CANCEL},
            {Client.MBT_ABORTRETRYIGNORE, "Abort", Client.MBB_ABORT, "Retry", Client.MBB_RETRY, "Ignore", Client.MBB_IGNORE},
            {Client.MBT_YESNOCANCEL, "Yes", Client.MBB_YES, "No", Client.MBB_NO, "Back", Client.MBB_CANCEL},
            {Client.MBT_YESNO, "Yes", Client.MBB_YES, null, null, "No", Client.MBB_NO},
            {Client.MBT_RETRYCANCEL, "Retry", Client.MBB_RETRY, null, null, "Back", Client.MBB_CANCEL},
    };

    @Test
    public void messageBoxShowsEachTypesButtonsAndSendsTheClickedOne() {
        // Ordered like the table's three button columns, so index b maps a column to its dialog
        // button.
        int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
        for (Object[] box : MESSAGE_BOXES) {
            // Each of the 6 types is shown 3 times, once per button, since a click closes the
            // dialog.
            for (int b = 0; b < 3; b++) {
                // "Fine" and "Back" are the captions passed for the OK and cancel buttons, which
                // is why the table expects them wherever those buttons appear.
                client.showMessageBox("Content", "Title", (Integer) box[0], "Fine", "Back");
                idle();
                AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
                assertTrue(dialog.isShowing());
                assertEquals("Title", shadowOf(dialog).getTitle().toString());
                assertEquals("Content", shadowOf(dialog).getMessage().toString());
                assertFalse(shadowOf(dialog).isCancelable());
                // A row holds the type, then a caption and code for each button, so button b's
                // caption sits at 1 + 2b and its code at 2 + 2b; for b = 2 in the OKCANCEL row
                // that is "Back" and MBB_CANCEL.
                String caption = (String) box[1 + 2 * b];
                if (caption == null) {
                    assertEquals(View.GONE, dialog.getButton(which[b]).getVisibility());
                    // An unused button has no click to check, so the dialog is just closed.
                    dialog.dismiss();
                    continue;
                }
                assertEquals(caption, dialog.getButton(which[b]).getText().toString());
                // Cleared right before the click so the equality below proves the click sent
                // exactly one call.
                NativeInterface.CALLS.clear();
                dialog.getButton(which[b]).performClick();
                idle();
                assertEquals(Arrays.asList(Arrays.<Object>asList("NativeOnMessageBoxButton", box[2 + 2 * b])), NativeInterface.CALLS);
                assertFalse(dialog.isShowing());
            }
        }
    }

    // The keyboard takes px from the bottom of the window's visible frame (here, the display's); then a layout pass
    private void keyboardHeight(int px) {
        // With a 1920 px decor, px 300 sets the display to 1620, and px 0 restores the full
        // height.
        View decor = client.getWindow().getDecorView();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(decor.getHeight() - px);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    @Test
    public void virtualKeyboardShowsHidesAndIsReported() {
        InputMethodManager imm = (InputMethodManager) client.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window gains focus as on a device, the game view holding it
        find(NeoXView.class).requestFocus();
        ((ShadowViewRootImpl) Shadow.extract(client.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        // Lets the focus change settle before the keyboard is asked for.
        idle();
        // Show and hide are checked on the input method manager's shadow, not through the layout
        // reports below.
        client.showVirtualKeyboard();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        client.hideVirtualKeyboard();
        assertFalse(shadowOf(imm).isSoftInputVisible());

        keyboardHeight(300);
        assertTrue(RunningClient.received("NativeOnVirtualKeyboardShown", 300));
        // Returning to full height reports the keyboard hidden once.
        keyboardHeight(0);
        assertEquals(1, count("NativeOnVirtualKeyboardHidden"));
        // A second layout at the same height must not report again, so the count stays 1.
        keyboardHeight(0);
        assertEquals(1, count("NativeOnVirtualKeyboardHidden"));
    }

    @Test
    public void inputViewIsPlacedAndHandsItsTextToTheEngine() {
        // Hint, then 0, then a boolean that is false for the borderless input below, the box as
        // left, top, width and height in px, text size and color; the asserts below check each of
        // these on the EditText.
        assertTrue(client.showInputView("Your name", 0, true, 10, 20, 200, 40, 30f, Color.RED));
        idle();
        EditText edit = find(EditText.class);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) edit.getLayoutParams();
        assertEquals(View.VISIBLE, edit.getVisibility());
        // The box becomes the margins and size of the EditText's FrameLayout params.
        assertEquals(Arrays.asList(10, 20, 200, 40), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        assertEquals("Your name", edit.getHint().toString());
        assertEquals(30f, edit.getTextSize(), 0f);
        assertEquals(Color.RED, edit.getCurrentTextColor());

        // A zero box is expected to stretch the field to its parent's width.
        client.setInputViewLocation(0, 0, 0, 0);
        idle();
        lp = (FrameLayout.LayoutParams) edit.getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp.width);
        edit.setText("Alice");
        // Pressing Done hands the text to the engine with true and hides the field.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertTrue(RunningClient.received("NativeOnInputFinished", "Alice", true));
        assertEquals(View.GONE, edit.getVisibility());

        // A borderless input ends, unconfirmed, when the keyboard closes
        client.showInputView("Bob", 0, false, 10, 20, 200, 40, 30f, Color.RED);
        idle();
        // The keyboard opening and then closing, with no Done, is what ends the borderless input
        // with false.
        keyboardHeight(300);
        keyboardHeight(0);
        assertTrue(RunningClient.received("NativeOnInputFinished", "Bob", false));
    }

    @Test
    public void typedCharactersReachTheEngineOneByOne() {
        // This KeyEvent constructor builds an ACTION_MULTIPLE event carrying a string; each
        // character is expected as its own NativeOnChar with its code, 104 for 'h' and 233 for
        // 'é'.
        client.dispatchKeyEvent(new KeyEvent(0, "hé", 0, 0));
        // Only the last two calls are compared, so earlier calls do not matter.
        assertEquals(Arrays.asList(Arrays.asList("NativeOnChar", (int) 'h'), Arrays.asList("NativeOnChar", (int) 'é')),
                NativeInterface.CALLS.subList(NativeInterface.CALLS.size() - 2, NativeInterface.CALLS.size()));
    }

    @Test
    public void settingsAreKeptInNeoxConfig() {
        // Seeds the neox_config preferences that the settings getters below read.
        client.getSharedPreferences("neox_config", Context.MODE_PRIVATE).edit()
                .putBoolean("need_remove_shader_cache", true).putBoolean("fps", false).apply();
        // The stored false wins over the default true; for a missing key the default is answered.
        assertFalse(client.getNeoXConfig("fps", true));
        assertTrue(client.getNeoXConfig("other", true));
        // getNeoXConfigs is a flat array of key then value as text, so 4 entries are the two
        // seeded pairs, each value right after its key.
        List<String> configs = Arrays.asList(client.getNeoXConfigs());
        assertEquals(4, configs.size());
        assertEquals("true", configs.get(configs.indexOf("need_remove_shader_cache") + 1));
        assertEquals("false", configs.get(configs.indexOf("fps") + 1));
        assertTrue(client.NeedRemoveShaderCache());

        Point real = new Point();
        client.getWindowManager().getDefaultDisplay().getRealSize(real);
        // getRealSize first answers the display's real size, whose width is also found stored as
        // RealWidth; after SaveResolutionToSharedPreferences it answers the saved 1280 x 720.
        assertEquals(real, client.getRealSize());
        assertEquals(real.x, client.getSharedPreferences("neox_config", Context.MODE_PRIVATE).getInt("RealWidth", 0));
        client.SaveResolutionToSharedPreferences(1280, 720);
        assertEquals(new Point(1280, 720), client.getRealSize());
    }

    @Test
    public void deviceFactsAreWhatTheDeviceSays() {
        // READ_PHONE_STATE is granted so the telephony getters below answer the shadow's
        // identifiers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) client.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("356938035643809");
        shadowOf(tm).setSubscriberId("460001234567890");
        shadowOf(tm).setLine1Number("+8613800000000");
        assertEquals("g90na_global", client.getDistroId());
        assertFalse(client.isRunningOnEmulator());
        assertEquals("com.netease.g90na", client.getClientPackageName());
        assertEquals("356938035643809", client.getUDID());
        assertFalse(client.isDeviceRooted());
        assertTrue(client.getIpInfo().matches("|[0-9.]+@[0-9.]+"));
        assertEquals("460001234567890", client.getIMSI());
        assertEquals("+8613800000000", client.getPhoneNumber());
        ConnectivityManager cm = (ConnectivityManager) client.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Expected to equal the type of the network the connectivity service reports as active.
        assertEquals(cm.getActiveNetworkInfo().getType(), client.getNetworkType());
        assertFalse(client.isTablet());
        assertEquals(0, client.getRotation());
        assertEquals(Build.MODEL, client.getDeviceModel());
        assertEquals("[]", client.getRunningProcesses());
        assertEquals(LocaleList.getDefault().get(0).getCountry(), client.getCountryCode());
        assertEquals(LocaleList.getDefault().get(0).getLanguage(), client.getLanguageCode());
        assertEquals(50f, client.getBatteryLevel(), 0f); // no battery broadcast
        assertFalse(client.isApplicationBroughtToBackground());
        assertEquals("Retry", client.getValue("string", "neox_retry"));
        assertEquals(client.getFilesDir().getPath(), client.getValue("string", "neox_root")); // the root RunningClient set
        assertNull(client.getValue("string", "no_such_name"));
    }

    @Test
    public void deviceFactsFollowTheDevice() {
        // goldfish is the hardware name of the stock Android emulator, and test-keys marks a build
        // signed with test keys; each turns its check to true.
        ShadowBuild.setHardware("goldfish");
        ShadowBuild.setTags("test-keys");
        assertTrue(client.isRunningOnEmulator());
        assertTrue(client.isDeviceRooted());
        shadowOf(client.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // ROTATION_270 is expected back in degrees.
        assertEquals(270, client.getRotation());
        ConnectivityManager cm = (ConnectivityManager) client.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // No active network is reported as -1.
        assertEquals(-1, client.getNetworkType());
        // Level 20 of scale 50 is 40 percent; with the charging status set as well, the expected
        // reading is 140.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 20)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        // Sent sticky so it is still delivered to a receiver registered later.
        client.sendStickyBroadcast(battery);
        assertEquals(140f, client.getBatteryLevel(), 0.01f);
    }

    // What the telephony service does on a data-connection change: calls each listener registered for it
    private static void dataConnectionChanged(TelephonyManager tm, int state) {
        // getListenersForFlags is reached by reflection and yields the listeners registered for
        // data-connection state.
        Iterable<PhoneStateListener> listeners = ReflectionHelpers.callInstanceMethod(shadowOf(tm), "getListenersForFlags",
                ReflectionHelpers.ClassParameter.from(int.class, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE));
        for (PhoneStateListener listener : listeners) {
            // Only the state varies between calls and the type is always LTE; the tests set the
            // actual active network on the connectivity shadow.
            listener.onDataConnectionStateChanged(state, TelephonyManager.NETWORK_TYPE_LTE);
        }
    }

    @Test
    public void networkChangeIsReportedOnceWithConnectivityTypes() {
        ConnectivityManager cm = (ConnectivityManager) client.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) client.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // While mobile stays the active type, no NativeOnNetworkChanged is reported.
        dataConnectionChanged(tm, TelephonyManager.DATA_CONNECTED);
        assertNull(RunningClient.last("NativeOnNetworkChanged"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Mobile data going down while on Wi-Fi: one change, mobile to Wi-Fi
        dataConnectionChanged(tm, TelephonyManager.DATA_DISCONNECTED);
        // A second event with the same active network reports nothing new, so the count stays 1.
        dataConnectionChanged(tm, TelephonyManager.DATA_DISCONNECTED);
        // The arguments are the previous type and then the new one.
        assertEquals(1, count("NativeOnNetworkChanged", ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI));
        // Wi-Fi to none to Ethernet
        shadowOf(cm).setActiveNetworkInfo(null);
        // No active network counts as type -1.
        dataConnectionChanged(tm, TelephonyManager.DATA_DISCONNECTED);
        assertTrue(RunningClient.received("NativeOnNetworkChanged", ConnectivityManager.TYPE_WIFI, -1));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        dataConnectionChanged(tm, TelephonyManager.DATA_DISCONNECTED);
        assertEquals(Arrays.asList("NativeOnNetworkChanged", -1, ConnectivityManager.TYPE_ETHERNET),
                RunningClient.last("NativeOnNetworkChanged"));
    }

    @Test
    public void screenOrientationKeepOnAndBrightness() {
        // true asks for either landscape direction by sensor; false fixes portrait.
        client.setLandscape(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, client.getRequestedOrientation());
        client.setLandscape(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, client.getRequestedOrientation());

        // The keep-screen-on window flag is already set before any call.
        assertTrue((client.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        client.setKeepScreenOn(false);
        assertEquals(0, client.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        client.setKeepScreenOn(true);
        assertTrue((client.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        client.setBrightness(0.5f);
        // 0.5 of 255 is 127.5, stored as 127 and read back as 127/255, about 0.498.
        assertEquals(127, Settings.System.getInt(client.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals(127 / 255f, client.getBrightness(), 0.001f);
        // A negative value is expected to switch the system to automatic brightness and make
        // getBrightness answer about -0.498.
        client.setBrightness(-1f);
        assertEquals(-127 / 255f, client.getBrightness(), 0.001f);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(client.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }

    @Test
    public void vibrationAndClipboard() {
        Vibrator vibrator = (Vibrator) client.getSystemService(Context.VIBRATOR_SERVICE);
        // 2000 ms leaves the vibrator off while 300 ms runs it, so the longer request does not
        // reach the vibrator.
        client.startVibrate(2000);
        assertFalse(shadowOf(vibrator).isVibrating());
        client.startVibrate(300);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        client.stopVibrate();
        assertFalse(shadowOf(vibrator).isVibrating());

        // An empty clipboard reads as null.
        assertNull(client.getClipboardText());
        client.setClipboardText("gift code 42");
        assertEquals("gift code 42", client.getClipboardText());
    }

    @Test
    public void openUrlAndSmsStartTheirHandlers() {
        // checkActivities(true) makes a start fail when no activity resolves the intent, so both
        // openers answer false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(client.openURL("https://example.org/news"));
        assertFalse(client.openSMS("hello"));
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.org/news"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        // Registering a browser for the view intent lets openURL succeed and start it with the
        // same URI.
        shadowOf(client.getPackageManager()).addResolveInfoForIntent(view, browser);
        assertTrue(client.openURL("https://example.org/news"));
        assertEquals(view.getData(), shadowOf(client).getNextStartedActivity().getData());

        // With the check off every start succeeds, so the SMS intent can be inspected.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertTrue(client.openSMS("hello"));
        Intent sms = shadowOf(client).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The number is fixed in the smsto URI and the text travels as sms_body.
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
    }

    @Test
    public void permissionRequestResultReachesTheEngine() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        String[] both = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        // Static call that acts on the running client, made while both permissions are denied.
        Client.requestPermissionList(both, 7);
        assertArrayEquals(both, shadowOf(client).getLastRequestedPermission().requestedPermissions);
        assertEquals(7, shadowOf(client).getLastRequestedPermission().requestCode);
        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        // The result is delivered by hand, one permission granted and one denied, as if the system
        // had answered the request.
        client.onRequestPermissionsResult(7, both, results);
        // The recorded call lists the name, then request code, permissions and results, hence
        // indices 1 to 3.
        List<Object> call = RunningClient.last("NativeOnRequestPermissionsResult");
        assertEquals(7, call.get(1));
        assertArrayEquals(both, (String[]) call.get(2));
        assertArrayEquals(results, (int[]) call.get(3));
    }

    @Test
    public void permissionsGrantedDeniedAndWithRationale() {
        String camera = Manifest.permission.CAMERA, audio = Manifest.permission.RECORD_AUDIO;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(audio);
        assertTrue(Client.checkPermission(camera) && client.checkPermissionSelf(camera));
        assertFalse(Client.checkPermission(audio));
        assertFalse(Client.checkPermissionAll(new String[]{camera, audio}));
        assertTrue(Client.checkPermissionAll(new String[]{camera}));

        // checkAndRequest answers 1 for granted with no request made, 0 after requesting, and -1
        // when a rationale should be shown.
        assertEquals(1, Client.checkAndRequestPermission(camera, 1));
        assertNull(shadowOf(client).getLastRequestedPermission());
        assertEquals(1, Client.checkAndRequestPermissionList(new String[]{camera}, 1));
        assertNull(shadowOf(client).getLastRequestedPermission());
        assertEquals(0, Client.checkAndRequestPermission(audio, 2));
        assertEquals(2, shadowOf(client).getLastRequestedPermission().requestCode);
        // One denied permission in the list makes the whole call request with its code.
        assertEquals(0, Client.checkAndRequestPermissionList(new String[]{camera, audio}, 3));
        assertEquals(3, shadowOf(client).getLastRequestedPermission().requestCode);
        client.requestPermissionSelf(audio, 4);
        assertEquals(4, shadowOf(client).getLastRequestedPermission().requestCode);

        shadowOf(client.getPackageManager()).setShouldShowRequestPermissionRationale(audio, true);
        assertEquals(-1, Client.checkAndRequestPermission(audio, 5));
        assertEquals(-1, Client.checkAndRequestPermissionList(new String[]{camera, audio}, 6));
        // The rationale calls request nothing, so the last request is still code 4 from
        // requestPermissionSelf.
        assertEquals(4, shadowOf(client).getLastRequestedPermission().requestCode);
    }

    @Test
    public void webViewOpensThePageAndIsRemoved() {
        client.openWebView("https://example.org/help");
        idle();
        WebView web = find(WebView.class);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("https://example.org/help", shadowOf(web).getLastLoadedUrl());
        client.removeWebView();
        idle();
        // The test keeps its reference, so after removeWebView it checks that same view for GONE.
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test
    public void gmPagesAskTheEngineForTheirToken() {
        client.showGMFloatButton("u1", "secret");
        // UnisdkNtGmBridge keeps its state in static fields, read here by reflection.
        assertTrue((Boolean) ReflectionHelpers.getStaticField(UnisdkNtGmBridge.class, "floatBtnVisible"));
        assertEquals("secret", ReflectionHelpers.getStaticField(UnisdkNtGmBridge.class, "message"));
        // A token given before the page asks for it is handed over when it does
        client.setGMBridgeToken("t1", "role1");
        idle();
        assertEquals("role1", ReflectionHelpers.getStaticField(UnisdkNtGmBridge.class, "roleId"));
        client.openGMWebView("u1");
        assertEquals("u1", ReflectionHelpers.getStaticField(UnisdkNtGmBridge.class, "openedPage"));
        // The early token t1 reaches the page when it opens, and the engine gets one
        // NativeOnGMBridgeTokenOverdue call.
        assertEquals("t1", ReflectionHelpers.getStaticField(UnisdkNtGmBridge.class, "token"));
        assertEquals(1, count("NativeOnGMBridgeTokenOverdue"));
        // A later token replaces the page's token.
        client.setGMBridgeToken("t2", "role1");
        idle();
        assertEquals("t2", ReflectionHelpers.getStaticField(UnisdkNtGmBridge.class, "token"));

        // A full URL is opened as given.
        client.openGMWebView("https://example.org/gm");
        assertEquals("https://example.org/gm", ReflectionHelpers.getStaticField(UnisdkNtGmBridge.class, "openedPage"));
    }

    @Test
    public void restartRelaunchesThroughLauncherAndStartInfoIsKept() throws Exception {
        client.setUserStartInfo("{\"from\":\"push\"}");
        assertEquals("{\"from\":\"push\"}", client.getUserStartInfo());
        assertEquals("{\"from\":\"push\"}", Launcher.m_user_info);
        // Launcher.m_user_info is static and outlives this test, so it is cleared here.
        Launcher.m_user_info = null;

        client.restart();
        // Waits until a Client screen appears in run's records, then expects a Launcher as the
        // first record.
        run.runUntil(() -> run.lastScreen(Client.class) != null);
        assertTrue(run.screens.get(0) instanceof Launcher);
    }
}
