/*
 * Buffers tracked events and posts them in batches. trackEvent appends to the shared records list
 * and then either flushes or arms one delayed report. report runs on the single executor thread,
 * drains the list in batches and posts each batch through NetworkManager. A failed post's callback
 * puts its batch back at the front and re-arms the timer. Config values are read from
 * AppConfigManager's static fields on every use, so a change applies to the next event or report.
 */
package com.cynorix.msdk.core.datareport;

import android.text.TextUtils;

import com.cynorix.msdk.AnalyticsHelper;
import com.cynorix.msdk.MSDKUserInfoManager;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.util.BaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event report. Tracked events wait in memory (at most local_cache_limit, oldest dropped first)
 * and are posted with the device and user info to the report host of MSDKApp-Config.json: as
 * soon as report_batch_num events wait, else report_timeout seconds after the first one, or on
 * flushRecords. Each post carries at most local_cache_batch_num events; a failed post puts its
 * events back for the next try. Nothing is posted before init or while no report host is known.
 */
public class DataReportManager {
    private static final String TAG = "DataReportManager";

    /**
     * Waiting events, oldest first. Every access holds this list's lock, because caller threads,
     * the report thread and network callbacks all touch it.
     */
    private final LinkedList<JSONObject> records = new LinkedList<>();
    /**
     * A single daemon thread runs every report, so two reports never drain the list at once, and
     * the thread does not keep the process alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "msdk-data-report");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The pending delayed report, or null or done when none is armed. It is guarded by this
     * object's lock in scheduleReport.
     */
    private ScheduledFuture<?> scheduledReport;
    /**
     * Both flags are volatile because they are set on caller threads and read on the report
     * thread.
     */
    private volatile boolean inited = false;
    private volatile boolean preEventsEnable = true;

    private static class SingletonHolder {
        private static final DataReportManager INSTANCE = new DataReportManager();
    }

    public static DataReportManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Starts reporting; events tracked before now are sent by the same strategy.
     */
    public void init() {
        // The flag is set before scheduling so that the armed report already sees it.
        inited = true;
        scheduleReport();
    }

    /**
     * Preset events are the SDK's own, named "__...__" (launch, exit, install...).
     */
    public void setPreEventsEnable(boolean enable) {
        preEventsEnable = enable;
    }

    /**
     * Drops the event when it is disabled by the config's disable_event list, or is a preset one
     * while preset events are off.
     */
    public void trackEvent(String eventName, String eventDesc) {
        // A null or empty name is dropped before any filter runs.
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        // The list is re-read on every call, so a config update takes effect on the next event.
        ArrayList<String> disabled = AppConfigManager.config_report_disable_events;
        // Example: with preset events off, "__launch__" is dropped; a name on the disabled list is
        // dropped whether or not it is preset.
        if ((!preEventsEnable && eventName.startsWith("__")) || (disabled != null && disabled.contains(eventName))) {
            BaseUtil.MSDKLogD(TAG, "trackEvent dropped: " + eventName);
            return;
        }
        JSONObject record = new JSONObject();
        // A failing put leaves the record with the fields set so far, and it is still queued.
        try {
            record.put("event_name", eventName);
            record.put("event_desc", eventDesc == null ? "" : eventDesc);
            record.put("event_time", System.currentTimeMillis());
            record.put("session_id", ShareDeviceUtils.getInstance().getSessionUUID());
        } catch (JSONException e) {
            BaseUtil.MSDKLogE(TAG, "trackEvent: " + e);
        }
        int waiting;
        // Adding and trimming under one lock means other threads never see more than the limit.
        synchronized (records) {
            records.addLast(record);
            trimRecords();
            waiting = records.size();
        }
        BaseUtil.MSDKLogD(TAG, "trackEvent: " + eventName + ", waiting " + waiting);
        // Example: with batch_num 10, the tenth waiting event flushes at once, while the first
        // nine only arm the timer. A batch_num of 0 or less flushes on every event.
        if (waiting >= AppConfigManager.config_report_batch_num) {
            flushRecords();
        } else {
            scheduleReport();
        }
    }

    /**
     * The flush runs after any report already on the thread, and before init it returns with the
     * events kept.
     */
    public void flushRecords() {
        executor.execute(this::report);
    }

    /**
     * Attribution events go to the analytics module, when it is present.
     */
    public static void trackAttribution(String eventName, String eventDesc) {
        AnalyticsHelper.trackEvent(eventName, eventDesc);
    }

