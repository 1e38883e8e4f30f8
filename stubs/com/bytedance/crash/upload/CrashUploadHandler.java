// Stand-in for the Npth crash SDK (com.bytedance.crash): the app's hook called with each crash
// once it has been handed on for upload.
package com.bytedance.crash.upload;

import com.bytedance.crash.CrashType;

import org.json.JSONObject;

public abstract class CrashUploadHandler {
    private static volatile CrashUploadHandler handler;

    public static void set(CrashUploadHandler uploadHandler) {
        handler = uploadHandler;
    }

    static CrashUploadHandler get() {
        return handler;
    }

    public abstract void afterUploadOne(CrashType type, CrashInfo info);

    public static final class CrashInfo {
        private final JSONObject dataJson;

        CrashInfo(JSONObject dataJson) {
            this.dataJson = dataJson;
        }

        public JSONObject getDataJson() {
            return dataJson;
        }

        @Override
        public String toString() {
            return dataJson.toString();
        }
    }
}
