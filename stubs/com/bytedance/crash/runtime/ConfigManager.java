// Stand-in for the Npth crash SDK (com.bytedance.crash): where crashes would be sent. Nothing is
// sent from the stand-in; in debug mode each crash handed on is logged with its address.
package com.bytedance.crash.runtime;

import com.bytedance.crash.CrashType;

public final class ConfigManager {
    private String javaCrashUploadUrl;
    private String launchCrashUrl;
    private String nativeCrashUrl;
    private boolean debugMode;

    public void setJavaCrashUploadUrl(String url) {
        javaCrashUploadUrl = url;
    }

    public void setLaunchCrashUrl(String url) {
        launchCrashUrl = url;
    }

    public void setNativeCrashUrl(String url) {
        nativeCrashUrl = url;
    }

    public void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public String getUploadUrl(CrashType type) {
        return type == CrashType.JAVA ? javaCrashUploadUrl : launchCrashUrl;
    }
}
