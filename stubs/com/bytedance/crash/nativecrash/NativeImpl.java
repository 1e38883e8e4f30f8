// Stand-in for the Npth crash SDK (com.bytedance.crash): its native part. Native crashes can't
// happen on the JVM; the game's native crash callback is only kept.
package com.bytedance.crash.nativecrash;

public final class NativeImpl {
    private static long gameCrashCallback;

    private NativeImpl() {
    }

    public static void c(long callback) {
        gameCrashCallback = callback;
    }
}
