/*
 * Checks that EnvSdk, initialised against a local address, gives different JSON answers to plain
 * and listed chat text: code 0 for the plain text, and the matched word, lower-cased, for the
 * listed text.
 */
package com.netease.g90na;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EnvSdkTest {
    @Test
    public void reviewWordsAnswersCleanAndListedTextApart() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        EnvSdk env = new EnvSdk(act);
        env.initSdk("g90na", "secret", "http://localhost");
        // Runs the tasks that initSdk posted to the main looper before any review is asked for.
        ShadowLooper.idleMainLooper();

        String clean = env.reviewWords("see you at the castle", "0", "0");
        String listed = env.reviewWords("he is a Hack user", "0", "0");
        assertNotEquals(clean, listed);
        assertEquals(0, new JSONObject(clean).getInt("code"));
        assertEquals("hack", new JSONObject(listed).getJSONArray("words").getString(0));
    }
}
