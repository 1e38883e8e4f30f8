/*
 * Checks several hosts at once and reports one time. Each host gets a GET through NetworkManager,
 * and its answer is stored by index in a shared array. A pending counter triggers the report when
 * the last answer arrives, and a timer triggers it at the time limit, whichever comes first. A
 * compare-and-set flag lets only the first trigger build and send the result.
 */
package com.cynorix.msdk.core.network;

import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.util.DeviceSystemUtil;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game's network check: asks each given host at once and, when all have answered or the time
 * limit is over, hands the result text (JSON) to the callback: the transaction id, the network
 * type, and per host whether it answered ("success", "failed" or "timeout"), its HTTP code and
 * the time taken in ms.
 */
public class NetworkCheckManager {
    private static final String TAG = "NetworkCheckManager";

    public interface NetworkCheckCallback {
        void onResult(String result);
    }

    /**
     * One daemon thread that only runs the time-limit tasks.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "msdk-network-check");
        thread.setDaemon(true);
        return thread;
    });

    private static class SingletonHolder {
        private static final NetworkCheckManager INSTANCE = new NetworkCheckManager();
    }

    public static NetworkCheckManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Only logs the current network type.
     */
    public void init() {
        BaseUtil.MSDKLogD(TAG, "init, network type " + DeviceSystemUtil.getNetworkType());
    }

    public void checkNetworkStatus(String[] hosts, int limitSec, final String transactionId, final NetworkCheckCallback callback) {
        // Null hosts are treated as an empty list, which reports at once with an empty "hosts"
        // array.
        final String[] hostList = hosts == null ? new String[0] : hosts;
        NetworkPingUtils.checkNetworkStatus(hostList, limitSec, transactionId);
        // One slot per host, filled by index; a slot still null at report time is listed as a
        // timeout.
        final JSONObject[] results = new JSONObject[hostList.length];
        final AtomicInteger pending = new AtomicInteger(hostList.length);
        final AtomicBoolean sent = new AtomicBoolean(false);
        final Runnable finish = () -> {
            // Only the first of the timer and the last answer passes this check, so the callback
            // runs once. Answers that arrive after the report still fill their slots but are never
            // sent.
            if (!sent.compareAndSet(false, true)) {
                return;
            }
            JSONObject result = new JSONObject();
            try {
                JSONArray list = new JSONArray();
                synchronized (results) {
                    for (int i = 0; i < hostList.length; i++) {
                        // Example: with hosts a and b and a limit of 5, if a answers 200 after 120
                        // ms and b never answers, a is listed as success/200/120 and b as
                        // timeout/0/5000.
                        list.put(results[i] != null ? results[i]
                                : new JSONObject().put("host", hostList[i]).put("result", "timeout").put("code", 0).put("time", limitSec * 1000L));
                    }
                }
                result.put("transaction_id", transactionId).put("network", DeviceSystemUtil.getNetworkType()).put("hosts", list);
            } catch (Exception e) {
                BaseUtil.MSDKLogE(TAG, "checkNetworkStatus: " + e);
            }
            callback.onResult(result.toString());
        };
        for (int i = 0; i < hostList.length; i++) {
            final int index = i;
            // Each host's start time is taken just before its request, so the time also covers
            // waiting in the network pool.
            final long start = System.currentTimeMillis();
            NetworkManager.getInstance().requestGet(new HashMap<String, String>(), hostList[i], "", new Callback() {
                @Override
                public void onSuccess(int code, String msg, String data, String transactionID, int httpCode, String url) {
                    done("success", httpCode);
                }

                @Override
                public void onFailed(int code, String msg, String transactionID, String url) {
                    // The code passed here is -1 when there was no answer, else the HTTP status.
                    done("failed", code);
                }

                private void done(String outcome, int httpCode) {
                    try {
                        synchronized (results) {
                            results[index] = new JSONObject().put("host", hostList[index]).put("result", outcome)
                                    .put("code", httpCode).put("time", System.currentTimeMillis() - start);
                        }
                    } catch (Exception e) {
                        BaseUtil.MSDKLogE(TAG, "checkNetworkStatus: " + e);
                    }
                    // When the last answer arrives before the limit, it reports early, and the
                    // later timer run then stops at the flag.
                    if (pending.decrementAndGet() == 0) {
                        finish.run();
                    }
                }
            });
        }
        if (hostList.length == 0) {
            finish.run();
        } else {
            // A negative limit becomes 0, so the report fires as soon as the timer thread runs,
            // and any host not yet answered is listed as a timeout.
            timer.schedule(finish, Math.max(limitSec, 0), TimeUnit.SECONDS);
        }
    }
}
