/*
 * Measures named steps by wall-clock time. startTrace records a start, and endTrace removes it and
 * logs success or failure with the elapsed milliseconds through XLogger. Starts live in one shared
 * map keyed by name.
 */
package com.cynorix.msdk.core.trace;

import com.cynorix.msdk.core.xlog.XLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Times named SDK steps (did, ad id, config download) and logs each one's outcome and duration.
 */
public class MSDKTrace {
    /**
     * Concurrent because a step may start and end on different threads; a second start for the
     * same name overwrites the first.
     */
    private final Map<String, Long> startTimes = new ConcurrentHashMap<>();

    private static class SingletonHolder {
        private static final MSDKTrace INSTANCE = new MSDKTrace();
    }

    public static MSDKTrace getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void initTraceLog() {
        startTimes.clear();
    }

    public void startTrace(String name) {
        startTimes.put(name, System.currentTimeMillis());
    }

    /**
     * A trace that was never started is logged without a duration.
     */
    public void endTrace(String name, boolean success) {
        // Removing rather than reading means a second endTrace for the same name logs without a
        // duration.
        Long start = startTimes.remove(name);
        XLogger.d("trace", name + (success ? " success" : " failed")
                + (start == null ? "" : " in " + (System.currentTimeMillis() - start) + " ms"));
    }
}
