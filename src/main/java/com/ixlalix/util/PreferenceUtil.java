/*
 * Wraps SharedPreferences so callers read, write and remove single values by naming the preference
 * file and the key on each call. Every method reopens the named file in private mode. Writes go
 * through an editor and are saved with commit before the method returns.
 */
package com.ixlalix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes values to SharedPreferences
 */
public final class PreferenceUtil {

    /**
     * Private mode keeps the files readable only by this app's own user id.
     */
    private static final int PREFERENCES_MODE = Context.MODE_PRIVATE;

    private PreferenceUtil() {
    }

    public static boolean contains(Context context, String preferences, String key) {
        SharedPreferences pref = context.getSharedPreferences(preferences, PREFERENCES_MODE);
        return pref.contains(key);
    }

    public static boolean getBoolean(Context context, String preferences, String key) {
        // Falls back to false when the key is absent.
        return getBoolean(context, preferences, key, false);
    }

    public static boolean getBoolean(Context context, String preferences, String key, boolean defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(preferences, PREFERENCES_MODE);
        return pref.getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String preferences, String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences(preferences, PREFERENCES_MODE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        // commit saves synchronously and reports success as a boolean, which is not passed back to
        // the caller.
        editor.commit();
    }

    public static String getString(Context context, String preferences, String key) {
        SharedPreferences pref = context.getSharedPreferences(preferences, PREFERENCES_MODE);
        // Returns an empty string, not null, when the key is absent.
        return pref.getString(key, "");
    }

    public static String getString(Context context, String preferences, String key, String defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(preferences, PREFERENCES_MODE);
        return pref.getString(key, defaultValue);
    }

    public static void setString(Context context, String preferences, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(preferences, PREFERENCES_MODE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void remove(Context context, String preferences) {
        SharedPreferences pref = context.getSharedPreferences(preferences, PREFERENCES_MODE);
        SharedPreferences.Editor editor = pref.edit();
        // Empties every key in the named file; removeKey below drops a single key instead.
        editor.clear();
        editor.commit();
    }

    public static void removeKey(Context context, String preferences, String key) {
        SharedPreferences pref = context.getSharedPreferences(preferences, PREFERENCES_MODE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        editor.commit();
    }
}
