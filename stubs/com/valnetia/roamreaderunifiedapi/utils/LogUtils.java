/*
 * Stand-in for the card-reader SDK (com.valnetia.roamreaderunifiedapi), which cannot be had.
 * The SDK's log, written to the Android log.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import android.util.Log;

public final class LogUtils {
    private LogUtils() {
    }

    public static void write(String tag, String message) {
        Log.d(tag, message);
    }

    public static void write(String tag, Throwable error) {
        Log.w(tag, error);
    }

    public static void writeInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void writeError(String tag, String message) {
        Log.e(tag, message);
    }
}
