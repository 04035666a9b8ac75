package com.meltelio.sdk.ble.keepfit.service.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The service's persisted settings (SDK validation time and expiry, the last device address), in
 * one SharedPreferences file. A value keeps the type of the default it is read with.
 */
public class Preferences {
    /**
     * Null until init, so any get or put before it throws NullPointerException.
     */
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("keepfit_ble_sdk", Context.MODE_PRIVATE);
    }

    public static Object get(String key, Object defaultValue) {
        if (defaultValue instanceof Long) {
            // A key stored with another type than the default's makes SharedPreferences throw
            // ClassCastException.
            return prefs.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return prefs.getInt(key, (Integer) defaultValue);
        }
        // Any other default goes to the String branch; a non-String default such as a Boolean
        // throws ClassCastException.
        return prefs.getString(key, (String) defaultValue);
    }

    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, (String) value);
        }
        // apply writes to disk in the background, but get sees the new value at once.
        editor.apply();
    }
}
