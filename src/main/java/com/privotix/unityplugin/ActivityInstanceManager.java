/*
 * Holds one static reference to the activity last passed to SetupEnvironment; a later call
 * replaces it and nothing clears it, so the last activity set keeps being returned.
 */
package com.privotix.unityplugin;

import android.app.Activity;

/**
 * Keeps the activity that hosts the game now. Each activity sets itself up in onCreate, before
 * DeviceEnvironment and the loaders read paths and preferences through it.
 */
public class ActivityInstanceManager {
    private static Activity mCurrentActivity = null;

    public static void SetupEnvironment(Activity activity) {
        mCurrentActivity = activity;
    }

    /**
     * Null until SetupEnvironment has run.
     */
    public static Activity GetCurrentActivity() {
        return mCurrentActivity;
    }
}
