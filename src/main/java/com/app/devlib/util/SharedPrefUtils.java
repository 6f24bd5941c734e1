package com.app.devlib.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtils {

    /**
     * All keys share this one private file, so key names must be unique across callers.
     */
    private static final String PREF_NAME = "ral_prefs";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each key holds one type; reading it back with another type's getter throws
     * ClassCastException.
     */
    public static String obtainData(Context context, String key, String def) {
        return getPrefs(context).getString(key, def);
    }

    public static long obtainLongData(Context context, String key, long def) {
        return getPrefs(context).getLong(key, def);
    }

    public static boolean obtainBooleanData(Context context, String key, boolean def) {
        return getPrefs(context).getBoolean(key, def);
    }

    /**
     * apply() updates memory at once and writes to disk in the background, so a read right after
     * already sees the value.
     */
    public static void saveData(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void saveLongData(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static void saveBooleanData(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static void saveIntData(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }
}
