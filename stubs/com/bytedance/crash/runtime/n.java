// Stand-in for the Npth crash SDK (com.bytedance.crash): the SDK's own background thread.
package com.bytedance.crash.runtime;

import android.os.Handler;
import android.os.HandlerThread;

public final class n {
    private static Handler defaultHandler;

    private n() {
    }

    public static synchronized Handler getDefaultHandler() {
        if (defaultHandler == null) {
            HandlerThread thread = new HandlerThread("npth-default");
            thread.start();
            defaultHandler = new Handler(thread.getLooper());
        }
        return defaultHandler;
    }
}
