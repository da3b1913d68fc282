package com.netease.ntunisdk.base.deeplink;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.netease.g90na.Client;
import com.netease.g90na.RunningClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    @Test
    public void linksThatOpenTheGameLeaveTheirParameters() {
        // getParams() is reached statically, so entries from an earlier launch can remain; it is
        // emptied first so the exact map comparisons hold.
        DeepLinkStore.getParams().clear();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("g90na://open?campaign=spring&ref=mail"));
        // Android hands the link to Client, the activity that answers it, and the next ones to the running Client
        ActivityInfo answers = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(Client.class.getName(), answers.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, answers.launchMode);
        RunningClient run = RunningClient.start(link.setClassName(RuntimeEnvironment.getApplication(), answers.name));
        try {
            Map<String, String> expected = new HashMap<>();
            expected.put("campaign", "spring");
            expected.put("ref", "mail");
            assertEquals(expected, DeepLinkStore.getParams());

            // Keys merge: campaign becomes summer, level=3 is added and ref=mail from the first
            // link stays.
            ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(run.client,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("g90na://open?campaign=summer&level=3")));
            expected.put("campaign", "summer");
            expected.put("level", "3");
            assertEquals(expected, DeepLinkStore.getParams());

            // No URI, so the stored map is left as it was.
            ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(run.client, new Intent(Intent.ACTION_MAIN));
            assertEquals(expected, DeepLinkStore.getParams());
        } finally {
            run.stop();
        }
    }
}
