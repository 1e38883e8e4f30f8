// Stand-in for the Npth crash SDK (com.bytedance.crash): holds what Npth.init was given.
package com.bytedance.crash;

import android.content.Context;

public final class NpthBus {
    private static Context applicationContext;
    private static ICommonParams commonParams;

    private NpthBus() {
    }

    static void init(Context context, ICommonParams params) {
        applicationContext = context;
        commonParams = params;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static ICommonParams getCommonParams() {
        return commonParams;
    }
}
