// Stand-in for the Npth crash SDK (com.bytedance.crash): the process name written into crashes.
package com.bytedance.crash.util;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

public final class b {
    private static String curProcessName;

    private b() {
    }

    public static void setCurProcessName(String name) {
        curProcessName = name;
    }

    public static String getCurProcessName(Context context) {
        if (curProcessName != null) {
            return curProcessName;
        }
        String name = Application.getProcessName();
        return TextUtils.isEmpty(name) && context != null ? context.getPackageName() : name;
    }
}
