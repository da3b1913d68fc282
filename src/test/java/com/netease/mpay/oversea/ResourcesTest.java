/*
 * Reads one resource of each kind (string, formatted string, dimension, color, integer and
 * boolean) through the Robolectric application context and checks each value, so a broken resource
 * table fails here. The formatted string shows that arguments are substituted, as "42" becomes
 * "ID: 42".
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void firstCommitIdsReadTheTable() {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        assertEquals("Facebook", context.getString(R.string.netease_mpay_oversea__facebook));
        assertEquals("ID: 42", context.getString(R.string.netease_mpay_oversea__display_id, "42"));
        // The pixel size is divided by the density cast to int, so the check gives 40 at a
        // whole-number density, for example 40 px / 1 = 40.
        assertEquals(40, res.getDimensionPixelSize(R.dimen.netease_mpay_oversea__margin_40)
                / (int) res.getDisplayMetrics().density);
        assertEquals(0xFFFFFFFF, res.getColor(R.color.netease_mpay_oversea__button_font_01, null));
        assertEquals(0, res.getInteger(R.integer.netease_mpay_oversea__screen_orientation));
        assertTrue(res.getBoolean(R.bool.netease_mpay_oversea__orientation_landscape));
        // The key prefix is only required to be non-empty.
        assertTrue(context.getString(R.string.netease_mpay_oversea__login_shared_preference_file_key_prefix).length() > 0);
    }
}
