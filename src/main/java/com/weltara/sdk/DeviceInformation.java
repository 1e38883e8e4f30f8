/*
 * Builds one text line from the device's manufacturer, model, Android release and API level,
 * screen pixels and density, and total memory, and passes it to SDKReportClient.SendLog as a "Log"
 * report.
 */
package com.weltara.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.privotix.unityplugin.Utile;

/**
 * Reads the device's facts when an activity starts and reports them as one log to the report
 * server (SDKReportClient keeps it until its Init has read the server).
 */
public class DeviceInformation {
    private static final String TAG = "DeviceInformation";

    public static void Init(Context context, Activity activity) {
        try {
            ActivityManager.MemoryInfo memoryInfo = Utile.GetMemoryInfo(activity);
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

            SDKReportClient.SendLog("DeviceInformation, manufacturer: " + Build.MANUFACTURER
                    + ", model: " + Build.MODEL
                    + ", android: " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")"
                    + ", screen: " + metrics.widthPixels + "x" + metrics.heightPixels + "@" + metrics.densityDpi
                    + ", totalMem: " + memoryInfo.totalMem);
        } catch (Throwable e) {
            // Any failure is only logged, for example a null activity or an error thrown by
            // Utile.GetMemoryInfo; then no report is sent and the caller is not told.
            Log.e(TAG, "Init, Throwable: " + e.toString());
        }
    }
}
