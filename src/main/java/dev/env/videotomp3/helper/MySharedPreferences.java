/*
 * Static helpers that read a string or a boolean setting by key from the app's default shared
 * preferences. The caller's default comes back when the key is absent.
 */
package dev.env.videotomp3.helper;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's settings from the default shared preferences.
 */
public class MySharedPreferences {

    public static String readFromPreference(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static boolean readBooleanFromPreference(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }
}
