/*
 * Sends app log lines and exceptions to Crashlytics under one tag. It drops null input instead of
 * failing.
 */
package com.ralnoren.android.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Logger {

    private static final String TAG = "TV24App";
    private static final boolean CONSOLE_LOG_ENABLED = false;

    /**
     * Null messages are dropped at every level; each method passes its own Android log priority to
     * Crashlytics.
     */
    public static void d(String message) {
        if (message == null) {
            return;
        }

        Crashlytics.log(Log.DEBUG, TAG, message);
    }

    public static void i(String message) {
        if (message == null) {
            return;
        }

        Crashlytics.log(Log.INFO, TAG, message);
    }

    public static void v(String message) {
        if (message == null) {
            return;
        }

        Crashlytics.log(Log.VERBOSE, TAG, message);
    }

    public static void w(String message) {
        if (message == null) {
            return;
        }

        Crashlytics.log(Log.WARN, TAG, message);
    }

    /**
     * The message and the exception are handled separately: either can be null, and a non-null
     * exception is recorded even when the message is missing.
     */
    public static void e(String message, Exception e) {
        if (message != null) {
            Crashlytics.log(Log.ERROR, TAG, message);
        }

        if (e != null) {
            Crashlytics.logException(e);
        }
    }
}
