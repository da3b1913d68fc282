/*
 * Shows a notice and then requests WRITE_EXTERNAL_STORAGE from inside the SDK activity, reporting
 * the outcome to a caller's PermissionCallback. Because a callback cannot travel in an Intent,
 * launchPermission parks it in a static map keyed by its hashCode and passes only that id, and
 * onCreate takes it back out. Before showing the dialog, onCreate stores the speed-test flag and
 * permissionGranted = true in the game's NetworkConfig and copies permissionGranted into
 * SdkConfig. The system's answer arrives in onRequestPermissionsResult, which reports it and
 * finishes the activity.
 */
package com.netease.mpay.oversea.task.handlers;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.storage.model.NetworkConfig;
import com.netease.mpay.oversea.storage.SdkConfigProvider;
import com.netease.mpay.oversea.widget.AlertPresenter;

import java.util.HashMap;

public class StoragePermissionActivity extends ActivityHandler {
    private PermissionCallback callback;
    private String gameId;
    /**
     * The static map outlives the activity. Each entry is removed in onCreate, and a second
     * callback with the same hashCode replaces the first.
     */
    private static HashMap<Integer, PermissionCallback> pendingCallbacks = new HashMap<Integer, PermissionCallback>();

    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    public StoragePermissionActivity(Activity activity) {
        super(activity);
    }

    private void handlePermissionResult(int requestCode, int[] grantResults) {
        // Only request code 101 is reported, but the activity is finished for any code.
        if (requestCode == 101) {
            // A null or empty grantResults array counts as denied.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (callback != null) {
                    callback.onResult(true);
                }
            } else {
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        }
        activity.finish();
    }


    public static void launchPermission(Activity parent, String gameId, PermissionCallback callback) {
        Intent data = new Intent();
        if (!TextUtils.isEmpty(gameId)) {
            data.putExtra("game_id", gameId);
        }
        if (callback != null) {
            pendingCallbacks.put(callback.hashCode(), callback);
            data.putExtra("callback_id", callback.hashCode());
        }
        MpayActivity.launchPermission(parent, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = activity.getIntent();
        // -1 means no callback was passed, so callback stays null and no result is reported.
        int callbackId = intent.getIntExtra("callback_id", -1);
        if (callbackId != -1) {
            callback = pendingCallbacks.remove(callbackId);
        }
        // Null when the launcher was given an empty gameId, since the extra is then not set.
        gameId = intent.getStringExtra("game_id");

        SdkConfigProvider configManager = new SdkConfigProvider(activity, gameId);
        NetworkConfig config = configManager.getNetworkConfig();
        config.speedTestEnabled = SdkConfig.isSpeedTestEnabled;
        config.permissionGranted = true;
        configManager.save(config);

        SdkConfig.isPermissionGranted = config.permissionGranted;
        AlertPresenter.AlertBuilder.nonCancelableScrollDialog(activity, activity.getString(R.string.netease_mpay_oversea__request_storage_permission), activity.getString(R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The system request is made only after the user confirms the notice, using the
                // code 101 that handlePermissionResult checks.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            }
        }).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission result is handled after the superclass call.
        handlePermissionResult(requestCode, grantResults);
    }
}
