/*
 * Formats a boolean as the string "1" or "0".
 */
package com.netease.mpay.oversea.support;

public class BoolStrings {

    public static class Formatter {

        public static String toBitString(boolean value) {
            return "" + (value ? 1 : 0);
        }
    }
}
