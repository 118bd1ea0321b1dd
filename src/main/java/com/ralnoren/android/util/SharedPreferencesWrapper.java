/*
 * Wraps one SharedPreferences file. Getters read directly, while writes collect in a single Editor
 * that is created lazily on the first put and reused until save. Each put also copies the key and
 * value into Crashlytics custom keys, before it checks for an editor. save commits the pending
 * edits through SharedPreferencesCompat, which prefers asynchronous apply and falls back to
 * synchronous commit. Because edits are not visible to the getters until saved, callers must put
 * and then save on the same wrapper instance.
 */
package com.ralnoren.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPreferencesWrapper {

    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    public SharedPreferencesWrapper(Context context, String fileName, int mode) {
        preferences = context.getSharedPreferences(fileName, mode);
    }

    public void putString(String key, String value) {
        // The Crashlytics key is set even when no editor can be made, so crash reports may show a
        // value that never reached the file.
        Crashlytics.setString(key, value);
        if (editor() != null) {
            editor().putString(key, value);
        } else {
            Logger.e("Could not putString into preferenceEditor", new NullPointerException("PreferenceEditor is null"));
        }
    }

    public void putInt(String key, int value) {
        Crashlytics.setInt(key, value);
        if (editor() != null) {
            editor().putInt(key, value);
        } else {
            Logger.e("Could not putInt into preferenceEditor", new NullPointerException("PreferenceEditor is null"));
        }
    }

    public void putLong(String key, long value) {
        Crashlytics.setLong(key, value);
        if (editor() != null) {
            editor().putLong(key, value);
        } else {
            Logger.e("Could not putLong into preferenceEditor", new NullPointerException("PreferenceEditor is null"));
        }
    }

    public void putBoolean(String key, boolean value) {
        Crashlytics.setBool(key, value);
        if (editor() != null) {
            editor().putBoolean(key, value);
        } else {
            Logger.e("Could not putBoolean into preferenceEditor", new NullPointerException("PreferenceEditor is null"));
        }
    }

    public void putFloat(String key, float value) {
        Crashlytics.setFloat(key, value);
        if (editor() != null) {
            editor().putFloat(key, value);
        } else {
            Logger.e("Could not putFloat into preferenceEditor", new NullPointerException("PreferenceEditor is null"));
        }
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public String getString(String key, String defaultValue) {
        // Reads the stored file, so values put on this wrapper but not yet saved are not returned.
        return preferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    public void save() {
        // No editor exists until some put has run, so calling save first logs an error and writes
        // nothing.
        if (preferencesEditor == null) {
            Logger.e("Could not save into shared preferences.", new NullPointerException("preferencesEditor was null."));
        } else {
            SharedPreferencesCompat.apply(preferencesEditor);
        }
    }

    private SharedPreferences.Editor editor() {
        // An editor is created only once per wrapper, so repeated puts accumulate in the same
        // pending batch.
        if (preferencesEditor == null && preferences != null) {
            preferencesEditor = preferences.edit();
        }
        return preferencesEditor;
    }

    private static class SharedPreferencesCompat {

        /**
         * Looked up once when the nested class loads. It stays null if Editor has no apply method.
         */
        private static final Method sApplyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException unused) {
                // fall through
            }
            return null;
        }

        public static void apply(SharedPreferences.Editor editor) {
            if (sApplyMethod != null) {
                try {
                    // On success it returns here, so commit is not also run. An invocation or
                    // access failure falls through to commit instead.
                    sApplyMethod.invoke(editor);
                    return;
                } catch (InvocationTargetException | IllegalAccessException unused) {
                    // fall through
                }
            }
            // Synchronous write, used when apply is unavailable or its reflective call failed.
            editor.commit();
        }
    }

}
