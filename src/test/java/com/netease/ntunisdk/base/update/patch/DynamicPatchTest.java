/*
 * Runs PatchHost in a fresh app against PatchServer and checks which patches are downloaded, that
 * none is kept in patch_dex, and what update log reaches the server. Each test registers patches
 * with their conditions, calls runPatcher with one fixed local config, and waits for two callback
 * codes. The first is 10 in each case here except a recorded patch whose file changed, which gives
 * 11; the second is 0. Downloads are counted per file by the server, and the log is checked in the
 * steps received and in the unisdk_updatelog_info prefs.
 */
package com.netease.ntunisdk.base.update.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.netease.ntunisdk.base.update.common.SpHelper;
import com.netease.ntunisdk.base.update.common.UpdateCallback;
import com.netease.standin.PatchServer;
import com.netease.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** PatchHost → DynamicPatcher and LogReporter against the stand-in patch server. */
@RunWith(RobolectricTestRunner.class)
public class DynamicPatchTest {
    private final StandInServer standIn = StandInServer.start();
    private final PatchServer server = PatchServer.on(standIn);
    private final Context context = RuntimeEnvironment.getApplication();
    private final File dexDir = context.getDir("patch_dex", Context.MODE_PRIVATE);
    private final List<Integer> results = new ArrayList<>();
    private final UpdateCallback callback = (code, data) -> results.add(code);

    @Before
    public void setUp() throws Exception {
        // SpHelper keeps its stores in statics, and each test has a new app: start them afresh
        Field preferences = SpHelper.class.getDeclaredField("preferences");
        // The field is private, hence setAccessible; set takes a null target because the field is
        // static.
        preferences.setAccessible(true);
        preferences.set(null, null);
        // the update log is posted 1 ms after its first step (on the clock of the log's looper)
        write(new File(context.getExternalFilesDir(null), "unipatch_logtime"), "1");
    }

    @After
    public void stop() {
        standIn.stop();
    }

    @Test
    public void matchingPatchIsDownloadedRefusedAtTheSignatureAndLogged() throws Exception {
        byte[] file = "patch for netease".getBytes("UTF-8");
        // Every condition matches runPatcher's config: unisdk_ver 1.0(3), channel netease,
        // probability * for all, g90na in the game_id list and app_ver 120.
        server.addPatch("netease", "netease_patch_1.dex", file, new JSONObject().put("unisdk_ver", "1.0(3)")
                .put("channel", "netease").put("probability", "*").put("game_id", "g90na,g91").put("app_ver", "120"));

        runPatcher();
        // There is one download, yet patch_dex stays empty: the file fails the signature check and
        // is not kept, and the run still reports 10 then 0.
        assertEquals(Arrays.asList(10, 0), results);
        assertEquals(1, server.downloads("netease_patch_1.dex"));
        assertEquals(0, dexDir.list().length);

        SharedPreferences log = context.getSharedPreferences("unisdk_updatelog_info", Context.MODE_PRIVATE);
        long end = System.currentTimeMillis() + 10000;
        // The log is timed on the main looper's clock, so each pass moves it on by one second
        // until the server has both steps and log_cnt is back to 0, within 10 s of real time.
        while ((server.logs.size() < 2 || log.getInt("log_cnt", -1) != 0) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertEquals(2, server.logs.size());
        assertEquals("match_patch_info", server.logs.get(0).getString("step"));
        assertEquals("download_patch_success", server.logs.get(1).getString("step"));
        for (JSONObject step : server.logs) {
            assertEquals("netease_patch_1.dex", step.getString("name"));
            assertTrue(step.getString("download_url").endsWith("files/netease_patch_1.dex"));
            assertEquals("g90na", step.getString("game_id"));
            assertEquals("netease", step.getString("channel"));
        }
        assertEquals(0, log.getLong("time", -1));
    }

    @Test
    public void patchOfWrongSizeIsRefused() throws Exception {
        byte[] file = "patch for netease".getBytes("UTF-8");
        // The declared size is one byte too many: "patch for netease" is 17 bytes in UTF-8, so 18
        // is declared and the download is refused.
        server.addPatch("netease", "netease_patch_1.dex", file, new JSONObject().put("unisdk_ver", "1.0(3)")
                .put("channel", "netease").put("size", file.length + 1));

        runPatcher();
        assertEquals(Arrays.asList(10, 0), results);
        assertEquals(1, server.downloads("netease_patch_1.dex"));
        assertEquals(0, dexDir.list().length);
    }

    @Test
    public void otherChannelOtherVersionOrBeatenProbabilityIsNotDownloaded() throws Exception {
        byte[] file = "patch".getBytes("UTF-8");
        // Each patch fails one rule against the local config: channel google against netease,
        // unisdk_ver 1.0(4) against 1.0(3), and probability 30 against the local 42; none is
        // fetched.
        server.addPatch("google", "google_patch.dex", file, new JSONObject().put("unisdk_ver", "1.0(3)").put("channel", "google"));
        server.addPatch("netease", "other_ver.dex", file, new JSONObject().put("unisdk_ver", "1.0(4)").put("channel", "netease"));
        server.addPatch("netease", "rare.dex", file, new JSONObject().put("unisdk_ver", "1.0(3)").put("channel", "netease")
                .put("probability", "30"));

        runPatcher();
        assertEquals(Arrays.asList(10, 0), results);
        assertEquals(0, server.downloads("google_patch.dex") + server.downloads("other_ver.dex") + server.downloads("rare.dex"));
    }

    @Test
    public void recordedPatchWhoseFileChangedIsReportedBad() throws Exception {
        File patch = new File(dexDir, "netease_patch_0.dex");
        // The hash is the one the server gives for the original bytes; the file on disk is then
        // rewritten, so the recorded hash no longer matches, the run reports 11 and the file
        // stays.
        String hash = server.addPatch("recorded", patch.getName(), "patch 0".getBytes("UTF-8"), new JSONObject())
                .getString("hash_value");
        write(patch, "patch 0, changed");
        // Records one patch as installed: a count of 1, with its path and its hash under the
        // index-0 keys.
        context.getSharedPreferences("unisdk_dynamic_info", Context.MODE_PRIVATE).edit()
                .putInt("KEY_PATCH_DEX_CNT", 1).putString("KEY_PATCH_DEX_0", patch.getPath())
                .putString("KEY_PATCH_DEX_0_hash_value", hash).commit();

        runPatcher();
        assertEquals(Arrays.asList(11, 0), results);
        assertTrue(patch.exists());
    }

    private void runPatcher() throws Exception {
        // These are the local values the patch conditions are matched against; patch_url and
        // check_url point at the server.
        JSONObject local = new JSONObject().put("game_id", "g90na").put("channel", "netease").put("unibase_ver", "1.0")
                .put("netease_unisdk_ver", "1.0(3)").put("app_ver", 120).put("probability", 42)
                .put("package_name", "com.netease.g90na").put("patch_url", server.url()).put("check_url", server.checkUrl());
        PatchHost.start(context, local, dexDir, callback);
        long end = System.currentTimeMillis() + 10000;
        // Pumps the main looper until both codes arrive or 10 s pass; on a timeout the callers'
        // list comparisons fail.
        while (results.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
