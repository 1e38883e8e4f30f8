/*
 * Routes every SDK log call to the Android log under the single MSDK_XLOG tag and puts the
 * caller's tag before the message. The instance exists only for initXLog; the logging methods are
 * static and need no init first.
 */
package com.cynorix.msdk.core.xlog;

import android.util.Log;

/**
 * The SDK's own log. Its native file log cannot load here (MSDKManager's loadLibrary fails), so
 * every line goes to the Android log under one tag.
 */
public class XLogger {
    private static final String TAG = "MSDK_XLOG";

    private static class SingletonHolder {
        private static final XLogger INSTANCE = new XLogger();
    }

    public static XLogger getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void initXLog() {
        Log.i(TAG, "xlog init: native log absent, writing to the Android log");
    }

    public static void d(String tag, String msg) {
        Log.d(TAG, tag + ": " + msg);
    }

    public static void d(String tag, String msg, String extra) {
        Log.d(TAG, tag + ": " + msg + " " + extra);
    }

    public static void e(String tag, String msg, String extra) {
        Log.e(TAG, tag + ": " + msg + " " + extra);
    }

    public static void d(CustomLog log) {
        // Example: new CustomLog(CL_PING, "ok") prints "[1] ok".
        Log.d(TAG, "[" + log.type + "] " + log.msg);
    }
}
