/*
 * Persists string values in one private preferences file.
 */
package com.cynorix.msdk.core.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values the SDK keeps across launches (did, account token sign), in private preferences.
 */
public class SPHelp {
    private static final String SP_NAME = "msdk_sp_help";

    private final SharedPreferences preferences;

    private SPHelp(Context context) {
        preferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call makes a new wrapper, but all of them open the same SP_NAME file, so they share
     * their values.
     */
    public static SPHelp getInstance(Context context) {
        return new SPHelp(context);
    }

    /**
     * Returns "" for a missing key.
     */
    public String getStringValue(String key) {
        return preferences.getString(key, "");
    }

    public void setStringValue(String key, String value) {
        // commit writes synchronously and returns a success flag, which is ignored here.
        preferences.edit().putString(key, value).commit();
    }
}
