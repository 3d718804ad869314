/*
 * Typed get and put wrappers over one private SharedPreferences file, app_preferences. The file is
 * opened through the application context, so the wrapper holds no activity. Each put uses apply:
 * it returns before the disk write, while later reads in the process already see the value.
 * Getters return the given default for a missing key.
 */
package com.zallevex.chromecast;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key/value settings (recent device, recent page, first launch, premium, touchpad
 * sensitivity), kept in one SharedPreferences file.
 */
public class AppPreferences {
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Reading a key stored under another type throws ClassCastException instead of returning the
     * default.
     */
    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public float getFloat(String key, float def) {
        return prefs.getFloat(key, def);
    }

    public void putFloat(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    /**
     * Removes every setting in this file at once.
     */
    public void clear() {
        prefs.edit().clear().apply();
    }
}
