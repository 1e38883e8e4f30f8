// Stand-in for the Npth crash SDK (com.bytedance.crash): the uploader. No crash server can be had,
// so a crash is handed straight to the registered CrashUploadHandler.
package com.bytedance.crash.upload;

import android.util.Log;

import com.bytedance.crash.CrashType;
import com.bytedance.crash.Npth;

import org.json.JSONObject;

public final class f {
    private static final f INSTANCE = new f();

    public static f getInstance() {
        return INSTANCE;
    }

    public void uploadGame(JSONObject json) {
        upload(CrashType.GAME, json);
    }

    public void upload(CrashType type, JSONObject json) {
        if (Npth.getConfigManager().isDebugMode()) {
            Log.d("npth", "upload " + type + " to " + Npth.getConfigManager().getUploadUrl(type));
        }
        CrashUploadHandler handler = CrashUploadHandler.get();
        if (handler != null) {
            handler.afterUploadOne(type, new CrashUploadHandler.CrashInfo(json));
        }
    }
}
