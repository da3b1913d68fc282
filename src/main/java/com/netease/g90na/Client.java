/*
 * An Android activity that hosts the native game engine and gives it device services: input,
 * screen and display data, permissions, notifications, voice, video, web pages, clipboard,
 * brightness, battery and network information. onCreate must run first, because it sets the static
 * context and target-SDK version that the static permission helpers read, obtains the engine view
 * that the keyboard helpers use, and installs the layout and telephony listeners. Results go back
 * to native code through NativeInterface callbacks, and many calls hop to the UI thread with
 * runOnUiThread. Settings persist in the "neox_config" preferences, and several helper objects are
 * created lazily on first use and then reused.
 */
package com.netease.g90na;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.netease.neox.NativeInterface;
import com.netease.neox.NeoXClient;
import com.netease.neox.NeoXView;
import com.netease.neox.PluginApp;
import com.netease.neox.PluginCrashHunter;
import com.netease.neox.PluginManager;
import com.netease.neox.PluginNeoXHardwarePerf;
import com.netease.neox.PluginNeoXUniSDK;
import com.netease.neox.PluginNeoXView;
import com.netease.neox.PushHelper;
import com.netease.pushclient.PushManager;
import com.netease.unisdk.gmbridge.UnisdkNtGmBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Client extends NeoXClient
{
    // for message box
    static final int MBB_OK = 0;
    /**
     * Button codes reported to NativeInterface.NativeOnMessageBoxButton when the user clicks a
     * showMessageBox button; the native side tells clicks apart by these values.
     */
    static final int MBB_CANCEL = 1;
    static final int MBB_YES = 2;
    static final int MBB_NO = 3;
    static final int MBB_RETRY = 4;
    static final int MBB_ABORT = 5;
    static final int MBB_IGNORE = 6;
    // for message box button type
    static final int MBT_OK = 0;
    /**
     * Layout selectors for the msg_button_type argument of showMessageBox; a value outside this
     * set falls back to a single OK button.
     */
    static final int MBT_OKCANCEL = 1;
    static final int MBT_ABORTRETRYIGNORE = 2;
    static final int MBT_YESNOCANCEL = 3;
    static final int MBT_YESNO = 4;
    static final int MBT_RETRYCANCEL = 5;

    /**
     * Static, so getCancelAllTime can read the time of the last cancelAllNotifications call
     * without an instance; it stays 0 until that first call.
     */
    private static long m_cancel_all_time;
    /**
     * Engine settings store; holds NeoXRoot, RealWidth/RealHeight, need_remove_shader_cache and
     * the boolean flags listed by getNeoXConfigs.
     */
    private SharedPreferences m_neox_config;
    private SharedPreferences m_neox_notif;
    private NeoXView m_view = null;
    private String m_neox_root = null;
    /**
     * Last root-view size seen by the global layout listener; a mismatch there means the window
     * was resized rather than a keyboard change.
     */
    private int m_root_view_height = 0;
    private int m_root_view_width = 0;
    /**
     * Set while the layout listener believes the soft keyboard is up, so the hidden callback fires
     * only on a shown-to-hidden transition.
     */
    private boolean m_is_vkb_shown = false;
    private InputView m_input_view = null;
    Handler m_profile_info_timerHandler = null;
    Runnable m_profile_info_timerRunnable = null;
    boolean m_profile_have_runnable = false;
    private String m_dump_game = "g90na";
    private String m_dump_appkey = "YOUR_APP_KEY";
    private String m_dump_game_version = "unknown";
    private String m_dump_basicinfo = null;
    private String m_dump_userdesc = null;
    /**
     * Per-instance sequence for notification keys; the first scheduled notice gets 1, and the same
     * number is returned so cancelNotice can rebuild the key.
     */
    private int m_notify_counter = 0;
    /**
     * Assigned in onCreate only on Honeycomb or later; the clipboard methods use the same version
     * check before touching it.
     */
    private ClipboardManager m_clipboard = null;

    @Override
    protected void initPlugins(PluginManager mgr) {
        // The base plugins are registered by super first, then the crash, app, SDK and
        // hardware-performance plugins are added in this order.
        super.initPlugins(mgr);
        mgr.register(new PluginCrashHunter());
        mgr.register(new PluginApp());
        mgr.register(new PluginNeoXUniSDK());
        mgr.register(new PluginNeoXHardwarePerf());
    }

    /**
     * Set as the first step of onCreate and read by the static permission helpers, which cast it
     * to Activity when they request permissions.
     */
    private static Context sContext;

    /**
     * Returns 0 when no string resource with this name exists in the package.
     */
    private int getStringId(String name) {
        return getResources().getIdentifier(name, "string", getPackageName());
    }

    /**
     * Returns 0 when no drawable with this name exists; showMessageBox uses it for the launcher
     * icon.
     */
    private int getDrawableId(String name) {
        return getResources().getIdentifier(name, "drawable", getPackageName());
    }

    public String getDistroId() {
        // Stays empty if the asset cannot be read, and the method returns "" before parsing in
        // that case.
        String config_data = "";
        try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(getAssets().open("com.netease.apk_distro/config.json"))
            ))
        {

            // Lines are concatenated without separators, which is harmless for JSON because
            // newlines there are only whitespace.
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
            config_data = out.toString();
        } catch (IOException e)
        {
            return "";
        }

        JSONObject json_config = null;
        // getString throws JSONException when the key is missing or the text is not a JSON object,
        // so any bad or incomplete config also yields "".
        try {
            json_config = new JSONObject(config_data);
            return json_config.getString("distro_id");
        }catch (JSONException e)
        {
            return "";
        }
    }

    public boolean isRunningOnEmulator() {
        // Returns true as soon as any single Build field matches one of the listed emulator
        // markers; a real device matching none returns false.
        return "google_sdk".equals(android.os.Build.PRODUCT)
                || "sdk".equals(android.os.Build.PRODUCT)
                || "sdk_x86".equals(android.os.Build.PRODUCT)
                || "vbox86p".equals(android.os.Build.PRODUCT)
                || android.os.Build.FINGERPRINT.startsWith("generic")
                || android.os.Build.FINGERPRINT.startsWith("unknown")
                || android.os.Build.MODEL.contains("google_sdk")
                || android.os.Build.MODEL.contains("Emulator")
                || android.os.Build.MODEL.contains("Android SDK built for x86")
                || android.os.Build.MODEL.contains("BlueStacks")
                || (android.os.Build.BRAND.startsWith("generic") && android.os.Build.DEVICE.startsWith("generic"))
                || android.os.Build.MANUFACTURER.contains("Genymotion")
                || android.os.Build.MANUFACTURER.contains("BlueStacks")
                || "goldfish".equals(android.os.Build.HARDWARE)
                || "unknown".equals(android.os.Build.HARDWARE);
    }

    /**
     * The app's targetSdkVersion, read in onCreate; stays 0 if that lookup fails, which makes the
     * permission helpers treat the app as targeting pre-M.
     */
    private static int sTargetVersion = 0;

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be set before anything else so checkPermission and requestPermission work even
        // during the rest of onCreate.
        sContext = this;
        try {
            // A lookup failure is only logged; sTargetVersion then keeps its previous value.
            ApplicationInfo appInfo = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo;
            sTargetVersion = appInfo.targetSdkVersion;
        } catch (Exception e) {
            Log.e("NeoXDevice","getTargetVersion Failed" + e.toString());
        }

        NativeInterface.Dummy();
        super.onCreate(savedInstanceState);
        // m_view has to be set before hideVirtualKeyboard below, which reads its window token.
        m_view = ((PluginNeoXView)getPlugin("NeoXView")).getView();
        // initialize preference manager
        m_neox_config = getSharedPreferences("neox_config", MODE_PRIVATE);
        m_neox_notif = getSharedPreferences("neox_notif", MODE_PRIVATE);
        // A root saved in preferences wins over the neox_root string resource, and the chosen
        // value is written back so later reads (such as playVideo) find it.
        m_neox_root = m_neox_config.getString("NeoXRoot", null);
        if(m_neox_root == null)
            m_neox_root = getResources().getString(getStringId("neox_root"));
        m_neox_config.edit().putString("NeoXRoot", m_neox_root).apply();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The input view is created here, once; showInputView and setInputViewLocation reconfigure
        // this same instance.
        m_input_view = new InputView(this);
        hideVirtualKeyboard();

        final View activityRootView = getWindow().getDecorView().getRootView();

        // Initial size snapshot; before the first layout it may be 0, in which case the first
        // layout pass is reported as a size change.
        m_root_view_height = activityRootView.getRootView().getHeight();
        m_root_view_width = activityRootView.getRootView().getWidth();

        // One listener handles both window resizes and soft-keyboard visibility, because both show
        // up as layout changes of the root view.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener
                (new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        activityRootView.getWindowVisibleDisplayFrame(r);

                        int root_view_height = activityRootView.getRootView().getHeight();
                        int root_view_width = activityRootView.getRootView().getWidth();

                        // A changed root size is reported as a window size change and ends this
                        // pass, so a resize is never taken for a keyboard opening.
                        if(m_root_view_width != root_view_width || m_root_view_height != root_view_height)
                        {
                            m_root_view_width = root_view_width;
                            m_root_view_height = root_view_height;
                            NativeInterface.NativeOnWindowSizeChanged();
                            return ;
                        }

                        // Keyboard detection only runs when the visible frame starts at the window
                        // origin; otherwise the pass is ignored.
                        if(r.left != 0 || r.top != 0)
                        {
                            return ;
                        }

                        // Height not covered by the visible frame; for example root 1080 and a
                        // visible frame from 0 to 680 gives 400, above the 100-pixel threshold, so
                        // it counts as a keyboard of height 400.
                        int heightDiff = root_view_height - (r.bottom - r.top);
                        if(heightDiff > 100)
                        {
                            // virtual keyboard is shown
                            NativeInterface.NativeOnVirtualKeyboardShown(heightDiff);
                            m_is_vkb_shown = true;
                        }else
                        {
                            // virtual keyboard is hidden
                            if(m_is_vkb_shown)
                            {
                                // Borderless input views have no own close button, so a hidden
                                // keyboard finishes their input without confirming it.
                                if(m_input_view != null && m_input_view.isBorderless())
                                {
                                    // terminate the input if the input_view is in borderless mode
                                    m_input_view.inputFinish(false);
                                }
                                NativeInterface.NativeOnVirtualKeyboardHidden();
                            }
                            m_is_vkb_shown = false;
                            // restore fullscreen and hide softkeys
                            if(m_view != null)
                            {
                                // Each time the keyboard is found hidden, the view re-hides the
                                // system bars after 2000 ms.
                                m_view.delayedHide(2000);
                            }
                        }
                    }
                });

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Seeded before the listener is registered, so the first state callback only reports a
        // change if the type really differs.
        m_current_network_type = getNetworkType();
        PhoneStateListener psl = new PhoneStateListener() {
            @Override
            public void onDataConnectionStateChanged(int state, int networkType)
            {
                // The telephony type (NETWORK_TYPE_*) is another enum than the stored one, so the
                // active ConnectivityManager type is read, as getNetworkType gives it (-1 for none).
                networkType = getNetworkType();
                if(networkType != m_current_network_type)
                {
                    NativeInterface.NativeOnNetworkChanged(m_current_network_type, networkType);
                }
                m_current_network_type = networkType;
            }
            @Override
            public void onCallStateChanged(int state, String number)
            {
                // An incoming call sends the whole task to the background; the number is only
                // logged.
                if(TelephonyManager.CALL_STATE_RINGING == state)
                {
                    Log.i("NeoX", "RINGING, number: " + number);
                    moveTaskToBack(true);
                }
            }
        };
        // Android keeps one event mask per listener, so both events are asked for in one call.
        // listen can throw, for example when phone-state permission is missing; the failure is
        // logged, and the network events alone are registered then.
        try {
            telephonyManager.listen(psl, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_CALL_STATE);
        }catch (Exception e)
        {
            e.printStackTrace();
            telephonyManager.listen(psl, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        }

        // Created on the main thread, so the profile runnable below runs on that thread's looper
        // when posted.
        m_profile_info_timerHandler = new Handler();
        // Once posted, this runnable samples top, reports the CPU% and RSS columns of lines
        // containing the package name, and re-posts itself every 5000 ms even after a failure.
        m_profile_info_timerRunnable = new Runnable() {
            @Override
            public void run() {
                BufferedReader reader;
                try {
                    Process process = Runtime.getRuntime().exec("top -m 3 -n 1 -s cpu");
                    reader = new BufferedReader(new InputStreamReader (process.getInputStream()));

                    // Column positions of the CPU% and RSS headers; -1 means the header was not
                    // found and "None" is reported for that column.
                    int cpu_index = -1;
                    int rss_index = -1;
                    String line = reader.readLine().trim();

                    // skip lines until the header line
                    while (line != null && !line.contains("CPU%"))
                    {
                        line = reader.readLine().trim();
                    }
                    // This loop runs at most once because of the break below; it reads the column
                    // positions from the header line and advances one line.
                    while (line != null)
                    {
                        String[] tokens = line.split("\\s+");
                        for (int i = 0; i < tokens.length; ++i)
                        {
                            if(tokens[i].contains("CPU%"))
                                cpu_index = i;
                            else if(tokens[i].contains("RSS"))
                                rss_index = i;

                            if(cpu_index != -1 && rss_index != -1)
                                break;
                        }
                        line = reader.readLine().trim();
                        break;
                    }
                    // Every following line that contains the package name produces one
                    // NativeUpdateProfileInfo call with the tokens at the recorded columns.
                    while (line != null)
                    {
                        if(line.contains("com.netease.g90na"))
                        {
                            String[] tokens = line.split("\\s+");
                            String cpu_info = "None";
                            String rss_info = "None";
                            if(cpu_index != -1)
                                cpu_info = tokens[cpu_index];
                            if(rss_index != -1)
                                rss_info = tokens[rss_index];
                            NativeInterface.NativeUpdateProfileInfo(cpu_info, rss_info);
                        }
                        line = reader.readLine().trim();
                    }
                }
                catch (Exception excp)
                {
                    excp.printStackTrace();
                }
                // Re-posting here, outside the try, keeps the five-second cycle going after any
                // exception in the sampling.
                m_profile_info_timerHandler.postDelayed(this, 5000);
            }
        };

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            m_clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the GM bridge is told about the pause; everything else is left to the superclass.
        UnisdkNtGmBridge.ntOnPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The floating GM button is hidden on every resume before the bridge itself is resumed.
        UnisdkNtGmBridge.ntSetFloatBtnVisible(false);
        UnisdkNtGmBridge.ntOnResume();
    }
    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        // The bridge is torn down before super.onDestroy.
        UnisdkNtGmBridge.ntDestroy();
        super.onDestroy();
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // The superclass always sees the event first, and its result is what is returned,
        // regardless of the characters forwarded below.
        boolean handled = super.dispatchKeyEvent(event);
        // ACTION_MULTIPLE with key code 0 is how Android delivers a string of characters in one
        // event; each character is forwarded to native code one at a time.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getKeyCode() == 0)
        {
            String chars = event.getCharacters();
            if (chars != null)
                for (int i = 0; i < chars.length(); ++i)
                    NativeInterface.NativeOnChar(chars.charAt(i));
        }
        return handled;
    }

    public String getClientPackageName() {
        // Taken from the Java package of this class, not from the application's package name.
        return this.getClass().getPackage().getName();
    }

    public boolean getNeoXConfig(String cfgname, boolean defval) {
        return m_neox_config.getBoolean(cfgname, defval);
    }

    /**
     * Builds a flat array of alternating key and "true"/"false" text, keeping only boolean
     * entries; for example {a=true, b=5} gives ["a", "true"].
     */
    public String [] getNeoXConfigs() {
        ArrayList<String> cfgs = new ArrayList<String>();
        for(Map.Entry<String, ?> cfg : m_neox_config.getAll().entrySet()) {
            if(cfg.getValue()instanceof Boolean) {
                cfgs.add(cfg.getKey());
                cfgs.add(cfg.getValue().toString());
            }
        }
        return cfgs.toArray(new String[cfgs.size()]);
    }

    public boolean NeedRemoveShaderCache() {
        return m_neox_config.getBoolean("need_remove_shader_cache", false);
    }

    /**
     * Cached size wins: if RealWidth and RealHeight are both nonzero they are returned without
     * touching the display.
     */
    public Point getRealSize() {
        Point size = new Point();
        size.x = m_neox_config.getInt("RealWidth", 0);
        size.y = m_neox_config.getInt("RealHeight", 0);

        // A zero in either value means nothing usable is cached, so the real display size is
        // measured and committed for later calls.
        if (size.x == 0 || size.y == 0) {
            Display disp = getWindowManager().getDefaultDisplay();
            // getRealSize includes system bars and exists from KitKat; older versions fall back to
            // the display metrics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                disp.getRealSize(size);
            else {
                DisplayMetrics metrics = new DisplayMetrics();
                disp.getMetrics(metrics);
                size.x = metrics.widthPixels;
                size.y = metrics.heightPixels;
            }
            m_neox_config.edit().putInt("RealWidth", size.x).putInt("RealHeight", size.y).commit();
        }
        return size;
    }

    /**
     * restartInput resets the input connection on the engine view before the keyboard is toggled
     * on.
     */
    public void showVirtualKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if(imm == null) {
            Log.i("NeoX", "ShowVirtualKeyboard: Input Method Service not found");
            return;
        }
        Log.i("NeoXDeviceVKB","Force show Virtual Keyboard");
        imm.restartInput(m_view);
        // sometimes build-in keyboard is hidden, so we force it to show
        imm.toggleSoftInputFromWindow(m_view.getWindowToken(), InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void hideVirtualKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if(imm == null) {
            Log.i("NeoX", "HideVirtualKeyboard: Input Method Service not found");
            return;
        }
        // Uses the engine view's window token, so m_view must already be set.
        imm.hideSoftInputFromWindow(m_view.getWindowToken(), 0);
    }

    public void setLandscape(boolean isLandscape) {
        // The configuration object is changed in place and setRequestedOrientation asks the system
        // to rotate; landscape follows the sensor between both landscape directions, portrait is
        // fixed.
        Configuration config = getResources().getConfiguration();
        if(isLandscape) {
            config.orientation = Configuration.ORIENTATION_LANDSCAPE;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }else {
            config.orientation = Configuration.ORIENTATION_PORTRAIT;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private String m_udid = null;
    /**
     * The first non-null identifier is cached in m_udid; the order tried is device ID, then
     * ANDROID_ID, then the MAC address of the local host's interface.
     */
    public String getUDID() {
        if(m_udid == null) {
            try {
                m_udid = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
            } catch (Exception e) {
                Log.e("NeoXDevice", "getDeviceId Failed");
                // An exception from getDeviceId returns "" without caching, so the next call tries
                // again.
                return "";
            }
            // Read IMEI failed
            if (m_udid == null) {
                m_udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                if(m_udid == null)
                    try {
                        // Each byte is written as two hex digits joined by "-"; if this also
                        // fails, m_udid stays null and null is returned.
                        byte[] macBytes = NetworkInterface.getByInetAddress(InetAddress.getLocalHost()).getHardwareAddress();
                        StringBuilder mac = new StringBuilder();
                        for (int i=0;i<macBytes.length;i++) {
                            mac.append(String.format("%02X%s", macBytes[i], (i < macBytes.length - 1) ? "-" : ""));
                        }
                        m_udid = mac.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        }
        return m_udid;
    }

    public boolean isDeviceRooted() {
        return OutlawDeviceDetector.isRooted();
    }
    public String getIpInfo() {
        // Returns the first non-loopback IPv4 address as "address@netmask" on an interface whose
        // name contains one of the filter strings, or "" when none is found or an error occurs.
        try {
            ArrayList<String> filteredNames = new ArrayList<String>();
            filteredNames.add("wlan0"); // wlan
            filteredNames.add("en0");
            filteredNames.add("eth0");
            // Mobile-data interface names are only considered when the active network is not
            // Wi-Fi; wired and wireless names are always considered.
            if(getNetworkType() != ConnectivityManager.TYPE_WIFI)
            {
                // no wlan, use mobile
                Log.i("NeoX", "get ip: none wifi ip");
                filteredNames.add("rmnet0");
                filteredNames.add("ppp0");
            }
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.isLoopback())
                    continue;
                // only interfaces whose name matches the filter list are used
                boolean is_filtered = false;
                String netName = intf.getName();
                for(String fName : filteredNames)
                {
                    // Substring match, so any interface whose name contains a listed string is
                    // accepted.
                    if(netName.indexOf(fName) != -1)
                    {
                        is_filtered = true;
                        break;
                    }
                }
                if(is_filtered)
                {
                    List<InterfaceAddress> interfaceInfoList = intf.getInterfaceAddresses();
                    for (int i = 0; i < interfaceInfoList.size(); i++) {
                        InterfaceAddress currentAddress = interfaceInfoList.get(i);
                        InetAddress inetAddress = currentAddress.getAddress();
                        if (!inetAddress.isLoopbackAddress()) {
                            // A four-byte raw address marks IPv4; IPv6 addresses on the same
                            // interface are skipped.
                            if (inetAddress.getAddress().length == 4) { //for IPv4
                                String ipAddress = inetAddress.getHostAddress();
                                short networkPrefixLength = currentAddress.getNetworkPrefixLength();
                                String netmaskStr = calcNetmaskByPrefixLength(networkPrefixLength);
                                Log.i("NeoX", "netName: ip is " + ipAddress + " netmask is " + netmaskStr);
                                return ipAddress +'@'+netmaskStr;
                            }
                        }
                    }
                } // if (is_filtered)
            } // for (Enumeration<NetworkInterface>
        } // try
        catch (Exception ex) {
            Log.i("NeoX", "encounter error when find ip");
            return "";
        }
        Log.i("NeoX", "no ip address found");
        return "";
    }

    private String calcNetmaskByPrefixLength(short networkPrefixLength) {
        // A prefix outside 0 to 32 yields an all-ones mask rather than an error.
        if(networkPrefixLength < 0 || networkPrefixLength > 32){
            return "255.255.255.255";
        }

        // Java shifts an int by the count mod 32, so /0 gets its empty mask explicitly.
        int netmask = networkPrefixLength == 0 ? 0 : 0xFFFFFFFF << (32-networkPrefixLength);

        int[] digit = {0, 0, 0, 0};

        for (int i = 0; i < 4; i++) {
            digit[i] = (netmask >>> (24 - (8 * i))) & 0xFF;
        }

        String netmaskStr = ""+digit[0];
        for (int i = 1; i < 4; i++) {
            netmaskStr += "."+digit[i];
        }

        return netmaskStr;
    }

    public String getIMSI() {
        try {
            // Returns "" when the telephony call throws; a null from the call itself is passed
            // through.
            return ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSubscriberId();
        } catch (Exception e) {
            Log.e("NeoXDevice", "getIMSI Failed");
            return "";
        }
    }

    public String getPhoneNumber() {
        try {
            // Same shape as getIMSI but for the line-1 number.
            return ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getLine1Number();
        } catch (Exception e) {
            Log.e("NeoXDevice","getIMSI Failed");
            return "";
        }
    }

    public String getValue(String type, String name) {
        // The neox_root string is answered from the value chosen in onCreate, which may come from
        // preferences rather than resources.
        if(name.equals("neox_root") && type.equals("string"))
            return m_neox_root;
        int id = getResources().getIdentifier(name, type, getPackageName());
        // An unknown resource name or type returns null instead of throwing.
        if(id == 0)
            return null;
        return getString(id);
    }

    /**
     * When both w and h are nonzero the view is placed at that rectangle, borderless, with the
     * given font; otherwise it is reset to its default, bordered form with default font. The
     * method always returns true.
     */
    public boolean showInputView(String texts, int filterPattern, boolean isHint, int x, int y, int w, int h, float font_size, int font_color) {
        m_input_view.setFilterPattern(filterPattern);
        // In hint mode the text is cleared so only the hint shows; otherwise the hint is cleared
        // so it cannot show behind the text.
        if(isHint) {
            m_input_view.setText("");
            m_input_view.setHint(texts);
        }else {
            m_input_view.setHint("");
            m_input_view.setText(texts);
        }
        if(w != 0 && h != 0)
        {
            m_input_view.setLocation(x, y, w, h);
            m_input_view.setBorderless(true);
            m_input_view.setFontSize(font_size);
            m_input_view.setFontColor(font_color);
        }
        else {
            m_input_view.setLocation(0, 0, 0, 0);
            m_input_view.setBorderless(false);
            m_input_view.setFontSize(m_input_view.getDefaultFontSize());
            m_input_view.setFontColor(m_input_view.getDefaultFontColor());
        }
        m_input_view.show(true);
        return true;
    }

    public void setInputViewLocation(int x, int y, int w, int h) {
        // Unlike showInputView, a nonzero size here keeps the current font; only the reset path
        // restores default font size and color.
        if(w != 0 && h != 0) {
            m_input_view.setLocation(x, y, w, h);
            m_input_view.setBorderless(true);
        }
        else {
            m_input_view.setLocation(0, 0, 0, 0);
            m_input_view.setBorderless(false);
            m_input_view.setFontSize(m_input_view.getDefaultFontSize());
            m_input_view.setFontColor(m_input_view.getDefaultFontColor());
        }
    }

    public void showWelcomeView() {
        startActivity(new Intent(this, WelcomeView.class));
    }

    public void admobReportWithConversionId(String conversionId, String conversionLabel,
                                            String conversionValue, boolean isRepeatable)
    {
        // Passes the arguments straight to the conversion reporter with the application context.
        AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), conversionId, conversionLabel, conversionValue, isRepeatable);
    }

    private String cacheRecordFilename = null;

    public boolean showDumpView(String title, String content)
    {
        // Returns true without showing anything.
        return true;
    }

    boolean stopVideo() {
        return true;
    }

    /* ImagePicker */
    ImagePicker m_image_picker = null;
    /**
     * The picker is created on first use and reused, so onActivityResult can forward results to
     * the same instance.
     */
    boolean pickImage(int small_w, int small_h, int big_w, int big_h) {
        if(m_image_picker == null)
            m_image_picker = new ImagePicker(this);
        return m_image_picker.execute(small_w, small_h, big_w, big_h);
    }

    boolean pickImageEx(int small_w, int small_h, int max_length, int output_format, int quality, boolean cropEnable){
        if(m_image_picker == null)
            m_image_picker = new ImagePicker(this);
        return m_image_picker.executeEx(small_w, small_h, max_length, output_format, quality, cropEnable);
    }

    /* CCMini */
    private CCMini m_ccmini = null;
    /**
     * Lazily created and then reused for the life of this activity; getDctool and getEnvSdk follow
     * the same pattern.
     */
    CCMini getCCMini() {
        if(m_ccmini == null)
            m_ccmini = new CCMini(this);
        return m_ccmini;
    }

    /* Dctool */
    private Dctool m_dctool = null;
    public Dctool getDctool() {
        if (m_dctool == null) {
            m_dctool = new Dctool(this);
        }
        return m_dctool;
    }

    private EnvSdk m_envsdk = null;
    public EnvSdk getEnvSdk() {
        if (m_envsdk == null) {
            m_envsdk = new EnvSdk(this);
        }
        return m_envsdk;
    }

    /* Webview part */
    private NeoXWebView m_web_view = null;

    /* GM part */
    private String m_gmbridge_uid = null;
    /**
     * Setter handed over by the GM bridge's token request; a token arriving before it is parked in
     * m_gmbridge_token.
     */
    private UnisdkNtGmBridge.ITokenSetter m_gmbridge_tokenSetter = null;
    private String m_gmbridge_token = null;

    /* push manager part */
    boolean m_is_push_manager_init = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the image picker if one exists, always to the GM bridge, then to the web
        // view if one exists.
        super.onActivityResult(requestCode, resultCode, data);
        if(m_image_picker != null)
            m_image_picker.onActivityResult(requestCode, resultCode, data);
        // GM part
        UnisdkNtGmBridge.ntOnActivityResult(requestCode, resultCode, data);
        // webview part
        if(m_web_view != null)
            m_web_view.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Request code shared by startRecording and onRecordRequestPermissionsResult to recognise the
     * microphone permission result.
     */
    public static final int REQUEST_CODE_RECORD = 1001;

    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Each permission result goes to the recording handler, then to PushManager, then to
        // native code, in that order.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        onRecordRequestPermissionsResult(requestCode, permissions, grantResults);

        PushManager.onRequestPermissionsResult(requestCode, permissions, grantResults);

        NativeInterface.NativeOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static boolean checkPermission(String permission) {
        // Starts true so that devices below Android M, which grant at install time, report every
        // permission as granted.
        boolean permissionGranted = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Apps targeting M or later use the runtime check; older targets use
                // PermissionChecker, which also reflects the user's app-op setting.
                if (sTargetVersion >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED)
                        permissionGranted = false;
                } else {
                    if (PermissionChecker.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED)
                        permissionGranted = false;
                }
            }
        } catch (Exception e) {
            Log.e("NeoXDevice","checkPermission Failed" + e.toString());
            // Any failure is treated as granted.
            permissionGranted = true;
        }
        return permissionGranted;
    }

    public boolean checkPermissionSelf(String permission) {
        return checkPermission(permission);
    }

    public void requestPermissionSelf(String permission, int request_code) {
        requestPermission(permission, request_code);
    }

    public static boolean checkPermissionAll(String[] permission_list){
        // Stops at the first missing permission; an empty list returns true.
        for(int i=0; i < permission_list.length; i++)
            if(!checkPermission(permission_list[i])) {
                return false;
            }
        return true;
    }

    public static void requestPermission(String permission, int request_code) {
        try {
            // No request is made below M or when the target SDK is below M; failures are only
            // logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && sTargetVersion >= Build.VERSION_CODES.M) {
                String[] permissions = {permission};
                ActivityCompat.requestPermissions((Activity) getContext(),  permissions, request_code);
            }
        } catch (Exception e) {
            Log.e("NeoXDevice", "requestPermission Failed" + e.toString());
        }
    }

    public static void requestPermissionList(String[] permissions, int request_code) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && sTargetVersion >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions((Activity) getContext(),  permissions, request_code);
            }
        } catch (Exception e) {
            Log.e("NeoXDevice", "requestPermission Failed" + e.toString());
        }
    }

    // 0 no permission, 1 have permission, -1 no permission and show tips.
    public static int checkAndRequestPermission(String permission, int request_code) {
        // Returns 1 when granted, when the runtime model does not apply, or on failure; -1 when
        // the system says a rationale should be shown (no request is made); 0 when a request has
        // been sent.
        int permision_status = 1; // default: have permission
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && sTargetVersion >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(), permission)) {
                        permision_status = -1;
                    } else {
                        requestPermission(permission, request_code);
                        permision_status = 0;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("NeoXDevice", "checkAndRequestPermission Failed" + e.toString());
            return 1;
        }
        return permision_status;
    }

    // 0 request permission, 1 have permission, -1 no permission and show tips.
    public static int checkAndRequestPermissionList(String[] permissions, int request_code) {
        // Same codes as checkAndRequestPermission, applied to a list: if any permission needs a
        // rationale the result is -1 and nothing is requested; otherwise the whole list is
        // requested and the result is 0.
        int check_list_code = 1;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && sTargetVersion >= Build.VERSION_CODES.M) {
                if (!checkPermissionAll(permissions)) {
                    check_list_code = 0;
                    boolean should_alert = false;
                    for(int i = 0; i < permissions.length; i++) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(), permissions[i])) {
                            should_alert = true;
                            break;
                        }
                    }
                    if (should_alert) {
                        check_list_code = -1;
                    } else {
                        requestPermissionList(permissions, request_code);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("NeoXDevice", "checkAndRequestPermissionList Failed" + e.toString());
            return 1;
        }

        return  check_list_code;
    }

    void openWebView(final String url)
    {
        // All web view work happens on the UI thread; the view is created once with the root
        // height seen at that moment and reused for later URLs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_web_view == null)
                    m_web_view = new NeoXWebView(Client.this, m_root_view_height);

                m_web_view.show();
                m_web_view.loadUrl(url);
            }
        });
    }

    void removeWebView()
    {
        // Nothing to hide if openWebView was never called.
        if (m_web_view == null)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_web_view.hide();
            }
        });
    }

    void startVibrate(long milliseconds)
    {
        // Requests are logged before the range check, so ignored ones also appear in the log.
        Log.d("NeoXDevice", "startVibrate in neox1 " + milliseconds);

        Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
        if (vibrator == null)
            return;
        // 范围限制在0到1000之间
        if (milliseconds < 0 || milliseconds > 1000) {
            return;
        }

        Log.d("NeoXDevice", "real vibrate");
        vibrator.vibrate(milliseconds);
    }

    void stopVibrate()
    {
        Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
        if (vibrator == null)
            return;
        vibrator.cancel();
    }

    boolean openURL(String url) {
        // Returns false for a null URL or when no activity can handle the view intent.
        if(url != null) {
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            try
            {
                startActivity(it);
            }
            catch(ActivityNotFoundException e)
            {
                return false;
            }
            return true;
        }
        return false;
    }

    void openGMWebView(final String uid)
    {
        Log.d("GMBridge", "[openGMWebView] " + uid);
        // A uid that starts with "http" is treated as a page address and opened directly, without
        // initialising the bridge.
        if(uid.startsWith("http"))
        {
            UnisdkNtGmBridge.ntOpenGMPage(uid);
            return ;
        }

        // The bridge is re-initialised whenever the uid differs from the one recorded by the last
        // token request; m_gmbridge_uid is only set inside getToken, so until that callback runs
        // every call re-initialises.
        if(m_gmbridge_uid == null || !m_gmbridge_uid.equals(uid))
        {
            Log.d("GMBridge", "[openGMWebView] uid:" + uid + " m_gmbridge_uid:" + m_gmbridge_uid);
            if(m_gmbridge_uid != null)
                UnisdkNtGmBridge.ntDestroy();
            
            UnisdkNtGmBridge.setShowFloatWindowWhenInit(false);
            UnisdkNtGmBridge.ntInit(this, uid, new UnisdkNtGmBridge.IAsynTokenRequest() {
                @Override
                public void getToken(UnisdkNtGmBridge.ITokenSetter tokenSetter) {
                    Log.d("GMBridge", "[openGMWebView] IAsynTokenRequest.getToken by uid:" + uid);
                    m_gmbridge_tokenSetter = tokenSetter;
                    m_gmbridge_uid = uid;
                    if(m_gmbridge_token != null)
                    {
                        m_gmbridge_tokenSetter.setToken(m_gmbridge_token);
                        m_gmbridge_token = null;
                    }
                    NativeInterface.NativeOnGMBridgeTokenOverdue();
                }
            });
        }
        
        UnisdkNtGmBridge.ntOpenGMPage();
    }

    void onProtocolFinish(int res_code) {
        // Only result code 1 is reported to native code as acceptance; every other code is
        // ignored.
        if(res_code == 1) {
            NativeInterface.NativeOnUserAcceptProtocol();
        }
    }

    void showGMFloatButton(final String uid, String secret)
    {
        // Unlike openGMWebView, this initialises the bridge on every call with the floating window
        // shown, and does not destroy a previous instance.
        UnisdkNtGmBridge.setShowFloatWindowWhenInit(true);
        UnisdkNtGmBridge.ntInit(this, uid, new UnisdkNtGmBridge.IAsynTokenRequest() {
            @Override
            public void getToken(UnisdkNtGmBridge.ITokenSetter tokenSetter) {
                Log.d("GMBridge", "[showGMFloatButton] IAsynTokenRequest.getToken by uid:" + uid);
                m_gmbridge_tokenSetter = tokenSetter;
                m_gmbridge_uid = uid;
                if(m_gmbridge_token != null)
                {
                    m_gmbridge_tokenSetter.setToken(m_gmbridge_token);
                    m_gmbridge_token = null;
                }
                NativeInterface.NativeOnGMBridgeTokenOverdue();
            }
        });
        // A null or empty secret is not passed to the bridge.
        if(secret != null && secret.length() != 0)
            UnisdkNtGmBridge.ntReceiveMessage(secret);
    }

    void setGMBridgeToken(final String token, final String roleID) {
        Log.d("GMBridge", "[setGMBridgeToken] " + token);
        // Runs on the UI thread so it is ordered with the bridge's callbacks; if no setter has
        // arrived yet, the token is kept until getToken delivers it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnisdkNtGmBridge.ntSetRoleId(roleID);
                if (m_gmbridge_tokenSetter != null) {
                    m_gmbridge_tokenSetter.setToken(token);
                    m_gmbridge_token = null;
                } else {
                    m_gmbridge_token = token;
                }
            }
        });
    }

    boolean openSMS(String msg)
    {
        // The recipient is fixed in the URI; only the body comes from the caller, and a null
        // message sends no body extra.
        Uri uri = Uri.parse("smsto:10086");
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        if(msg != null)
            it.putExtra("sms_body", msg);
        try
        {
            startActivity(it);
        }
        catch (ActivityNotFoundException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Last ConnectivityManager type seen by the phone-state listener, or -1 for no active network;
     * compared against each new reading to detect a change.
     */
    private int m_current_network_type;

    int getNetworkType()
    {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if(info != null)
        {
            if(info.getType() == ConnectivityManager.TYPE_WIFI)
                return info.getType();
            else
                return info.getType();
        }
        return -1;
    }

    boolean playVideo(String path, int scaleMode, int controlMode)
    {
        Intent it = new Intent(this, VideoPlayer.class);

        // Reads the root from preferences rather than m_neox_root; onCreate writes the same value
        // there, so the two agree after startup.
        String neoxRoot = getSharedPreferences("neox_config", MODE_PRIVATE).getString("NeoXRoot", null);
        it.putExtra("videoScaleMode", scaleMode);
        it.putExtra("videoControlMode", controlMode);
        // Lookup order is a path under the NeoX root, then the path as given, then an asset.
        if(new File(neoxRoot, path).exists())
        {
            it.putExtra("videoPath", neoxRoot + "/" + path);
            it.putExtra("inAsset", false);
        }
        else if(new File(path).exists())
        {
            it.putExtra("videoPath", path);
            it.putExtra("inAsset", false);
        }
        else
        {
            try
            {
                // Opening and closing the asset only tests that it exists; a missing asset returns
                // false and no activity is started.
                getAssets().open(path).close();
                it.putExtra("videoPath", path);
                it.putExtra("inAsset", true);
            }
            catch(Exception e)
            {
                Log.i("NeoX", "video path not exists: " + path);
                return false;
            }
        }
        // CLEAR_TOP brings back an existing player instance instead of stacking another, and
        // NO_ANIMATION suppresses the transition.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(it);
        return true;
    }

    boolean isTablet() {
        // True for the large and xlarge screen size classes, which compare above normal and small
        // in the size mask.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    void requestPushService() {
        // Repeated calls are ignored while the flag is set; the flag is set right after init is
        // called, before the callback reports success or failure.
        if (!m_is_push_manager_init) {
            PushManager.init(this, new PushManager.PushManagerCallback() {

                @Override
                public void onInitSuccess() {
                    // On success the service is started with sound on and vibration off.
                    PushManager.startService();
                    PushManager.enableSound(true);
                    PushManager.enableVibrate(false);
                }

                @Override
                public void onInitFailed(String errorMessage) {
                    Log.e("NeoX", "PushManager Init Failed: " + errorMessage);
                    m_is_push_manager_init = false;
                }
            });
            m_is_push_manager_init = true;
        }
    }

    void stopPushService() {
        PushManager.stopService();
        m_is_push_manager_init = false;
    }

    // notification
    int scheduleNotice(final int delay_seconds, final int badge_number, final String message, final String sound_name) {
        // The key is the decimal form of the returned id, so passing that id to cancelNotice
        // cancels the same notice.
        ++m_notify_counter;
        final String key = String.valueOf(m_notify_counter);
        // Scheduling happens later on the UI thread, but the id is returned at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PushHelper.scheduleNotice(key, delay_seconds, badge_number, message, sound_name);
            }
        });
        return m_notify_counter;
    }

    int scheduleRepeatNotice(int fire_time, int repeat_mode, final int badge_number, final String message, final String sound_name) {
        ++m_notify_counter;
        final String key = String.valueOf(m_notify_counter);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PushHelper.scheduleRepeatNotice(key, fire_time, repeat_mode, badge_number, message, sound_name);
            }
        });
        return m_notify_counter;
    }

    void cancelAllNotifications()
    {
        // The time is recorded before the cancel runs on the UI thread, so readers of
        // getCancelAllTime may see it slightly early.
        m_cancel_all_time = System.currentTimeMillis();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PushHelper.cancelAllNotifications();
            }
        });
    }

    public static long getCancelAllTime()
    {
        return m_cancel_all_time;
    }

    boolean cancelNotice(int id) {
        // Always returns true; it does not report whether a notice with this key existed.
        final String key = String.valueOf(id);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PushHelper.cancelNotice(key);
            }
        });
        return true;
    }

    String getPushToken()
    {
        // Returns null until requestPushService has been called and has not failed.
        if(m_is_push_manager_init)
            return PushManager.getDevId();
        return null;
    }

    void setClipboardText(String text)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Plain text clip labelled with the package name; requires the Honeycomb clipboard set
            // in onCreate.
            ClipData clip = ClipData.newPlainText("com.netease.g90na", text);
            m_clipboard.setPrimaryClip(clip);
        }
    }

    String getClipboardText()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Only the first clip item is read, coerced to text; an empty clipboard returns null.
            ClipData clipData = m_clipboard.getPrimaryClip();
            if(clipData != null)
            {
                ClipData.Item item = clipData.getItemAt(0);
                if(item != null)
                {
                    CharSequence text = item.coerceToText(this);
                    return text.toString();
                }
            }
        }
        return null;
    }

    void setUserStartInfo(String userInfo)
    {
        // Stored in a static field of Launcher, so the value is shared across activities and
        // survives this activity being recreated.
        Launcher.m_user_info = userInfo;
    }

    String getUserStartInfo()
    {
        return Launcher.m_user_info;
    }

    public boolean isApplicationBroughtToBackground() {
        try {
            // Looks only at the top task; any failure is logged and treated as not in the
            // background.
            ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (!tasks.isEmpty()) {
                ComponentName topActivity = tasks.get(0).topActivity;
                if (!topActivity.getPackageName().equals(this.getPackageName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("NeoXDevice","getRunningTasks Failed");
        }
        return false;
    }

    public void SaveResolutionToSharedPreferences(int width, int height) {
        // Overwrites the cached size that getRealSize returns from then on.
        m_neox_config.edit().putInt("RealWidth", width).putInt("RealHeight", height).commit();
    }

    public int getRotation()
    {
        Display display = getWindowManager().getDefaultDisplay();
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 0x00B4;
            case Surface.ROTATION_270:
                return 0x010E;
            default:
                return 0;
        }
    }    // getRotation

    public void restart() {
        // Restarts by launching the package's launch activity with CLEAR_TOP, which removes
        // activities above it in the task.
        Intent launchIntent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launchIntent);
    }

    NeoXLocationManager neoxLocationMgr = null;
    public boolean startUpdatingLocation() {
        // The location manager is created on first start and reused; any exception is logged and
        // returns false.
        try {
            if (null == neoxLocationMgr)
                neoxLocationMgr = new NeoXLocationManager();
            return neoxLocationMgr.startUpdatingLocation(this);
        } catch (Exception e)
        {
            Log.e("NeoxDevice","startUpdatingLocation Failed");
            return false;
        }
    }

    public void stopUpdatingLocation() {
        try {
            // Nothing is stopped if updates were never started.
            if (null != neoxLocationMgr)
                neoxLocationMgr.stopUpdatingLocation(this);
        } catch (Exception e)
        {
            Log.e("NeoxDevice","stopUpdatingLocation Failed");
        }
    }

    public void openLocationSetting() {
        try {
            if (null == neoxLocationMgr)
                neoxLocationMgr = new NeoXLocationManager();
            neoxLocationMgr.openLocationSetting(this);
        } catch (Exception e)
        {
            Log.e("NeoxDevice","openLocationSetting Failed");
        }
    }

    public void setKeepScreenOn(final boolean keepOn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because window flags must be changed there.
                if (keepOn) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    void showMessageBox(String msg_content, String msg_title_text, int msg_button_type, String button1_text, String button2_text) {
        // The dialog is not cancelable, so it can only be closed with one of its buttons, and each
        // button reports its code to native code.
        Builder dialogBuilder = new AlertDialog.Builder(this)
                .setTitle(msg_title_text)
                .setMessage(msg_content)
                .setIcon(getDrawableId("ic_launcher"))
                .setCancelable(false);

        switch (msg_button_type) {
            // MBT_OK and the default case use button1_text; ABORTRETRYIGNORE and YESNO ignore both
            // caller texts and use localized resources, while YESNOCANCEL and RETRYCANCEL use
            // button2_text only for the cancel button.
            case MBT_OK:
                dialogBuilder.setPositiveButton(button1_text, new DialogInterface.OnClickListener() {
                    @Override
                    // Note this function is invoked in UI thread
                    public void onClick(DialogInterface dialog, int which) {
                        NativeInterface.NativeOnMessageBoxButton(MBB_OK);
                    }
                });
                break;
            case MBT_OKCANCEL:
                dialogBuilder.setPositiveButton(button1_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NativeInterface.NativeOnMessageBoxButton(MBB_OK);
                    }
                }).setNegativeButton(button2_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NativeInterface.NativeOnMessageBoxButton(MBB_CANCEL);
                    }
                });
                break;
            case MBT_ABORTRETRYIGNORE:
                dialogBuilder.setPositiveButton(getStringId("neox_abort"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NativeInterface.NativeOnMessageBoxButton(MBB_ABORT);
                    }
                }).setNeutralButton(getStringId("neox_retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NativeInterface.NativeOnMessageBoxButton(MBB_RETRY);
                    }
                }).setNegativeButton(getStringId("neox_ignore"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NativeInterface.NativeOnMessageBoxButton(MBB_IGNORE);
                    }
                });
                break;
            case MBT_YESNOCANCEL:
                dialogBuilder.setPositiveButton(getStringId("neox_yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NativeInterface.NativeOnMessageBoxButton(MBB_YES);
                    }
                }).setNeutralButton(getStringId("neox_no"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NativeInterface.NativeOnMessageBoxButton(MBB_NO);
                    }
                }).setNegativeButton(button2_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NativeInterface.NativeOnMessageBoxButton(MBB_CANCEL);
                    }
                });
                break;
            case MBT_YESNO:
                dialogBuilder.setPositiveButton(getStringId("neox_yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NativeInterface.NativeOnMessageBoxButton(MBB_YES);
                    }
                }).setNegativeButton(getStringId("neox_no"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NativeInterface.NativeOnMessageBoxButton(MBB_NO);
                    }
                });
                break;
            case MBT_RETRYCANCEL:
                dialogBuilder.setPositiveButton(getStringId("neox_retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NativeInterface.NativeOnMessageBoxButton(MBB_RETRY);
                    }
                }).setNegativeButton(button2_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NativeInterface.NativeOnMessageBoxButton(MBB_CANCEL);
                    }
                });
                break;
            default:
                dialogBuilder.setPositiveButton(button1_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NativeInterface.NativeOnMessageBoxButton(MBB_OK);
                    }
                });
                break;
        }

        // The dialog is built here but created and shown on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        });
    }

    float getBatteryLevel() {
        // Passing a null receiver returns the sticky battery broadcast without registering
        // anything.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // No sticky battery broadcast (no battery service) reports 50, as a missing level does.
        if (batteryStatus == null)
            return 50.0f;

        // Missing level or scale extras give -1, which is treated as unknown and reported as 50.
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level == -1 || scale == -1) {
            return 50.0f;
        }

        // Charging or full adds 100 to the percentage, so 45 of 100 while charging returns 145 and
        // the same level unplugged returns 45.
        float battery_pct = ((float) level / (float) scale) * 100.0f;
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        return isCharging ? (100.0f + battery_pct) : battery_pct;
    }

    void setBrightness(final float brightness) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("setBrightness", String.format("%f", brightness));
                try {
                    // A positive value switches to manual mode and sets brightness scaled to 0 to
                    // 255, for example 0.5 gives 127; zero or less switches back to automatic
                    // mode.
                    if (brightness > 0.0f) {
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int) (brightness * 255f));
                    } else {
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    }
                } catch (Exception e) {
                    Log.e("Client.java", "setBrightness throw an exception" + e.getCause());
                }
            }
        });
    }

    float getBrightness() {
        // The settings are read on the UI thread through a FutureTask, and the calling thread
        // waits for the result.
        final FutureTask<Float> brightnessFuture =
                new FutureTask<Float>(new Callable<Float>() {
                    public Float call() throws Exception {
                        boolean isBrightnessMode = false;
                        // In automatic mode the mode is briefly set to manual to read the level,
                        // then restored, and the result is negated; 128 read in automatic mode
                        // gives about -0.502.
                        boolean isAuto = (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                        if (isAuto) {
                            isBrightnessMode = true;
                            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        }
                        // A missing setting reads as 0xFF, which gives 1.0.
                        int lightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0xFF);
                        Log.i("screen_brightness", String.format("%d", lightness));
                        Float brightness = lightness / 255f;
                        if (isBrightnessMode) {
                            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                            brightness = -1.0f * brightness;
                        }
                        return brightness;
                    }
                });

        // If the task fails or takes longer than 2000 ms, the default 0.5 is returned.
        runOnUiThread(brightnessFuture);
        Float value = 0.5f;
        try {
            value = brightnessFuture.get(2000, TimeUnit.MILLISECONDS);
            if (value == null) {
                value = 0.5f;
            }
        } catch (Exception e) {
            Log.e("Error", "Call has thrown an exception", e.getCause());
        }

        Log.i("getBrightness", String.format("%f", value));
        return value;
    }

    boolean startRecording(final String filename)
    {
        GameVoiceUtils.context = this;
        // The return value reflects only the permission at call time; the UI-thread part may still
        // request permission and start recording later.
        boolean permissionGranted = checkPermission(Manifest.permission.RECORD_AUDIO);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With permission code 0 a request was just sent, so the filename is kept for
                // onRecordRequestPermissionsResult; with -1 nothing is kept and recording does not
                // start.
                int permission = checkAndRequestPermission(Manifest.permission.RECORD_AUDIO, REQUEST_CODE_RECORD);

                cacheRecordFilename = null;
                if (permission <1) {
                    if (permission == 0) {
                        cacheRecordFilename = filename;
                    }
                    return ;
                }

                GameVoiceUtils.prepareRecord(filename);
                GameVoiceUtils.startRecord();
            }
        });
        if (!permissionGranted) {
            return false;
        }
        return true;
    }

    public void onRecordRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Recording resumes only for the record request code, a filename still pending and a
        // granted first result; the pending name is cleared in every case.
        if (requestCode == REQUEST_CODE_RECORD && cacheRecordFilename != null
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            GameVoiceUtils.prepareRecord(cacheRecordFilename);
            GameVoiceUtils.startRecord();
        }
        cacheRecordFilename = null;
    }

    void stopRecording()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameVoiceUtils.stopRecord();
            }
        });
    }

    boolean isRecording() {

        return GameVoiceUtils.isRecording();

    }

    private int m_voice_id = 0;
    int playVoice(final String file_path, final float volume) {
        // Each call gets a new id; the id is copied into cur_voice_id so the runnable uses this
        // call's value even if playVoice is called again before it runs.
        ++m_voice_id;

        GameVoiceUtils.context = this;

        final int cur_voice_id = m_voice_id;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameVoiceUtils.preparePlay(file_path, cur_voice_id);
                GameVoiceUtils.setPlayVolume(volume);
                GameVoiceUtils.startPlay();
            }
        });
        return m_voice_id;
    }

    void stopVoice() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameVoiceUtils.stopPlay();
            }
        });
    }

    public void clearChannel()
    {
        // not supported yet
    }

    String getDeviceModel() {
        return Build.MODEL;
    }

    String getRunningProcesses() {
        JSONArray result = new JSONArray();
        try {
            // waitFor lets the command finish before its output is read.
            Process process = Runtime.getRuntime().exec("toolbox ps -p -P -x -c com");
            process.waitFor();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = "";

            while ((line = out.readLine()) != null) {
                // Header lines starting with "USER" are skipped; from each other line the
                // fifteenth whitespace-separated token is added to the array.
                if (line.startsWith("USER")) {
                    continue;
                }
                String[] processItem = line.split("\\s+");
                result.put(processItem[14]);
            }
        } catch (Exception e) {
            // On failure the array holds whatever was collected so far and is still returned as
            // JSON text.
            Log.e("Client.java", "getRunningProcesses throw an exception" + e.getCause());
        }

        return result.toString();
    }
    
    String getCountryCode() {
        try {
            Locale curLocale;

            Locale locale = Locale.getDefault();
            // From Android N the first entry of the user's locale list is used instead of the
            // default locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList localeList = LocaleList.getDefault();
                curLocale = localeList.get(0);
            } else {
                curLocale = locale;
            }

            // Returns the country part of the locale, or "" if anything throws.
            return curLocale.getCountry();
        } catch (Exception e) {
            Log.e("Client.java", "getCountryCode throw an exception" + e.getCause());
        }

        return "";
    }

    String getLanguageCode()
    {
        try {
            Locale curLocale;

            Locale locale = Locale.getDefault();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList localeList = LocaleList.getDefault();
                curLocale = localeList.get(0);
            } else {
                curLocale = locale;
            }

            // Returns the language part of the locale, or "" if anything throws.
            return curLocale.getLanguage();
        } catch (Exception e) {
            Log.e("Client.java", "getLanguageCode throw an exception" + e.getCause());
        }

        return "";
    }

    void saveImageToAlbum(String filepath) {
        try {
            File src_file = new File(filepath);

            String filename = src_file.getName();

            int slash_index = filename.lastIndexOf('/');
            if (slash_index >=0 ) {
                filename = filename.substring(slash_index+1);
            }

            // The copy goes into the public Pictures directory with the source file's name,
            // replacing any file of that name there.
            File dst_file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/" +
                filename);
            InputStream in = new FileInputStream(src_file);

            OutputStream out = new FileOutputStream(dst_file);

            // Copies in 1024-byte chunks until read returns no more data.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

            // The media scan makes the new file visible to gallery apps; the callback only logs
            // the result.
            MediaScannerConnection.scanFile(this, new String[]{dst_file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
            });
        } catch (Exception e) {
            // Any failure, such as a missing source file or a storage error, is only printed and
            // the image is not saved.
            e.printStackTrace();
        }
    }
}
