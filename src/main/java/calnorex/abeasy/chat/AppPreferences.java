/*
 * Reads and writes single string values in a named SharedPreferences file that is private to the
 * app.
 */
package calnorex.abeasy.chat;

import android.content.Context;

public class AppPreferences {

    public static final String PREF_NAME = "AppPreferences";

    /**
     * Returns null when the key is absent.
     */
    public static String getStringFromPref(Context context, String prefFileName, String key) {
        return context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void setStringToPref(Context context, String prefFileName, String key, String value) {
        // apply() makes the value readable at once and writes it to disk in the background.
        context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
