/*
 * Drives the engine-facing jobs of a running Client under Robolectric: video playback and the
 * welcome view, voice recording and playback, scheduled and repeating notices, push tokens,
 * location updates and the service SDK hooks. Each test uses a RunningClient started in a field
 * and stopped in the @After method. Work the client posts to the main looper runs only when a test
 * idles the looper or advances its clock, so most assertions follow such a step. Alarms,
 * notifications, location, permissions and the media player are Robolectric shadows that the tests
 * read from or fire directly.
 */
package com.netease.g90na;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.netease.unisdk.dctool.unisdkdctool;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Client's engine-facing jobs, called on the running Client as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {
    /**
     * Relative video paths resolve against this directory, as the expected path root +
     * "/video/intro.mp4" shows.
     */
    private final File root = PickImageTest.neoxRoot();
    private final RunningClient run = RunningClient.start();

    @After
    public void stop() {
        run.stop();
    }

    /**
     * Runs every task queued on the main looper so far, such as a stopped recording, a scheduled
     * alarm or a delivered location fix.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playVideoStartsThePlayerWithItsExtras() throws Exception {
        // The parent directory must exist before createNewFile, which otherwise throws.
        new File(root, "video").mkdirs();
        assertTrue(new File(root, "video/intro.mp4").createNewFile());
        // The two 1 arguments are the scale and control modes, which come back below as the
        // videoScaleMode and videoControlMode extras.
        assertTrue(run.client.playVideo("video/intro.mp4", 1, 1));
        run.runUntil(() -> run.lastScreen(VideoPlayer.class) != null);
        Intent played = run.lastScreen(VideoPlayer.class).getIntent();
        assertEquals(root + "/video/intro.mp4", played.getStringExtra("videoPath"));
        assertFalse(played.getBooleanExtra("inAsset", true));
        assertEquals(1, played.getIntExtra("videoScaleMode", 0));
        assertEquals(1, played.getIntExtra("videoControlMode", 0));

        // A path found only among the assets (any asset serves here)
        assertTrue(run.client.playVideo("unisdk_config.json", 0, 0));
        // screens keeps the started screens in order, so index 1 is the player opened for the
        // asset path.
        run.runUntil(() -> run.screens.size() == 2);
        played = run.screens.get(1).getIntent();
        assertEquals("unisdk_config.json", played.getStringExtra("videoPath"));
        assertTrue(played.getBooleanExtra("inAsset", false));

        // A path found neither under the root nor among the assets returns false.
        assertFalse(run.client.playVideo("video/missing.mp4", 0, 0));
        assertTrue(run.client.stopVideo());
        run.client.showWelcomeView();
        run.runUntil(() -> run.lastScreen(WelcomeView.class) != null);
        // Two seconds of looper time are enough for the welcome view to be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(run.lastScreen(WelcomeView.class).isFinishing());
    }

    @Test
    public void voiceRecordsOnceRecordAudioIsGrantedAndPlays() throws Exception {
        String voice = new File(root, "voice.amr").getPath();
        // Without RECORD_AUDIO the call returns false and requests the permission with
        // REQUEST_CODE_RECORD instead of recording.
        assertFalse(run.client.startRecording(voice));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(run.client).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Client.REQUEST_CODE_RECORD, shadowOf(run.client).getLastRequestedPermission().requestCode);
        assertFalse(run.client.isRecording());
        shadowOf(run.client.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Feeding the granted result back to the client starts the recording that was waiting on
        // the permission.
        run.client.onRequestPermissionsResult(Client.REQUEST_CODE_RECORD, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(run.client.isRecording());
        run.client.stopRecording();
        idle();
        assertFalse(run.client.isRecording());
        assertTrue(run.client.startRecording(voice));
        assertTrue(run.client.isRecording());
        run.client.stopRecording();
        idle();

        // The shadow player can prepare only data sources with registered media info: here 1000 ms
        // long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(1000, 0));
        int first = run.client.playVoice(voice, 0.5f);
        idle();
        // The test reads the player from GameVoiceUtils's private static field, so it depends on
        // that field name.
        MediaPlayer player = ReflectionHelpers.getStaticField(GameVoiceUtils.class, "s_player");
        assertTrue(player.isPlaying());
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);
        run.client.stopVoice();
        idle();
        assertNull(ReflectionHelpers.getStaticField(GameVoiceUtils.class, "s_player"));
        // A second voice gets its own id and ends by itself
        assertEquals(first + 1, run.client.playVoice(voice, 1f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ReflectionHelpers.getStaticField(GameVoiceUtils.class, "s_player"));
    }

    @Test
    public void noticesAreScheduledAndCancelledAndPushGivesAToken() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) run.client.getSystemService(Context.ALARM_SERVICE));
        long before = System.currentTimeMillis();
        // The delay is in seconds, so 60 should trigger between 60000 and 61000 ms after before;
        // the extra second covers time spent in the call.
        int once = run.client.scheduleNotice(60, 1, "Energy full", "");
        idle();
        long delay = alarms.peekNextScheduledAlarm().getTriggerAtMs() - before;
        assertTrue(delay >= 60000 && delay < 61000);

        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 3);
        // scheduleRepeatNotice takes epoch seconds, so the three-day-later time is divided by 1000
        // and narrowed to int.
        int at = (int) (later.getTimeInMillis() / 1000);
        int[] modes = {0, 3, 4, 8};
        for (int i = 0; i < modes.length; i++) {
            // Ids continue from the first notice: modes 0, 3, 4 and 8 get once + 1 to once + 4.
            assertEquals(once + 1 + i, run.client.scheduleRepeatNotice(at, modes[i], 0, "Mode " + modes[i], ""));
        }
        idle();
        // One single notice plus four repeating ones make 5 alarms.
        assertEquals(5, alarms.getScheduledAlarms().size());
        assertTrue(run.client.cancelNotice(once));
        idle();
        assertEquals(4, alarms.getScheduledAlarms().size());
        run.client.cancelAllNotifications();
        idle();
        assertEquals(0, alarms.getScheduledAlarms().size());

        // The token is null before requestPushService and again after stopPushService.
        assertNull(run.client.getPushToken());
        run.client.requestPushService();
        String token = run.client.getPushToken();
        assertFalse(token.isEmpty());
        run.client.stopPushService();
        assertNull(run.client.getPushToken());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) run.client.getSystemService(Context.ALARM_SERVICE));
    }

    private List<Notification> notices() {
        return shadowOf((NotificationManager) run.client.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    // The notices shown, by title
    private List<String> shown() {
        List<String> titles = new ArrayList<>();
        // Each title is read from EXTRA_TITLE in the notification's extras.
        for (Notification n : notices()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    @Test
    public void aNoticeShowsItsTitleWhenItFallsDueAndOpensTheGame() {
        run.client.scheduleNotice(90, 1, "Your crops are ready", "");
        idle();
        // Firing delivers the alarm, and the following idle lets the client post the notification.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        assertEquals(Arrays.asList("Your crops are ready"), shown());
        // The notice's content intent opens the Launcher screen.
        assertEquals(Launcher.class.getName(), shadowOf(notices().get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aCancelledNoticeShowsNothingWhenItsTimePasses() {
        int cancelled = run.client.scheduleNotice(90, 1, "Cancelled", "");
        run.client.scheduleNotice(90, 1, "Kept", "");
        run.client.cancelNotice(cancelled);
        idle();
        // Every remaining alarm is fired; if the cancelled notice still fired, its title would
        // appear beside "Kept".
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            alarms().fireAlarm(alarm);
        }
        idle();
        assertEquals(Arrays.asList("Kept"), shown());
    }

    @Test
    public void aMonthlyNoticeThatFiresIsArmedForTheNextMonth() {
        // The tenth of next month is always in the future; mode 3 is the monthly repeat.
        Calendar tenth = Calendar.getInstance();
        tenth.set(Calendar.DAY_OF_MONTH, 10);
        tenth.add(Calendar.MONTH, 1);
        run.client.scheduleRepeatNotice((int) (tenth.getTimeInMillis() / 1000), 3, 0, "Monthly", "");
        idle();
        ShadowAlarmManager.ScheduledAlarm first = alarms().peekNextScheduledAlarm();
        alarms().fireAlarm(first);
        idle();
        assertEquals(Arrays.asList("Monthly"), shown());
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(first.getTriggerAtMs());
        // The expected re-arm is one calendar month after the first trigger, so the gap follows
        // that month's length instead of a fixed number of days.
        next.add(Calendar.MONTH, 1);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(next.getTimeInMillis(), alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void locationFixesReachTheEngineWhileUpdating() {
        // Granted location permissions and an enabled GPS provider are needed before
        // startUpdatingLocation returns true.
        shadowOf(run.client.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) run.client.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(run.client.startUpdatingLocation());
        shadowOf(lm).simulateLocation(fix(31.25, 121.5));
        idle();
        // Checks that the engine received a NativeOnLocationUpdated call with these coordinates.
        assertTrue(RunningClient.received("NativeOnLocationUpdated", 31.25, 121.5));

        run.client.stopUpdatingLocation();
        shadowOf(lm).simulateLocation(fix(35.5, 139.75));
        idle();
        // After stopUpdatingLocation, a new fix no longer reaches the engine.
        assertFalse(RunningClient.received("NativeOnLocationUpdated", 35.5, 139.75));

        run.client.openLocationSetting();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(run.client).getNextStartedActivity().getAction());
    }

    private static Location fix(double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void serviceSdksAnswerTheEngine() throws Exception {
        CCMini cc = run.client.getCCMini();
        cc.start();
        // While started, control answers an open command with result 0; after close the same
        // command answers -1.
        assertEquals(0, new JSONObject(cc.control("{\"cmd\":\"open\"}", 1)).getInt("result"));
        assertTrue(new JSONObject(cc.getJsonData()).getBoolean("started"));
        cc.close();
        assertEquals(-1, new JSONObject(cc.control("{\"cmd\":\"open\"}", 1)).getInt("result"));

        // The tool renames some keys: ProductName becomes Product and customize_host1 becomes
        // ManualURL1; the numeric port is stored as "4000" and ChannelSDKInitial 1 as "true".
        run.client.getDctool().startDctool("{\"ProductName\":\"g90na\",\"ServerPort\":4000,\"ChannelSDKInitial\":1,"
                + "\"customize_host1\":\"h1\",\"urs_result\":\"ok\",\"zone\":\"eu\"}");
        Map<String, String> document = ReflectionHelpers.getStaticField(unisdkdctool.class, "document");
        assertEquals("g90na", document.get("Product"));
        assertEquals("4000", document.get("ServerPort"));
        assertEquals("true", document.get("ChannelSDKInitial"));
        assertEquals("h1", document.get("ManualURL1"));
        assertEquals("ok", document.get("urs_result"));
        assertEquals("eu", document.get("zone"));
        assertTrue(ShadowLog.getLogsForTag("DcTool").get(0).msg.startsWith("dctool-"));
        // A port that is no number stops before the start
        run.client.getDctool().startDctool("{\"ServerPort\":\"http\"}");
        assertTrue(ShadowLog.getLogsForTag("DcTool").get(1).msg.startsWith("DCTOOL call neox fail"));

        // The environment SDK is pointed at the running client's test server.
        run.client.getEnvSdk().initSdk("g90na", "secret", run.server.url());
        idle();
        // Different nicknames must receive different review answers from that server.
        assertNotEquals(run.client.getEnvSdk().reviewNickname("Knight"), run.client.getEnvSdk().reviewNickname("Hack"));

        run.client.admobReportWithConversionId("AW-1", "signup", "1.0", false);
        // Each report is recorded as id, label, value and flag joined by slashes.
        assertTrue(AdWordsConversionReporter.reported.contains("AW-1/signup/1.0/false"));
    }
}
