// Stand-in for the TopOn ad SDK (com.anythink): an ad service can't be had. init keeps the app's
// id and key; ads load only after it. integrationChecking logs whether the app may use the network.
package com.anythink.core.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

public final class ATSDK {
    private static final String TAG = "anythink";
    private static String appId;

    private ATSDK() {
    }

    public static void init(Context context, String id, String appKey) {
        appId = id;
        Log.i(TAG, "init, appId: " + id);
    }

    public static boolean isInited() {
        return !TextUtils.isEmpty(appId);
    }

    public static void setDebuggerConfig(Context context, String deviceKey, Object config) {
        Log.i(TAG, "debugger on for " + deviceKey);
    }

    public static void integrationChecking(Context context) {
        boolean internet = context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
        Log.i(TAG, "integrationChecking, INTERNET permission: " + (internet ? "granted" : "missing") + ", initialized: " + isInited());
    }
}
