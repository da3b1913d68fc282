// Stand-in for the push SDK's constants: the day-of-month bit for monthly repeats.
package com.netease.push.utils;

public class PushConstants {
    /** Bit of day 1..31 in a monthly repeat mask. */
    public static int MONTH_DAY(int day) {
        return 1 << (day - 1);
    }
}
