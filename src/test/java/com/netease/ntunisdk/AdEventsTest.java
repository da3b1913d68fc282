/*
 * Checks that a custom event sent through the plugin becomes one advert event per name in the
 * ad_channel value, with that key dropped from the parameters, and that an event without
 * ad_channel records nothing. The test resets the native call log, creates the plugin on a
 * Robolectric activity, and then reads AdvertMgr's event list directly.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.netease.advertSdk.base.AdvertMgr;
import com.netease.neox.NativeInterface;
import com.netease.neox.NativeShadows;
import com.netease.neox.PluginNeoXUniSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdEventsTest {
    @Test
    public void customEventGoesOncePerAdChannelWithoutTheChannelKey() {
        NativeShadows.reset();
        Activity act = Robolectric.buildActivity(Activity.class).create().get();
        PluginNeoXUniSDK plugin = new PluginNeoXUniSDK();
        plugin.onCreate(act, null);
        // onCreate must report NativeOnFinishInit with code 0 to the engine before any event is
        // tracked.
        assertTrue(NativeInterface.CALLS.contains(Arrays.<Object>asList("NativeOnFinishInit", 0)));

        List<Object[]> events = AdvertMgr.getInst().events;
        // The list is emptied so that the counts below include only this test's events.
        events.clear();
        // The semicolon-separated value appsflyer;adjust yields two records in that order. Each
        // carries only the level parameter and a null last slot.
        plugin.ntTrackCustomEvent("level_up", "{\"ad_channel\":\"appsflyer;adjust\",\"level\":\"5\"}");
        assertEquals(2, events.size());
        assertArrayEquals(new Object[]{"level_up", "appsflyer", "{\"level\":\"5\"}", null}, events.get(0));
        assertArrayEquals(new Object[]{"level_up", "adjust", "{\"level\":\"5\"}", null}, events.get(1));

        // With no ad_channel key, nothing is added, so the list keeps the two records from above.
        plugin.ntTrackCustomEvent("level_up", "{\"level\":\"6\"}");
        assertEquals(2, events.size());
    }
}
