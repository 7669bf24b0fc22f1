/*
 * Stores and reads key-value settings in one private SharedPreferences file named by
 * PRIVAVO_PREFS, reached through the application context from BaseApp. Every write opens its own
 * editor and calls apply, which updates the in-memory copy at once and writes to disk in the
 * background. A companion key, made of the original key plus "_time", lets a string be stored with
 * its write time and later treated as expired.
 */
package com.privavo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.privavo.BaseApp;

public class PreferenceUtil {

    public static final String PRIVAVO_PREFS = "PrivavoPrefs";

    public static final String PREF_MERCHANT = "pref_merchant";
    public static final String PREF_ENVIROMENT = "pref_environment";

    public static void removeKey(String key) {
        SharedPreferences sharedpreferences = BaseApp.getContext().getSharedPreferences(PRIVAVO_PREFS, Context.MODE_PRIVATE);
        Editor editor = sharedpreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Only String and Long values are written. Any other type, including null, leaves the editor
     * empty, so apply changes nothing.
     */
    public static void put(String key, Object obj) {
        SharedPreferences sharedpreferences = BaseApp.getContext().getSharedPreferences(PRIVAVO_PREFS, Context.MODE_PRIVATE);
        Editor editor = sharedpreferences.edit();

        if (obj instanceof String) {
            editor.putString(key, (String) obj);
        } else if (obj instanceof Long) {
            editor.putLong(key, (Long) obj);
        }

        editor.apply();
    }

    public static void putLong(String key, long value) {
        SharedPreferences sharedpreferences = BaseApp.getContext().getSharedPreferences(PRIVAVO_PREFS, Context.MODE_PRIVATE);
        Editor editor = sharedpreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putString(String key, String value) {
        SharedPreferences sharedpreferences = BaseApp.getContext().getSharedPreferences(PRIVAVO_PREFS, Context.MODE_PRIVATE);
        Editor editor = sharedpreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences sharedpreferences = BaseApp.getContext().getSharedPreferences(PRIVAVO_PREFS, Context.MODE_PRIVATE);
        Editor editor = sharedpreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean(String key, boolean value) {
        SharedPreferences sharedpreferences = BaseApp.getContext().getSharedPreferences(PRIVAVO_PREFS, Context.MODE_PRIVATE);
        return sharedpreferences.getBoolean(key, value);
    }

    public static String getString(String key, String value) {
        SharedPreferences sharedpreferences = BaseApp.getContext().getSharedPreferences(PRIVAVO_PREFS, Context.MODE_PRIVATE);
        return sharedpreferences.getString(key, value);
    }

    public static long getLong(String key, Long value) {
        SharedPreferences sharedpreferences = BaseApp.getContext().getSharedPreferences(PRIVAVO_PREFS, Context.MODE_PRIVATE);
        return sharedpreferences.getLong(key, value);
    }

    /**
     * Makes two separate apply calls, so the value and its "_time" entry are not written as one
     * edit.
     */
    public static void putStringWithTime(String key, String value) {
        putString(key, value);
        putLong(key + "_time", System.currentTimeMillis());
    }

    /**
     * An entry has expired when the current time minus the saved time is at least timeInMillis;
     * then both keys are removed and null is returned, not defaultVal. Example: saved at 1000 with
     * timeInMillis 500 and read at 1600 gives 600 >= 500, so it has expired. A key with no "_time"
     * entry reads a time of 0, so it counts as expired for any timeInMillis up to the current
     * epoch time. defaultVal applies only when the time is fresh but the string itself is absent.
     */
    public static String getStringWithExpiry(String key, long timeInMillis, String defaultVal) {
        SharedPreferences sharedpreferences = BaseApp.getContext().getSharedPreferences(PRIVAVO_PREFS, Context.MODE_PRIVATE);
        long time = getLong(key + "_time", 0L);

        String expiryString = null;
        if ((System.currentTimeMillis() - time) >= timeInMillis) {
            removeKey(key);
            removeKey(key + "_time");
        } else {
            expiryString = sharedpreferences.getString(key, defaultVal);
        }
        return expiryString;
    }

    /**
     * The key embeds the app version code, so after an update the flag reads false until it is set
     * again for the new version.
     */
    public static boolean getInitialIndexesCompleted(Context context) {
        return getBoolean("initial_indexes_completed_" + VersionUtil.getVersionCode(context), false);
    }

    public static void setInitialIndexesCompleted(Context context, boolean value) {
        putBoolean("initial_indexes_completed_" + VersionUtil.getVersionCode(context), value);
    }

}
