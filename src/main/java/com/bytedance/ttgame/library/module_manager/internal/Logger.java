/*
 * Wraps android.util.Log under one tag, with a static level that filters out verbose messages.
 */
package com.bytedance.ttgame.library.module_manager.internal;

import android.util.Log;

/**
 * ModuleManager's log: errors always, verbose lines only at LEVEL.VERBOSE.
 */
public class Logger {
    private static final String TAG = "ModuleManager";

    public enum LEVEL {
        VERBOSE,
        IMPORTANT
    }

    /**
     * The level starts at IMPORTANT, so verbose lines are dropped until setLevel(VERBOSE) is
     * called.
     */
    private static LEVEL sLevel = LEVEL.IMPORTANT;

    public static void setLevel(LEVEL level) {
        sLevel = level;
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }

    public static void logVerbose(String msg) {
        if (sLevel == LEVEL.VERBOSE) {
            Log.v(TAG, msg);
        }
    }
}
