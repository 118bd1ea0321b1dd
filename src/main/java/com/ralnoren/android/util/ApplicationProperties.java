/*
 * Reads and writes app-wide settings in one private SharedPreferences file: a device UUID, the
 * first installed version, the location-denial flag, the ad-free flag, a push token and a
 * last-used timestamp. Every method opens its own SharedPreferencesWrapper, and each setter calls
 * save so the value is written. The device UUID is also kept in a static field, so after the first
 * call it comes from memory. The last-used timestamp set by setAppLastUsed is what
 * shouldRestartUserSession measures against.
 */
package com.ralnoren.android.util;

import android.content.Context;

import java.util.UUID;

public class ApplicationProperties {

    public static final String PREFS_FILE_NAME = "tv24prefs";
    /**
     * Divisor that turns a millisecond difference into whole seconds.
     */
    private static final long DELIMITER = 1000;
    private static final String PREF_LAST_USED = "last_used_ts";
    private static final String PREF_UUID = "deviceUUID";
    private static final String PREF_FIRST_INSTALLED_VERSION = "firstInstallVersion";
    private static final String PREF_DENIED_LOCATION = "denied_location";
    private static final String PREF_ADFREE_SUBSCRIBER = "subscription_adfree";
    private static final String PREF_GCM_TOKEN = "gcmRegistrationId";
    /**
     * Filled on the first getDeviceUUID call and reused for the life of the process.
     */
    private static String deviceUUIDCached = null;

    public static String getDeviceUUID(Context context) {
        if (deviceUUIDCached == null) {
            SharedPreferencesWrapper editor = new SharedPreferencesWrapper(context, PREFS_FILE_NAME, Context.MODE_PRIVATE);
            deviceUUIDCached = editor.getString(PREF_UUID, null);
            // On first run no UUID is stored, so a random one is made and saved. Later launches
            // read the same value back.
            if (deviceUUIDCached == null) {
                deviceUUIDCached = UUID.randomUUID().toString();
                editor.putString(PREF_UUID, deviceUUIDCached);

                editor.save();
            }
        }
        return deviceUUIDCached;
    }

    public static void setFirstVersionInstalledVariable(Context context, String version) {
        SharedPreferencesWrapper editor = new SharedPreferencesWrapper(context, PREFS_FILE_NAME, Context.MODE_PRIVATE);
        editor.putString(PREF_FIRST_INSTALLED_VERSION, version);
        editor.save();
    }

    public static String getFirstVersionInstalled(Context context) {
        SharedPreferencesWrapper editor = new SharedPreferencesWrapper(context, PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return editor.getString(PREF_FIRST_INSTALLED_VERSION, null);
    }

    public static void setDeniedLocation(Context context, boolean hasDeniedLocation) {
        SharedPreferencesWrapper editor = new SharedPreferencesWrapper(context, PREFS_FILE_NAME, Context.MODE_PRIVATE);
        editor.putBoolean(PREF_DENIED_LOCATION, hasDeniedLocation);
        editor.save();
    }

    public static boolean hasDeniedLocationPermission(Context context) {
        SharedPreferencesWrapper preferences = new SharedPreferencesWrapper(context, PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(PREF_DENIED_LOCATION, false);
    }

    public static void setAdfreeSubscriber(Context context, boolean isAdfreeSubscriber) {
        SharedPreferencesWrapper editor = new SharedPreferencesWrapper(context, PREFS_FILE_NAME, Context.MODE_PRIVATE);
        editor.putBoolean(PREF_ADFREE_SUBSCRIBER, isAdfreeSubscriber);
        editor.save();
    }

    public static boolean isAdFreeSubscriber(Context context) {
        SharedPreferencesWrapper preferences = new SharedPreferencesWrapper(context, PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(PREF_ADFREE_SUBSCRIBER, false);
    }

    public static String getGcmToken(Context context) {
        SharedPreferencesWrapper sharedPreferencesWrapper = new SharedPreferencesWrapper(context, PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // If no token was ever saved, the default given here is returned.
        return sharedPreferencesWrapper.getString(PREF_GCM_TOKEN, "");
    }

    public static void saveGcmToken(Context context, String result) {
        SharedPreferencesWrapper sharedPreferencesWrapper = new SharedPreferencesWrapper(context, PREFS_FILE_NAME, Context.MODE_PRIVATE);
        sharedPreferencesWrapper.putString(PREF_GCM_TOKEN, result);
        sharedPreferencesWrapper.save();
    }

    public static void setAppLastUsed(Context context) {
        SharedPreferencesWrapper editor = new SharedPreferencesWrapper(context, PREFS_FILE_NAME, Context.MODE_PRIVATE);
        editor.putLong(PREF_LAST_USED, System.currentTimeMillis());
        editor.save();
    }

    public static boolean shouldRestartUserSession(Context context) {
        SharedPreferencesWrapper preferences = new SharedPreferencesWrapper(context, PREFS_FILE_NAME, Context.MODE_PRIVATE);
        long lastUsed = preferences.getLong(PREF_LAST_USED, 0);
        // With no stored timestamp, "now" is used and saved. The elapsed time is then about zero,
        // so the first call returns false.
        if (lastUsed == 0) {
            lastUsed = System.currentTimeMillis();
            setAppLastUsed(context);
        }

        // Converts milliseconds to seconds. For example, last use 90 minutes ago gives 5,400,000 /
        // 1000 = 5400 seconds, which is over 3600, so the session restarts. This method doesn't
        // update the timestamp except in the first-run case above.
        lastUsed = (System.currentTimeMillis() - lastUsed) / DELIMITER;
        boolean shouldRestart = lastUsed > (60 * 60 * 1); // One hour
        Logger.d("shouldRestartUserSession :: seconds since last session = " + lastUsed);
        return shouldRestart;
    }

}
