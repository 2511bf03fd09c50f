/*
 * Each method opens the same private file through getPreferences and reads or writes a single key.
 * Writes go through apply, which updates the in-memory values at once and saves to disk in the
 * background. A read right after a put therefore already sees the new value.
 */
package calnorex.abeasy.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one preferences file. Missing numbers read as -1, missing booleans as
 * false and missing strings as null.
 */
public class SharedPreferencesUtils {

    /**
     * Renaming this file leaves earlier saved settings behind in the old file.
     */
    private static final String FILE_NAME = "calnorex";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean contains(Context context, String key) {
        return getPreferences(context).contains(key);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * A key saved under another type makes these getters throw ClassCastException instead of
     * returning the default.
     */
    public static boolean getBoolean(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, -1);
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return getPreferences(context).getLong(key, -1);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }
}
