/*
 * Sends SDK messages to Android's log: debug and info write at those levels with the given tag,
 * and log uses the SDK tag "SytaLia".
 */
package com.sytalia.utils;

import android.util.Log;

public class AdLogger {
    private static final String TAG = "SytaLia";

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void log(String msg) {
        debug(TAG, msg);
    }

    public static void logWithTag(String tag, String msg) {
        debug(tag, msg);
    }
}
