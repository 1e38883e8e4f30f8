/*
 * Wraps the Npth crash SDK behind a process-wide singleton. init configures upload endpoints by
 * region and registers a crash filter that accepts every Java and native crash. It also attaches
 * emulator flags and an init timestamp to all crash types, then starts Npth. The other methods
 * forward custom data, tags, scene tags, script stacks and native build ids to Npth, or assemble
 * and upload a game exception on a background handler. The first init stores the config that
 * isAmerica and getParams read, so those two need init to have run.
 */
package com.bytedance.ttgame.module.crash;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.crash.AttachUserData;
import com.bytedance.crash.CrashType;
import com.bytedance.crash.ICrashFilter;
import com.bytedance.crash.Npth;
import com.bytedance.crash.NpthBus;
import com.bytedance.crash.entity.b;
import com.bytedance.crash.nativecrash.NativeImpl;
import com.bytedance.crash.runtime.ConfigManager;
import com.bytedance.crash.runtime.n;
import com.bytedance.crash.upload.CrashUploadHandler;
import com.bytedance.crash.upload.f;
import com.bytedance.crash.util.NativeTools;
import com.bytedance.crash.util.y;

import gsdk.impl.crash.isolate.a_2;
import gsdk.impl.crash.isolate.c;
import gsdk.impl.crash.isolate.d;
import gsdk.impl.crash.isolate.e;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class CrashService {
    /**
     * Created eagerly at class load. The constructor calls getSdkVersion, which does not read
     * config, so construction needs no prior init.
     */
    private static final CrashService INSTANCE = new CrashService();
    public static final String TAG = "CrashService";

    /**
     * Flipped once by the first init call. Later init calls still replace application but skip all
     * SDK setup.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    private Application application;

    private CrashInitConfig config;

    /**
     * Both addCustomParams and init write entries into its a field; init then registers this
     * object with Npth for all crash types.
     */
    private final d npthAttachUserData;

    private String deviceId;

    private String userId;

    /**
     * Starts empty. setParams merges into it, and getParams overlays the config's params on a copy
     * of it.
     */
    private Map<String, Object> params;

    public static final String SCENE_TAG_KEY = "scene";

    private CrashService() {
        deviceId = "";
        userId = "";
        params = new HashMap<>();
        application = null;
        // Built here with the SDK version string so the object exists before init registers it.
        npthAttachUserData = new d(getSdkVersion());
    }

    public static CrashService getInstance() {
        return INSTANCE;
    }

    private static final String API_JAVA_CRASH_UPLOAD_URL_CN = "https://gpm-mon.dailygn.com/monitor/collect/c/crash";
    private static final String API_NATIVE_CRASH_UPLOAD_URL_CN = "https://gpm-mon.dailygn.com/monitor/collect/c/native_bin_crash";
    private static final String API_LAUNCH_CRASH_UPLOAD_URL_CN = "https://gpm-mon.dailygn.com/monitor/collect/c/exception";

    private static final String SINGAPORE_DOMAIN = "https://gpm-mon-sg.bytegsdk.com";
    private static final String AMERICA_DOMAIN = "https://gpm-mon-va.bytegsdk.com";

    private static final String SDK_VERSION_I18N = "3.14.2.9-rc6";
    private static final String SDK_VERSION_CN = "3.14.2.4";

    public CrashInitConfig getConfig() {
        return this.config;
    }

    /**
     * Wraps the listener in an Npth AttachUserData for the given crash type. The listener is asked
     * for data whenever Npth calls getUserData, and a null listener yields null.
     */
    public final void addUserDataWhenCrash(final OnCrashAttachUserDataListener attachUserDataListener, final CrashType type) {
        AttachUserData attachUserData = new AttachUserData() {
            public Map<? extends String, ? extends String> getUserData(CrashType crashType) {
                if (attachUserDataListener != null) {
                    return attachUserDataListener.getAttachUserData(crashType);
                }
                return null;
            }
        };
        Npth.addAttachUserData(attachUserData, type);
    }

    /**
     * A null map is ignored. Otherwise the entries join the is_emulator, emulator_type and
     * npthInitTime entries that init writes into the same field.
     */
    public final void addCustomParams(Map<String, String> params) {
        if (params != null) {
            this.npthAttachUserData.a.putAll(params);
        }
    }

    public final void addTags(Map<String, String> tags) {
        if (tags != null) {
            Npth.addTags(tags);
        }
    }

    /**
     * Each call registers a new provider for all crash types. It returns a one-entry map of scene
     * to the value captured at call time, and nothing here removes earlier providers.
     */
    public final void addSceneTag(final String scene) {
        AttachUserData attachUserData = type -> {
            HashMap<String, String> scenes = new HashMap<>();
            scenes.put(SCENE_TAG_KEY, scene);
            return scenes;
        };
        Npth.addAttachUserData(attachUserData, CrashType.ALL);
    }

    /**
     * Hands the three strings straight to Npth, with no empty check, unlike the five-argument
     * overload.
     */
    public final void reportCrash(String crashTitle, String crashMessage, String crashStack) {
        Npth.reportGameException(crashTitle, crashMessage, crashStack);
    }

    /**
     * Only logs a warning when title, message and stack are all empty. Otherwise the work is
     * posted to the handler from n.getDefaultHandler(), so this returns before the upload happens.
     */
    public final void reportCrash(final String crashTitle, final String crashMessage, final String crashStack, final Map<String, String> filters, final Map<String, String> customData) {
        if (TextUtils.isEmpty(crashStack) && TextUtils.isEmpty(crashTitle) && TextUtils.isEmpty(crashMessage)) {
            Log.w(TAG, "report content null");
            return;
        }
        n.getDefaultHandler().post(new Runnable() {
            public void run() {
                try {
                    b crash = b.wrapGame(NpthBus.getApplicationContext(), crashTitle, crashMessage, crashStack);

                    // The assembly singleton fills in the GAME crash fields before any filters or
                    // custom data are added.
                    b build = com.bytedance.crash.runtime.assembly.d.getInstance().assemblyCrash(CrashType.GAME, crash);
                    // Each filter and custom entry is added under its own key; a null map is
                    // skipped.
                    if (filters != null) {
                        for (String key : filters.keySet()) {
                            build.addFilter(key, filters.get(key));
                        }
                    }
                    if (customData != null) {
                        for (String key : customData.keySet()) {
                            build.addCustom(key, customData.get(key));
                        }
                    }
                    f.getInstance().uploadGame(build.getJson());
                } catch (Throwable e) {
                    y.e(e);
                }
            }
        });
    }

    public final void setScriptStackCallback(final IScriptCallback callback) {
        // The adapter pulls reason, name and stack from the game callback only when Npth asks for
        // the script stack. It returns them as one JSON object under crash_reason, crash_name and
        // crash_data.
        Npth.setScriptStackCallback(new com.bytedance.crash.IScriptCallback() {
            public String getScriptStackWhenCrash() {
                String reason = callback.getCrashReason();
                String name = callback.getCrashName();
                String data = callback.getCrashStack();
                Map<String, String> map = new HashMap<>();
                map.put("crash_reason", reason);
                map.put("crash_name", name);
                map.put("crash_data", data);
                return new JSONObject(map).toString();
            }
        });
    }

    public Application getApplication() {
        return this.application;
    }

    public final void init(Activity activity, CrashInitConfig config) {
        init(activity.getApplication(), config);
    }

    /**
     * Throws before any state changes if either argument is null.
     */
    public final void init(Application application, CrashInitConfig crashConfig) {
        if (crashConfig == null || application == null) {
            throw new IllegalArgumentException("you must set non null config or application");
        }
        // Assigned before the once-only guard, so a repeated init replaces the stored application
        // while config and Npth setup stay from the first call.
        this.application = application;
        if (this.initialized.compareAndSet(false, true)) {
            this.config = crashConfig;
            // Accept every Java and native crash
            Npth.setCrashFilter(new ICrashFilter() {
                public boolean onJavaCrashFilter(Throwable th, Thread thread) {
                    return true;
                }

                public boolean onNativeCrashFilter(String str, String str2) {
                    return true;
                }
            });
            ConfigManager configManager = Npth.getConfigManager();
            // All three endpoints use AMERICA_DOMAIN when isAmerica() holds, otherwise
            // SINGAPORE_DOMAIN. isAmerica reads config, which is why config is assigned above
            // first.
            String javaUploadUrl = isAmerica() ? AMERICA_DOMAIN + "/monitor/collect/c/crash" : SINGAPORE_DOMAIN + "/monitor/collect/c/crash";
            String launchUrl = isAmerica() ? AMERICA_DOMAIN + "/monitor/collect/c/exception" : SINGAPORE_DOMAIN + "/monitor/collect/c/exception";
            String nativeUrl = isAmerica() ? AMERICA_DOMAIN + "/monitor/collect/c/native_bin_crash" : SINGAPORE_DOMAIN + "/monitor/collect/c/native_bin_crash";
            if (isI18n()) {
                configManager.setJavaCrashUploadUrl(javaUploadUrl);
                configManager.setLaunchCrashUrl(launchUrl);
                configManager.setNativeCrashUrl(nativeUrl);
            } else {
                configManager.setJavaCrashUploadUrl(API_JAVA_CRASH_UPLOAD_URL_CN);
                configManager.setLaunchCrashUrl(API_LAUNCH_CRASH_UPLOAD_URL_CN);
                configManager.setNativeCrashUrl(API_NATIVE_CRASH_UPLOAD_URL_CN);
            }
            configManager.setDebugMode(crashConfig.getDebug());
            // These entries are written before the object is registered with Npth. npthInitTime is
            // the wall-clock milliseconds at this call.
            this.npthAttachUserData.a.put("is_emulator", String.valueOf(this.config.isEmulator()));
            this.npthAttachUserData.a.put("emulator_type", this.config.getEmulatorType());
            this.npthAttachUserData.a.put("npthInitTime", String.valueOf(System.currentTimeMillis()));
            Npth.addAttachUserData(this.npthAttachUserData, CrashType.ALL);
            // A null handler leaves CrashUploadHandler untouched.
            if (this.config.getCrashUploadHandler() != null) {
                CrashUploadHandler.set(this.config.getCrashUploadHandler());
            }
            // nativeCrash is the inverse of isGameProcess, so true for the game process gives
            // false. It is passed to Npth.init and logged after it.
            boolean nativeCrash = !this.config.isGameProcess();
            // When sub-process submission is allowed and this is the game process, the package
            // name is recorded as the current process name before Npth.init runs.
            if (this.config.isAllowSubProcessSubmit() && this.config.isGameProcess()) {
                String packName = application.getApplicationContext().getPackageName();
                if (!TextUtils.isEmpty(packName)) {
                    com.bytedance.crash.util.b.setCurProcessName(packName);
                }
            }
            // Both ANR options are set before Npth.init is called.
            Npth.setOpenNewAnrMonitor(this.config.isEnableNewAnrMonitor());
            Npth.setANRCheckEnable(this.config.isEnableAnrCheck());
            Npth.init(application.getApplicationContext(), new e(this.config), true, nativeCrash, true);
            Log.d(TAG, "npth init, native = " + nativeCrash);
            Npth.registerSdk(2292, getSdkVersion());
            application.registerActivityLifecycleCallbacks(new c(this.config.getGameActivityName(), application.getApplicationContext()));
            a_2.a(application.getApplicationContext());
        }
    }

    public final boolean isAmerica() {
        // Compares the config's server region with 20. This throws if init has not stored a
        // config, or if getServerRegion returns null, because it is unboxed.
        return this.config.getServerRegion().intValue() == 20;
    }

    private String getSdkVersion() {
        if (isI18n()) {
            return SDK_VERSION_I18N;
        }
        return SDK_VERSION_CN;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Returns a new map with the service's params first and the config's params on top, so config
     * wins on equal keys. For example, service {a:1} and config {a:2, b:3} give {a:2, b:3}. Reads
     * config, so init must have run.
     */
    public Map<String, Object> getParams() {
        Map<String, Object> originParams = new HashMap<>(this.params);
        originParams.putAll(this.config.getParams());
        return originParams;
    }

    /**
     * params must be non-null; its entries merge in, replacing values with equal keys.
     */
    public void setParams(Map<String, Object> params) {
        if (this.params == null) {
            this.params = new HashMap<>();
        }
        this.params.putAll(params);
    }

    public void setGameNativeCrashCallback(long callback) {
        NativeImpl.c(callback);
    }

    public String getSoFileBuildId(String nameOrpath) {
        // Only input starting with /data/ is searched, and null input throws here. The trimmed
        // file name is tried first, then the untrimmed full path, and the first non-empty id wins.
        // For /data/app/lib/libgame.so the lookups are libgame.so, then the whole path. Any other
        // input, or no match, gives Unknown.
        if (nameOrpath.startsWith("/data/")) {
            String nameFromPath = new File(nameOrpath.trim()).getName();
            Log.d(TAG, "soPath: " + nameOrpath + "---soName: " + nameFromPath);
            Log.d(TAG, "soName find buildId");
            String uuid = NativeTools.get().getBuildID(nameFromPath);
            if (!TextUtils.isEmpty(uuid)) {
                return uuid;
            }
            Log.d(TAG, "soPath find buildId");
            String uuid2 = NativeTools.get().getBuildID(nameOrpath);
            if (!TextUtils.isEmpty(uuid2)) {
                return uuid2;
            }
        }
        return "Unknown";
    }

    public void setSoFileBuildId(String name, String buildId) {
        Npth.registerLibUuid(name, buildId);
    }

    private boolean isI18n() {
        return true;
    }

    public String getCrashServiceVersion() {
        return "4.8.39";
    }
}
