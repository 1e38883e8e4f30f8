/*
 * Sends a periodic heartbeat event into DataReportManager on its own daemon thread. startHeartbeat
 * cancels any running schedule and arms a fixed-rate task. Each tick only tracks an event, so when
 * it is posted follows the report strategy.
 */
package com.cynorix.msdk.core.heartbeat;

import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.core.util.BaseUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The online heartbeat: while the game runs, an event every report_strategy
 * online_heartbeat_interval seconds, sent with the other events.
 */
public class HeartbeatManager {
    private static final String TAG = "HeartbeatManager";
    /**
     * The "__" prefix makes this a preset event, so DataReportManager drops it while preset events
     * are disabled.
     */
    public static final String HEARTBEAT_EVENT = "__heartbeat_event__";

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "msdk-heartbeat");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> heartbeat;

    private static class SingletonHolder {
        private static final HeartbeatManager INSTANCE = new HeartbeatManager();
    }

    public static HeartbeatManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Replaces the heartbeat of an earlier start; an interval of 0 or less sends none.
     */
    public synchronized void startHeartbeat(final int intervalSec) {
        // Cancelling first means at most one heartbeat runs, even when start is called again with
        // a new interval.
        if (heartbeat != null) {
            // cancel(false) lets a tick already running finish, and no further ticks start.
            heartbeat.cancel(false);
            heartbeat = null;
        }
        BaseUtil.MSDKLogD(TAG, "startHeartbeat every " + intervalSec + " s");
        if (intervalSec <= 0) {
            return;
        }
        // Example: with interval 60, ticks come at 60, 120, 180… seconds, each with the
        // description {"interval":60}.
        heartbeat = executor.scheduleAtFixedRate(
                () -> DataReportManager.getInstance().trackEvent(HEARTBEAT_EVENT, "{\"interval\":" + intervalSec + "}"),
                intervalSec, intervalSec, TimeUnit.SECONDS);
    }
}
