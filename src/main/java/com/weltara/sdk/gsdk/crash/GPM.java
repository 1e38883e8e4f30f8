/*
 * Connects a host game to the CrashService crash SDK. InitConfig stores settings from a JSON
 * string in a private preferences file, and InitJava reloads them, applies the installed app's
 * version info, and builds and starts the SDK on the main thread. The main-thread Handler is
 * created only by an InitJava call that finds reporting enabled, so runOnMainThread, and with it
 * custom params, tags and the script stack callback, does nothing until then. After each uploaded
 * crash, a short record with a type prefix and memory figures is written to a cache file;
 * GetUncaughtException later reads it back and trims it. Native library build IDs gathered by
 * ReadBuildid are buffered in a map and handed to the SDK by SetBuildid once running is true.
 */
package com.weltara.sdk.gsdk.crash;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.crash.CrashType;
import com.bytedance.crash.upload.CrashUploadHandler;
import com.bytedance.ttgame.module.crash.CrashInitConfig;
import com.bytedance.ttgame.module.crash.CrashService;
import com.bytedance.ttgame.module.crash.IScriptCallback;
import com.bytedance.ttgame.module.crash.OnDeviceConfigReadyListener;
import com.bytedance.ttgame.module.crash.OnNetworkClientListener;
import com.privotix.unityplugin.AppInfo;
import com.privotix.unityplugin.Utile;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class GPM {
    private static final String TAG = "GPM";

    /**
     * Gates all logging here and is also passed to the SDK builder. InitConfig overwrites it from
     * the JSON "debug" field, where 1 means true and anything else false.
     */
    private static boolean DEBUG = true;

    /**
     * Name of the private SharedPreferences file that InitConfig and SetEnable write and
     * loadLocalConfig reads. The two __gpm__ keys are instead read through
     * Utile.GetSharedPreferences.
     */
    private static final String SP_GPM = "__gpm__";

    private static final String SP_GPM_ENABLE = "enable";
    private static final String SP_GPM_ENABLE_NEWANRMONITOR = "__gpm__enableNewAnrMonitor";
    private static final String SP_GPM_ENABLE_ALOG = "__gpm__alog";
    private static final String SP_GPM_APPID = "appid";
    private static final String SP_GPM_ZONEID = "zoneid";
    private static final String SP_GPM_USERID = "userid";
    private static final String SP_GPM_CHANNEL = "channel";
    private static final String SP_GPM_SERVERREGION = "serverRegion";
    private static final String SP_GPM_APP_NAME = "appName";
    private static final String SP_GPM_APP_VERSION = "app_version";
    private static final String SP_GPM_APP_VERSION_CODE = "version_code";
    private static final String SP_GPM_UPDATE_VERSION_CODE = "update_version_code";

    /**
     * Both IDs stay "0" until the SDK calls onDeviceConfigReadyListener.onUpdate.
     */
    private static String _deviceId = "0";
    private static String _installId = "0";

    private static Context sContext;

    private static boolean enable;
    private static boolean enableNewAnrMonitor;
    private static boolean enableAlog;

    private static String appId = "YOUR_GPM_APP_ID";
    private static String zoneId;
    private static String userId;
    private static String channel;
    /**
     * loadLocalConfig overwrites this and falls back to the same 20 when no region has been
     * stored.
     */
    private static int serverRegion = 20;
    private static String appName;
    private static String appVersion;
    private static String appVersionCode;
    private static String updateVersionCode;

    // true once the crash SDK has been initialised
    private static boolean running;

    /**
     * Created once by InitJava. Its non-null state both blocks a second initialisation and lets
     * runOnMainThread run anything.
     */
    private static Handler handler;
    private static OnDeviceConfigReadyListener onDeviceConfigReadyListener = new OnDeviceConfigReadyListener() {
        @Override
        public void onUpdate(String deviceId, String installId) {
            if (DEBUG) Log.d(TAG, String.format("onDeviceConfigReadyListener, onUpdate, deviceId:%s,installId:%s", deviceId, installId));
            _deviceId = deviceId;
            _installId = installId;
        }
    };

    /**
     * The SDK calls this after each crash report upload. It persists a memory summary so the
     * record can be read back later through GetUncaughtException.
     */
    private static CrashUploadHandler crashUploadHandler = new CrashUploadHandler() {
        @Override
        public void afterUploadOne(CrashType type, CrashUploadHandler.CrashInfo info) {
            if (type != null && info != null) {
                if (DEBUG) Log.d(TAG, String.format("crashUploadHandler, afterUploadOne type:%s\tinfo:%s", type.toString(), info.toString()));
                writeCrashInfo(type, info.getDataJson());
            }
        }
    };

    private static OnNetworkClientListener onNetworkClientListener = new OnNetworkClientListener() {
        @Override
        public void onFinished(Map<String, String> networkLog) {
        }
    };

    /**
     * Maps "<soname>.so" to its build ID. ReadBuildid fills it and SetBuildid drains it; both are
     * synchronized on the class.
     */
    private static Map<String, String> buildid = new HashMap<>();

    public static void SetDebug(boolean debug) {
        DEBUG = debug;
    }

    public static void InitJava(final Application application, final String unityActivity, final boolean gameProcess) {
        try {
            sContext = application.getApplicationContext();
            if (sContext == null) return;

            // Preferences are reloaded on each call, so values stored by InitConfig or SetEnable
            // take effect only on an InitJava that runs after them.
            loadLocalConfig(sContext);
            if (!enable) return;

            // The handler doubles as the init-once flag, so a second call returns here and the SDK
            // is not re-initialised with newer settings.
            if (handler != null) {
                return;
            }
            // This must be set before runOnMainThread, which drops its runnable while handler is
            // null.
            handler = new Handler(Looper.getMainLooper());
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        CrashInitConfig.Builder builder = new CrashInitConfig.Builder();
                        builder.aid(appId)
                                .channel(channel)
                                .gameActivityName(unityActivity)
                                .serverRegion(serverRegion)
                                .debug(DEBUG)
                                .userId(userId)
                                .appName(appName)
                                .isGameProcess(gameProcess)
						        .deviceConfigReadyListener(onDeviceConfigReadyListener)
                                .crashUploadHandler(crashUploadHandler)
                                .networkClientListener(onNetworkClientListener)
                                .enableNewAnrMonitor(enableNewAnrMonitor)
                                .enableAnrCheck(enableNewAnrMonitor);
                        // Version params are attached only when the code differs from "1", the
                        // default used when no version was found. For example, versionName 2.5.10
                        // gives code "2510", which is sent.
                        if (!"1".equals(appVersionCode)) {
                            Map<String, Object> params = new HashMap<>();
                            params.put("app_version", appVersion);
                            params.put("version_code", appVersionCode);
                            params.put("update_version_code", updateVersionCode);
                            builder.params(params);
                        }
                        CrashInitConfig config = builder.build();
                        CrashService.getInstance().init(application, config);
                        // SetBuildid returns early unless running is true. Setting it first lets
                        // this call push any build IDs that ReadBuildid buffered before init.
                        running = true;
                        SetBuildid();
                    } catch (Exception e) {
                        if (DEBUG) Log.e(TAG, "Init 1, Exception:" + e.toString());
                    }
                }
            });
        } catch (Exception e) {
            if (DEBUG) Log.e(TAG, "Init 0, Exception:" + e.toString());
        }
    }

    /**
     * Only stores settings; nothing reaches the SDK until InitJava reloads them. Missing JSON
     * fields get the defaults shown, and if the JSON fails to parse nothing is written because
     * apply is never reached.
     */
    public static void InitConfig(Activity activity, String json) {
        if (DEBUG) Log.d(TAG, "CrashInitConfig, parameter: " + json);
        if (TextUtils.isEmpty(json)) return;

        try {
            JSONObject obj = new JSONObject(json);
            DEBUG = obj.optInt("debug", 0) == 1;

            SharedPreferences.Editor editor = activity.getSharedPreferences(SP_GPM, Context.MODE_PRIVATE).edit();
            editor.putString(SP_GPM_APPID, obj.optString("appId", "YOUR_GPM_APP_ID"));
            editor.putString(SP_GPM_ZONEID, obj.optString("zoneId", "0"));
            editor.putString(SP_GPM_USERID, obj.optString("userId", "0"));
            editor.putString(SP_GPM_CHANNEL, obj.optString("channel", "and_usa"));
            try {
                // A non-numeric region such as "abc" throws here and is caught on its own. Only
                // the region key is skipped, and the remaining fields are still saved.
                int serverRegion = Integer.parseInt(obj.optString("serverRegion", "20"));
                editor.putInt(SP_GPM_SERVERREGION, serverRegion);
            } catch (Exception e) {
                if (DEBUG) Log.e(TAG, "CrashInitConfig, Exception: " + e.toString());
            }
            editor.putString(SP_GPM_APP_NAME, obj.optString("appName", "MobileParty"));
            editor.putString(SP_GPM_APP_VERSION, obj.optString("appVersion", "1.0"));
            editor.putString(SP_GPM_APP_VERSION_CODE, obj.optString("appVersionCode", "1"));
            editor.putString(SP_GPM_UPDATE_VERSION_CODE, obj.optString("updateVersionCode", "1"));
            editor.apply();
        } catch (Exception e) {
            if (DEBUG) Log.e(TAG, "CrashInitConfig, Exception: " + e.toString());
        }
    }

    /**
     * Stores 1 as enabled and any other value as disabled, and only the next InitJava reads it. It
     * does nothing until an InitJava call has set sContext.
     */
    public static void SetEnable(int value) {
        if (sContext == null) return;

        sContext.getSharedPreferences(SP_GPM, Context.MODE_PRIVATE).edit().putBoolean(SP_GPM_ENABLE, value == 1).apply();
    }

    /**
     * Expects a flat JSON object, and each value is turned into a string with optString, so
     * {"level":5} becomes level -> "5". Nothing is sent unless InitJava has created the handler.
     */
    public static void AddCustomParams(final String parameter) {
        if (sContext == null) return;

        if (TextUtils.isEmpty(parameter)) return;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject(parameter);
                    Iterator<String> iter = data.keys();
                    if (iter == null) return;
                    Map<String, String> params = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = data.optString(key);
                        params.put(key, value);
                    }
                    CrashService.getInstance().addCustomParams(params);
                } catch (Throwable e) {
                    if (DEBUG) Log.e(TAG, "AddCustomParams, Exception:" + e.toString());
                }
            }
        });
    }

    /**
     * Parses the JSON the same way as AddCustomParams, but the map goes to addTags instead.
     */
    public static void AddTags(final String parameter) {
        if (sContext == null) return;

        if (TextUtils.isEmpty(parameter)) return;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject(parameter);
                    Iterator<String> iter = obj.keys();
                    if (iter == null) return;
                    Map<String, String> data = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = obj.optString(key);
                        data.put(key, value);
                    }
                    CrashService.getInstance().addTags(data);
                } catch (Throwable e) {
                    if (DEBUG) Log.e(TAG, "AddTags, Exception:" + e.toString());
                }
            }
        });
    }

    /**
     * Fills the static settings from preferences, then overrides the version fields from the
     * installed package and AppInfo. The channel falls back to AppInfo only when the stored value
     * is empty, and the default here is "", unlike InitConfig's default.
     */
    private static void loadLocalConfig(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SP_GPM, Context.MODE_PRIVATE);
        enable = preferences.getBoolean(SP_GPM_ENABLE, true);
        appId = preferences.getString(SP_GPM_APPID, "YOUR_GPM_APP_ID");
        zoneId = preferences.getString(SP_GPM_ZONEID, "0");
        userId = preferences.getString(SP_GPM_USERID, "0");
        channel = preferences.getString(SP_GPM_CHANNEL, "");
        serverRegion = preferences.getInt(SP_GPM_SERVERREGION, 20);
        appName = preferences.getString(SP_GPM_APP_NAME, "MobileParty");
        appVersion = preferences.getString(SP_GPM_APP_VERSION, "1.0");
        appVersionCode = preferences.getString(SP_GPM_APP_VERSION_CODE, "1");
        updateVersionCode = preferences.getString(SP_GPM_UPDATE_VERSION_CODE, "1");
        enableNewAnrMonitor = "1".equals(Utile.GetSharedPreferences(context, SP_GPM_ENABLE_NEWANRMONITOR, "0"));
        enableAlog = "1".equals(Utile.GetSharedPreferences(context, SP_GPM_ENABLE_ALOG, "0"));

        // For example, 2.5.10 sets appVersion to 2.5.10 and appVersionCode to 2510. An empty
        // result keeps the stored values.
        String versionName = readAppVersionName(context);
        if (!TextUtils.isEmpty(versionName)) {
            appVersion = versionName;
            appVersionCode = versionName.replace(".", "");
        }
        // For example, a client version of 1.2.3 gives an update code of 123; an empty value keeps
        // the stored code.
        String clientVersion = AppInfo.getExternalClientVersion();
        if (!TextUtils.isEmpty(clientVersion)) {
            updateVersionCode = clientVersion.replace(".", "");
        }

        if (TextUtils.isEmpty(channel)) {
            channel = AppInfo.getChannel();
        }

        if (DEBUG) Log.d(TAG, "loadLocalConfig, enable:" + enable + "\tappId:" + appId + "\tzoneId:" + zoneId + "\tuserId:" + userId + "\tchannel:" + channel + "\tserverRegion:" + serverRegion
                + " appName:" + appName + " appVersion:" + appVersion + " appVersionCode:" + appVersionCode + " updateVersionCode:" + updateVersionCode);
    }

    /**
     * Returns "0" until the SDK reports IDs, and turns a null or empty ID from the SDK into "".
     */
    public static String GetDeviceId() {
        if (DEBUG) Log.d(TAG, "GetDeviceId: " + _deviceId );
        if (TextUtils.isEmpty(_deviceId)) {
            return "";
        }
        return _deviceId;
    }

    public static String GetInstallId() {
        if (DEBUG) Log.d(TAG, "GetInstallId: " + _installId );
        if (TextUtils.isEmpty(_installId)) {
            return "";
        }
        return _installId;
    }

    /**
     * The callback is dropped without notice unless InitJava has run with reporting enabled,
     * because runOnMainThread needs the handler.
     */
    public static void SetScriptStackCallback(final IScriptCallback callback) {
        if (sContext == null) return;
        if (callback == null) return;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                CrashService.getInstance().setScriptStackCallback(callback);
            }
        });
    }

    /**
     * Builds a string of the form prefix followed by {"totalPss": N, "availMem": M}, using 0 for
     * any missing figure. For example, an ANR with totalPss 120000 gives anrTrace: {"totalPss":
     * 120000, "availMem": 0}. If reading the data throws, only the prefix is written.
     */
    private static void writeCrashInfo(CrashType type, JSONObject data) {
        if (type == null) return;
        if (sContext == null) return;

        String prefix;
        String fileName;

        // ANR records and all other types go to separate files, which getANRInfo and
        // getUncaughtException read back respectively.
        if (CrashType.ANR == type) {
            prefix = "anrTrace: ";
            fileName = "MP-ANR.temp";
        } else {
            prefix = "stackTrace: ";
            fileName = "MP-UncaughtException.temp";
        }

        String json = "";
        try {
            long pss = 0;
            if (data.has("memory_info")) {
                JSONObject memoryInfo = data.getJSONObject("memory_info");
                pss = memoryInfo.optLong("totalPss");
            }
            long availMem = 0;
            if (data.has("sys_memory_info")) {
                JSONObject memoryInfo = data.getJSONObject("sys_memory_info");
                availMem = memoryInfo.optLong("availMem");
            }
            json = String.format("{\"totalPss\": %s, \"availMem\": %s}", pss, availMem);
        } catch (Throwable e) {
            if (DEBUG) Log.e(TAG, "writeCrashInfo get json data, Exception: " + e.toString());
        }

        prefix += json;

        final String fData = prefix;
        final String fFileName = fileName;

        // The write runs on its own thread, so the upload callback does not wait for disk I/O.
        // Utile.saveToCacheFile is looked up by reflection, and any failure is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    Class<?> c = Class.forName("com.privotix.unityplugin.Utile");// resolved by reflection
                    Method m = c.getDeclaredMethod("saveToCacheFile", Context.class, String.class,  String.class);
                    m.invoke(null, sContext, fData, fFileName);
                }catch(Throwable e){
                    if (DEBUG) Log.e(TAG, "writeCrashInfo, Exception: " + e.toString());
                }
                
                
            }
        }).start();
    }

    private static String readAppVersionName(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            String versionName = manager.getPackageInfo(context.getPackageName(), 0).versionName;
            if (!TextUtils.isEmpty(versionName)) {
                String[] items = versionName.split("\\.");
                int count = Math.min(items.length, 3);
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    if (i != 0) {
                        builder.append('.');
                    }
                    builder.append(items[i]);
                }
                return builder.toString();
            }
        } catch (Throwable e) {
            if (DEBUG) Log.d(TAG, "readAppVersionName, Exception: " + e.toString());
        }
        return "";
    }

    /**
     * Runs r at once when already on the main thread and otherwise posts it. While handler is
     * null, r is dropped without running.
     */
    private static void runOnMainThread(Runnable r) {
        if (handler != null) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                handler.post(r);
            } else {
                r.run();
            }
        }
    }

    /**
     * Records the build ID of the library at path under soname + ".so", so libgame becomes
     * libgame.so. Missing files and IDs that read as empty or "Unknown" are skipped, and entries
     * wait in buildid until SetBuildid runs after init.
     */
    public static synchronized void ReadBuildid(String soname, String path) {
        soname += ".so";
        File file = new File(path);
        if (!file.exists()) {
            if (DEBUG) Log.d(TAG, "ReadBuildid, soname: " + soname + " no found ");
            return;
        }
        String id = CrashService.getInstance().getSoFileBuildId(path);
        if (TextUtils.isEmpty(id) || "Unknown".equals(id)) {
            if (DEBUG) Log.d(TAG, "ReadBuildid, soname: " + soname + " cannot read buildid ");
            return;
        }
        if (DEBUG) Log.d(TAG, String.format("ReadBuildid, soname: %s, buildid: %s ", soname, id));
        buildid.put(soname, id);
    }

    /**
     * Does nothing before init finishes; otherwise it hands each buffered entry to the SDK and
     * then empties the map. An entry with an empty name or ID makes it return at once without
     * clearing the map.
     */
    public static synchronized void SetBuildid() {
        if (!running) {
            return;
        }
        if (buildid.isEmpty()) {
            if (DEBUG) Log.d(TAG, "SetBuildid, buildid is empty");
            return;
        }

        Iterator<Map.Entry<String, String>> iter = buildid.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String soname = entry.getKey();
            String id = entry.getValue();
            if (DEBUG) Log.d(TAG, String.format("SetBuildid, soname: %s buildid: %s", soname, id));
            if (TextUtils.isEmpty(soname) || TextUtils.isEmpty(id)) {
                return;
            }
            CrashService.getInstance().setSoFileBuildId(soname, id);
        }
        buildid.clear();
    }

    /**
     * Maximum number of characters that cutLog returns.
     */
    private static int MAX_REPORT_LOG_LENGTH = 1500;

    /**
     * Returns the uncaught-exception record if one exists, otherwise the ANR record, otherwise "".
     * The result is cut to start at its prefix and hold at most 1500 characters, and needCopy is
     * passed through to Utile.readFromCacheFile.
     */
    public static String GetUncaughtException(boolean needCopy) {
        String record = getUncaughtException(needCopy);
        if (record != null && !record.isEmpty()) {
            return cutLog(record, "stackTrace: ");
        }

        record = getANRInfo(needCopy);
        if (record != null && !record.isEmpty()) {
            return cutLog(record, "anrTrace: ");
        }

        return "";
    }

    /**
     * For example, a 3000-character record whose "stackTrace: " starts at index 7 yields
     * characters 7 to 1506. If the prefix is absent, the cut starts at 0.
     */
    private static String cutLog(String orig, String prefix) {
        if (TextUtils.isEmpty(orig)) return "";
        if (TextUtils.isEmpty(prefix)) return "";

        int offsetStart = orig.indexOf(prefix);
        if (offsetStart == -1) {
            offsetStart = 0;
        }
        return orig.substring(offsetStart, Math.min(offsetStart + MAX_REPORT_LOG_LENGTH, orig.length()));
    }

    /**
     * A null from Utile becomes "", so callers only need to test for empty.
     */
    public static String getUncaughtException(boolean needCopy) {
        try {
            String record = Utile.readFromCacheFile(sContext, "MP-UncaughtException.temp", needCopy);
            if (record == null) {
                record = "";
            }
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "getUncaughtException, is report enabled: " + record);
            }
            return record;
        } catch (Throwable e) {
            if (DEBUG) Log.d(TAG, "getUncaughtException, Exception: " + e.toString());
        }
        return "";
    }

    /**
     * Works like getUncaughtException but reads the ANR file that writeCrashInfo writes.
     */
    public static String getANRInfo(boolean needCopy) {
        try {
            String record = Utile.readFromCacheFile(sContext, "MP-ANR.temp", needCopy);
            if (record == null) {
                record = "";
            }
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "getANRInfo, is installed: " + record);
            }
            return record;
        } catch (Throwable e) {
            if (DEBUG) Log.d(TAG, "getANRInfo, Exception: " + e.toString());
        }
        return "";
    }
}
