package com.alnolix.lar.bc.log

import android.util.Log

/**
 * Library log over logcat. Debug lines are written only for tags made loggable at DEBUG (for
 * example `adb shell setprop log.tag.PinpadProvider DEBUG`); errors always are.
 */
object Logger {

    fun d(tag: String, msg: String) {
        // isLoggable rejects tags over 23 chars on older releases, so it is asked with the cut tag.
        if (Log.isLoggable(tag.take(23), Log.DEBUG)) Log.d(tag, msg)
    }

    /**
     * Errors skip the isLoggable check, so they reach logcat whatever the tag's level; t may be
     * null.
     */
    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
    }
}
