/*
 * Runs the user-center screens like MpayActivity, but its window setup also applies the caller's
 * orientation recorded by launchWithOrientation, or unspecified when that extra is absent.
 */
package com.netease.mpay.oversea.task.handlers;

import android.content.Intent;
import android.content.pm.ActivityInfo;

public class MpayUserCenterActivity extends MpayActivity {
    @Override
    protected void setupWindow() {
        super.setupWindow();
        Intent intent = getIntent();
        if (intent != null) {
            setRequestedOrientation(intent.getIntExtra("activity_orientation",
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        }
    }


}
