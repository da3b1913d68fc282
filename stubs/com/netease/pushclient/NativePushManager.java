// Stand-in for the push SDK's local notifications: alarms scheduled with AlarmManager.
package com.netease.pushclient;

import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class NativePushManager {
    public static final String ACTION_ALARM = "com.netease.pushclient.ALARM";
    public static final String EXTRA_TITLE = "title";

    private static class Alarm {
        String title;
        int hour, minute;
        long onceAt;           // fixed time, or 0
        long at;               // the time a monthly alarm is armed for
        int year = -1, month, day;
        int weekMask, monthMask;
    }

    private static final Map<String, Alarm> alarms = new HashMap<>();

    private static Context context() {
        return ActivityThread.currentApplication();
    }

    // The broadcast AlarmReceiver takes; it carries the notice's title.
    private static PendingIntent intent(String id, String title) {
        Context ctx = context();
        Intent i = new Intent(ACTION_ALARM, Uri.parse("alarm:" + id)).setClass(ctx, AlarmReceiver.class).putExtra(EXTRA_TITLE, title);
        return PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static boolean newAlarm(String id, String tag, String title, String text) {
        Alarm a = new Alarm();
        a.title = title;
        alarms.put(id, a);
        return true;
    }

    public static void setOnceLater(String id, int seconds) {
        alarms.get(id).onceAt = System.currentTimeMillis() + seconds * 1000L;
    }

    public static void setAlarmTime(String id, int hour, int minute) {
        Alarm a = alarms.get(id);
        a.hour = hour;
        a.minute = minute;
    }

    /** month as Calendar counts it, from 0. */
    public static void setOnce(String id, int year, int month, int day) {
        Alarm a = alarms.get(id);
        a.year = year;
        a.month = month;
        a.day = day;
    }

    /** Days Monday=1, Tuesday=2 ... Sunday=64. */
    public static void setWeekRepeat(String id, int mask) {
        alarms.get(id).weekMask = mask;
    }

    /** Days of the month, PushConstants.MONTH_DAY bits. */
    public static void setMonthRepeat(String id, int mask) {
        alarms.get(id).monthMask = mask;
    }

    public static void startAlarm(String id) {
        startAlarm(id, System.currentTimeMillis());
    }

    /** After a monthly alarm fell due: it is armed for its next day. */
    static void fired(String id) {
        Alarm a = alarms.get(id);
        if (a != null && a.at > 0) {
            startAlarm(id, a.at);
        }
    }

    // Arms the alarm for its first time after the given one.
    private static void startAlarm(String id, long after) {
        Alarm a = alarms.get(id);
        if (a == null) {
            return;
        }
        AlarmManager am = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        PendingIntent op = intent(id, a.title);
        if (a.onceAt > 0) {
            am.set(AlarmManager.RTC_WAKEUP, a.onceAt, op);
            return;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(after);
        c.set(Calendar.HOUR_OF_DAY, a.hour);
        c.set(Calendar.MINUTE, a.minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (a.year >= 0) {
            c.set(a.year, a.month, a.day);
            am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), op);
            return;
        }
        // The first matching day from that one on, at the alarm time.
        for (int n = 0; n < 62; n++) {
            int weekBit = 1 << ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7);
            boolean match = (a.weekMask & weekBit) != 0 || (a.monthMask & (1 << (c.get(Calendar.DAY_OF_MONTH) - 1))) != 0;
            if (match && c.getTimeInMillis() > after) {
                break;
            }
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Weekly and daily alarms repeat; a monthly one is armed for its next day.
        if (a.weekMask == 127) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, op);
        } else if (a.weekMask != 0) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), 7 * AlarmManager.INTERVAL_DAY, op);
        } else {
            a.at = c.getTimeInMillis();
            am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), op);
        }
    }

    public static void removeAlarm(String id) {
        if (alarms.remove(id) != null) {
            ((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).cancel(intent(id, null));
        }
    }

    public static void removeAllAlarms() {
        for (String id : alarms.keySet().toArray(new String[0])) {
            removeAlarm(id);
        }
    }
}
