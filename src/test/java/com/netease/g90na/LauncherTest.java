/*
 * Checks the app's start path: the package's launch intent names Launcher, and Launcher, once set
 * up, starts Client and finishes itself.
 */
package com.netease.g90na;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launchIntentStartsLauncherWhichStartsClient() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Launcher.class.getName(), launch.getComponent().getClassName());

        Launcher launcher = Robolectric.buildActivity(Launcher.class, launch).setup().get();
        // Robolectric records started activities instead of launching them, so the next recorded
        // intent is the one Launcher asked for.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Client.class.getName(), next.getComponent().getClassName());
        // Launcher must not stay open behind Client.
        assertTrue(launcher.isFinishing());
    }
}
