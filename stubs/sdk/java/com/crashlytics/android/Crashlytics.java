package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting SDK (com.crashlytics.android.Crashlytics), which no
 * reachable registry serves. It carries only the static calls the app makes and writes whatever it
 * gets to Android's log instead of a crash report.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, String.valueOf(message));
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception", throwable);
    }

    public static void setString(String key, String value) {
        Log.v(TAG, key + " = " + value);
    }

    public static void setInt(String key, int value) {
        Log.v(TAG, key + " = " + value);
    }

    public static void setLong(String key, long value) {
        Log.v(TAG, key + " = " + value);
    }

    public static void setBool(String key, boolean value) {
        Log.v(TAG, key + " = " + value);
    }

    public static void setFloat(String key, float value) {
        Log.v(TAG, key + " = " + value);
    }
}
