// Stand-in for the Npth crash SDK (com.bytedance.crash): its error log.
package com.bytedance.crash.util;

import android.util.Log;

public final class y {
    private y() {
    }

    public static void e(Throwable throwable) {
        Log.e("npth", "error", throwable);
    }
}