    /**
     * The caller must hold the records lock. Example: with limit 3, a fourth event removes the
     * oldest; a limit of 0 or less empties the list.
     */
    private void trimRecords() {
        while (records.size() > Math.max(AppConfigManager.config_local_cache_limit, 0)) {
            records.removeFirst();
        }
    }

    /**
     * An armed report that has not yet run is kept, so later events do not push back its time; the
     * timeout counts from the first event after the last report.
     */
    private synchronized void scheduleReport() {
        if (scheduledReport == null || scheduledReport.isDone()) {
            scheduledReport = executor.schedule(this::report, AppConfigManager.config_report_timeout, TimeUnit.SECONDS);
        }
    }

    private void report() {
        // The host is read once so that every batch of this run goes to the same host.
        String host = AppConfigManager.config_report_host;
        // Events stay queued; the next armed report, flush or init tries again.
        if (!inited || TextUtils.isEmpty(host)) {
            return;
        }
        // Posts go out without waiting for answers. Example: 25 waiting with batch size 10 gives
        // posts of 10, 10 and 5, and the next empty batch ends the loop.
        while (true) {
            final List<JSONObject> batch = new ArrayList<>();
            synchronized (records) {
                // A batch size of 0 or less takes nothing, so the loop ends without posting.
                while (!records.isEmpty() && batch.size() < AppConfigManager.config_local_cache_batch_num) {
                    batch.add(records.removeFirst());
                }
            }
            if (batch.isEmpty()) {
                return;
            }
            // The common facts are rebuilt for every batch, so each post carries the current user
            // and network state.
            Map<String, Object> params = new HashMap<>();
            params.put("common", commonParams());
            params.put("events", new JSONArray(batch));
            // false selects the report sign key rather than the payment key.
            NetworkManager.getInstance().requestPost(params, host, "", false, new Callback() {
                @Override
                public void onSuccess(int code, String msg, String data, String transactionID, int httpCode, String url) {
                    BaseUtil.MSDKLogD(TAG, "report " + batch.size() + " events: code " + code + " " + msg);
                }

                @Override
                public void onFailed(int code, String msg, String transactionID, String url) {
                    BaseUtil.MSDKLogE(TAG, "report failed, " + batch.size() + " events kept: " + code + " " + msg);
                    synchronized (records) {
                        // Inserting at index 0 keeps the failed events ahead of newer ones.
                        // Example: with limit 100, 95 new events waiting and 10 put back makes
                        // 105, so trimming drops the 5 oldest of the failed batch.
                        records.addAll(0, batch);
                        trimRecords();
                    }
                    // Nothing else retries a failed batch, so the timer is re-armed here.
                    scheduleReport();
                }
            });
        }
    }

    /**
     * The app, device and user facts every post carries.
     */
    private JSONObject commonParams() {
        JSONObject common = new JSONObject();
        ShareDeviceUtils device = ShareDeviceUtils.getInstance();
        // A failing getter ends the puts there, and the post still goes out with the keys set so
        // far.
        try {
            common.put("app_id", AppConfigManager.getAppConfig("app_id"));
            common.put("app_version", device.GetAppVersion());
            common.put("package_name", device.GetPackageName());
            common.put("sdk_version", AppConfigManager.getMSDKSDKVersion());
            common.put("client_version", MSDKUserInfoManager.getInstance().getClientVersion());
            common.put("did", device.GetDid());
            common.put("install_id", device.getInstallUUID());
            common.put("os", device.GetOs());
            common.put("os_version", device.GetOsVersion());
            common.put("manufacturer", device.GetManufacture());
            common.put("model", device.GetDeviceModel());
            common.put("system_language", device.GetSystemLanguage());
            common.put("screen_width", device.GetScreenWidth());
            common.put("screen_height", device.GetScreenHeight());
            common.put("cpu_type", device.GetCpuType());
            common.put("cpu_cores", device.GetCpuCores());
            common.put("network_type", device.GetNetworkType());
            common.put("carrier", device.GetCarrier());
            common.put("zone_offset", device.GetZoneOffset());
            common.put("android_id", device.GetAndroidId());
            common.put("gps_adid", device.GetGoogleAdidCache());
            common.put("gps_asid", device.GetGoogleAsidCache());
            common.put("firebase_instance_id", device.GetFirebaseId());
            common.put("client_ext", device.GetClientExtJsonObject());
            common.put("user", MSDKUserInfoManager.getInstance().getUserInfoJson());
        } catch (Throwable t) {
            BaseUtil.MSDKLogE(TAG, "commonParams: " + t);
        }
        return common;
    }
}
