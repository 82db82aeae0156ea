/*
 * Holds one shared instance over the private "fc_share" preferences file, built on the application
 * context.
 */
package com.fc.share.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fc.share.FcShareApp;

/**
 * The app's settings, in one SharedPreferences file.
 */
public class PrefsHelper {
    private static final String NAME = "fc_share";
    private static PrefsHelper instance;

    private final Context context;
    private final SharedPreferences prefs;

    private PrefsHelper(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** The application context, for the helpers that need one. */
    static Context getContext() {
        return FcShareApp.getInstance();
    }

    /**
     * The instance is compared by identity with the current application and rebuilt when they
     * differ.
     */
    public static synchronized PrefsHelper getInstance() {
        // Made again when the application changes (a new process, or a new test).
        if (instance == null || instance.context != getContext()) {
            instance = new PrefsHelper(getContext());
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public float getFloat(String key, float def) {
        return prefs.getFloat(key, def);
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void putBoolean(String key, boolean value) {
        // apply updates memory at once and writes to disk in the background.
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putFloat(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void clear() {
        // commit, unlike the put methods, writes before returning, so the file is empty when clear
        // returns.
        prefs.edit().clear().commit();
    }
}
