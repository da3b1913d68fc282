/*
 * Schedules and cancels local notification alarms through NativePushManager, each keyed by the
 * caller's unloginId. Scheduling always follows the same order: create the alarm with a title, set
 * its timing, then start it. One-shot notices fire a number of seconds from now. Repeating notices
 * derive their time of day and repeat pattern from an absolute timestamp in seconds. Both
 * schedulers return 1 for success and 0 for failure.
 */
package com.netease.neox;

import android.util.Log;

import com.netease.push.utils.PushConstants;
import com.netease.pushclient.NativePushManager;

import java.sql.Date;
import java.util.Calendar;

public class PushHelper {
    public final static String TAG = PushHelper.class.getSimpleName();

    /**
     * Only newAlarm's result decides the return value; the delay and start calls still run when it
     * fails.
     */
    public static int scheduleNotice(String unloginId, int nSeconds, int repeat_mode, String title, String content) {
        boolean bSuc = NativePushManager.newAlarm(unloginId, "", title, "");
        NativePushManager.setOnceLater(unloginId, nSeconds);
        NativePushManager.startAlarm(unloginId);
        if (bSuc) {
            return 1;
        } else {
            return 0;
        }
    }

    public static int scheduleRepeatNotice(String unloginId, int nTsSeconds, int repeat_mode, int show_interval, String title, String content) {
        try {
            // The cast to long comes before multiplying; in int, a current timestamp such as
            // 1,700,000,000 times 1000 would overflow.
            Date dataDate = new Date((long) nTsSeconds * 1000L);
            Calendar calendarTmp = Calendar.getInstance();
            calendarTmp.setTime(dataDate);
            NativePushManager.newAlarm(unloginId, "", title, "");
            // Hour and minute come from the timestamp in the default time zone, and every mode
            // uses them.
            NativePushManager.setAlarmTime(unloginId, calendarTmp.get(Calendar.HOUR_OF_DAY), calendarTmp.get(Calendar.MINUTE));
            switch (repeat_mode) {
                case 3:
                    // Repeats monthly on the day of the month of the first fire time.
                    NativePushManager.setMonthRepeat(unloginId, PushConstants.MONTH_DAY(calendarTmp.get(Calendar.DAY_OF_MONTH)));
                    break;
                case 4:
                    // 127 is 1+2+4+8+16+32+64, the sum of all seven weekday bits used below, so
                    // the alarm repeats daily.
                    NativePushManager.setWeekRepeat(unloginId, 127);
                    break;
                case 8:
                    // The weekday bits run from Monday=1, doubling up to Sunday=64; a timestamp
                    // falling on a Wednesday gives 4, a weekly repeat on Wednesdays.
                    switch (calendarTmp.get(Calendar.DAY_OF_WEEK)) {
                        case Calendar.SUNDAY:
                            NativePushManager.setWeekRepeat(unloginId, 64);
                            break;
                        case Calendar.MONDAY:
                            NativePushManager.setWeekRepeat(unloginId, 1);
                            break;
                        case Calendar.TUESDAY:
                            NativePushManager.setWeekRepeat(unloginId, 2);
                            break;
                        case Calendar.WEDNESDAY:
                            NativePushManager.setWeekRepeat(unloginId, 4);
                            break;
                        case Calendar.THURSDAY:
                            NativePushManager.setWeekRepeat(unloginId, 8);
                            break;
                        case Calendar.FRIDAY:
                            NativePushManager.setWeekRepeat(unloginId, 16);
                            break;
                        case Calendar.SATURDAY:
                            NativePushManager.setWeekRepeat(unloginId, 32);
                            break;
                        default:
                            Log.e(TAG, "repeat_mode error" + repeat_mode);
                            break;
                    }
                    break;
                case 0:
                    // MONTH is passed zero-based here.
                    NativePushManager.setOnce(unloginId, calendarTmp.get(Calendar.YEAR), calendarTmp.get(Calendar.MONTH), calendarTmp.get(Calendar.DAY_OF_MONTH));
                    break;
                // An unknown mode is logged, but the alarm is still started with only its time of
                // day set, and the method returns 1.
                default:
                    Log.e(TAG, "repeat_mode error" + repeat_mode);
                    break;
            }
            NativePushManager.startAlarm(unloginId);
            return 1;
        } catch (Throwable ex) {
            Log.e(TAG, "scheduleRepeatNotice error!");
            ex.printStackTrace();
            return 0;
        }
    }

    public static void cancelAllNotifications() {
        NativePushManager.removeAllAlarms();
    }

    /**
     * Removes only the alarm registered under this id; cancelAllNotifications clears every alarm.
     */
    public static void cancelNotice(String unloginId) {
        NativePushManager.removeAlarm(unloginId);
    }

}
