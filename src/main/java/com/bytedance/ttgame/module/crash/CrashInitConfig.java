/*
 * Holds the crash module's start-up settings. Instances are made only through the nested Builder,
 * whose setters write straight into one config object and return the builder for chaining. Getters
 * read the fields back, while the emulator and sub-process answers are fixed in code.
 */
package com.bytedance.ttgame.module.crash;

import com.bytedance.crash.upload.CrashUploadHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings for CrashService.init, made with the Builder. Unset values keep the defaults below;
 * params is never null.
 */
public final class CrashInitConfig {
    private String aid;
    private String channel;
    private String gameActivityName;
    /**
     * A boxed Integer that defaults to 0, so getServerRegion returns 0 rather than null when the
     * builder never sets it.
     */
    private Integer serverRegion = 0;
    /**
     * Booleans that are not set through the builder stay false.
     */
    private boolean debug;
    private String userId;
    private String appName;
    private boolean gameProcess;
    private boolean enableNewAnrMonitor;
    private boolean enableAnrCheck;
    private OnDeviceConfigReadyListener deviceConfigReadyListener;
    private CrashUploadHandler crashUploadHandler;
    private OnNetworkClientListener networkClientListener;
    /**
     * Starts as an empty HashMap, so getParams returns an empty map when the params setter is
     * never called.
     */
    private Map<String, Object> params = new HashMap<>();

    private CrashInitConfig() {
    }

    public String getAid() {
        return aid;
    }

    public String getChannel() {
        return channel;
    }

    public String getGameActivityName() {
        return gameActivityName;
    }

    public Integer getServerRegion() {
        return serverRegion;
    }

    public boolean getDebug() {
        return debug;
    }

    public String getUserId() {
        return userId;
    }

    public String getAppName() {
        return appName;
    }

    public boolean isGameProcess() {
        return gameProcess;
    }

    // No Builder call sets the emulator facts or sub-process submission: these are the defaults.
    public boolean isEmulator() {
        return false;
    }

    public String getEmulatorType() {
        return "";
    }

    public boolean isAllowSubProcessSubmit() {
        return false;
    }

    public boolean isEnableNewAnrMonitor() {
        return enableNewAnrMonitor;
    }

    public boolean isEnableAnrCheck() {
        return enableAnrCheck;
    }

    public OnDeviceConfigReadyListener getDeviceConfigReadyListener() {
        return deviceConfigReadyListener;
    }

    public CrashUploadHandler getCrashUploadHandler() {
        return crashUploadHandler;
    }

    /**
     * Returns the stored map itself, so a change made through it changes the config.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * The builder owns a single config, created when the builder is created.
     */
    public static final class Builder {
        private final CrashInitConfig config = new CrashInitConfig();

        /**
         * Each setter overwrites its field, so the last call for a field wins.
         */
        public Builder aid(String aid) {
            config.aid = aid;
            return this;
        }

        public Builder channel(String channel) {
            config.channel = channel;
            return this;
        }

        public Builder gameActivityName(String gameActivityName) {
            config.gameActivityName = gameActivityName;
            return this;
        }

        public Builder serverRegion(int serverRegion) {
            config.serverRegion = serverRegion;
            return this;
        }

        public Builder debug(boolean debug) {
            config.debug = debug;
            return this;
        }

        public Builder userId(String userId) {
            config.userId = userId;
            return this;
        }

        public Builder appName(String appName) {
            config.appName = appName;
            return this;
        }

        /**
         * Named like a getter, but it sets gameProcess, which is read back through isGameProcess.
         */
        public Builder isGameProcess(boolean gameProcess) {
            config.gameProcess = gameProcess;
            return this;
        }

        public Builder deviceConfigReadyListener(OnDeviceConfigReadyListener listener) {
            config.deviceConfigReadyListener = listener;
            return this;
        }

        public Builder crashUploadHandler(CrashUploadHandler handler) {
            config.crashUploadHandler = handler;
            return this;
        }

        public Builder networkClientListener(OnNetworkClientListener listener) {
            config.networkClientListener = listener;
            return this;
        }

        public Builder enableNewAnrMonitor(boolean enable) {
            config.enableNewAnrMonitor = enable;
            return this;
        }

        public Builder enableAnrCheck(boolean enable) {
            config.enableAnrCheck = enable;
            return this;
        }

        /**
         * Replaces the default map with the caller's map instead of copying into it, so the
         * caller's later changes show in the config.
         */
        public Builder params(Map<String, Object> params) {
            config.params = params;
            return this;
        }

        /**
         * Returns the builder's own config every time, so setters called after build also change
         * configs already returned.
         */
        public CrashInitConfig build() {
            return config;
        }
    }
}
