/*
 * Shared static state for the SDK: a debug-log switch consulted by MSDKLogD, and a default
 * activity that getContext prefers over the Unity player's activity. The other util classes reach
 * every Android service through getContext.
 */
package com.cynorix.msdk.core.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * SDK-wide log switch, the default activity and the context every SDK class reads its settings
 * through.
 */
public class BaseUtil {

    /**
     * On by default, so debug lines are written until setShowLog(false) is called.
     */
    private static boolean showLog = true;
    private static Activity defaultActivity = null;

    public static void MSDKLogD(String tag, String msg) {
        if (showLog) {
            Log.d(tag, msg);
        }
    }

    /**
     * Errors are logged whatever the log switch says.
     */
    public static void MSDKLogE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void setShowLog(boolean show) {
        showLog = show;
    }

    public static void setDefaultActivity(Activity activity) {
        defaultActivity = activity;
    }

    public static Activity getDefaultActivity() {
        return defaultActivity;
    }

    /**
     * The application context of the default activity. Before MSDKManager.init has set one (the
     * game activity's onResume calls onApplicationPause first), the Unity player's activity is
     * used. Null while neither exists.
     */
    public static Context getContext() {
        // Example: before setDefaultActivity runs, a live Unity activity supplies the context;
        // once a default is set, it wins even if Unity's activity changes.
        Activity activity = defaultActivity != null ? defaultActivity : UnityPlayer.currentActivity;
        return activity == null ? null : activity.getApplicationContext();
    }

    /**
     * Shipped and cached configs are plain JSON objects; any other non-empty text is taken as the
     * encoded form.
     */
    public static boolean isEncrptConfigFileString(String content) {
        // Example: "  {\"a\":1}" counts as plain because trim drops the leading spaces; "abc"
        // counts as encoded; null or "" is neither.
        return !TextUtils.isEmpty(content) && !content.trim().startsWith("{");
    }
}
