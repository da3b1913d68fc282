/*
 * Schedules local notices through PushHelper and reads them back from Robolectric's shadow
 * AlarmManager. The test checks trigger times and repeat intervals, and that cancelling by id or
 * cancelling all removes the alarms.
 */
package com.netease.neox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class LocalNoticeTest {
    private static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, String id) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Each alarm's PendingIntent carries an intent whose data is alarm: plus the notice
            // id; null comes back when no alarm matches.
            if (shadowOf(a.operation).getSavedIntent().getData().toString().equals("alarm:" + id)) {
                return a;
            }
        }
        return null;
    }

    private static Calendar at(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The trigger time is read in the default time zone, matching how the start time below is
        // built.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(alarm.getTriggerAtMs());
        return c;
    }

    @Test
    public void noticesScheduleAlarmsAndCancelRemovesThem() {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(am);

        long before = System.currentTimeMillis();
        assertEquals(1, PushHelper.scheduleNotice("1", 60, 0, "Energy full", ""));
        long delay = alarm(alarms, "1").getTriggerAtMs() - before;
        // Sixty seconds out, measured from before the call, with up to one second of slack.
        assertTrue(delay >= 60000 && delay < 61000);

        // A Wednesday, 15 March 2023, 10:30.
        Calendar first = Calendar.getInstance();
        first.set(2023, Calendar.MARCH, 15, 10, 30, 0);
        // Calendar.set leaves the current milliseconds in place; dividing by 1000 drops them,
        // giving whole seconds.
        int ts = (int) (first.getTimeInMillis() / 1000);
        PushHelper.scheduleRepeatNotice("2", ts, 3, 0, "Monthly", "");
        PushHelper.scheduleRepeatNotice("3", ts, 8, 0, "Weekly", "");
        PushHelper.scheduleRepeatNotice("4", ts, 4, 0, "Daily", "");
        assertEquals(4, alarms.getScheduledAlarms().size());

        Calendar monthly = at(alarm(alarms, "2"));
        assertEquals(15, monthly.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, monthly.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, monthly.get(Calendar.MINUTE));
        assertEquals(Calendar.WEDNESDAY, at(alarm(alarms, "3")).get(Calendar.DAY_OF_WEEK));
        // Notice 3 must fall on the start's weekday and repeat every 7 days, notice 4 every day,
        // and notice 2 on the start's day of month and time.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm(alarms, "3").getIntervalMs());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm(alarms, "4").getIntervalMs());

        // Cancelling one id leaves three; cancelling all also removes the one-off notice.
        PushHelper.cancelNotice("2");
        assertEquals(3, alarms.getScheduledAlarms().size());
        PushHelper.cancelAllNotifications();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
