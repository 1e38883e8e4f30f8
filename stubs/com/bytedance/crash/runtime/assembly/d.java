// Stand-in for the Npth crash SDK (com.bytedance.crash): the crash assembler. It keeps what the
// app registered (user data per crash type, tags, script stack callback, SDK versions, library
// build ids) and adds it, with the common params and memory figures, to each crash.
package com.bytedance.crash.runtime.assembly;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.bytedance.crash.AttachUserData;
import com.bytedance.crash.CrashType;
import com.bytedance.crash.ICommonParams;
import com.bytedance.crash.IScriptCallback;
import com.bytedance.crash.NpthBus;
import com.bytedance.crash.entity.b;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class d {
    private static final d INSTANCE = new d();

    private final List<Map.Entry<AttachUserData, CrashType>> userData = new ArrayList<>();
    private final Map<String, String> tags = new HashMap<>();
    private final Map<String, String> sdks = new HashMap<>();
    private final Map<String, String> libUuids = new HashMap<>();
    private IScriptCallback scriptCallback;

    public static d getInstance() {
        return INSTANCE;
    }

    public synchronized void addUserData(AttachUserData data, CrashType type) {
        userData.add(new AbstractMap.SimpleEntry<>(data, type));
    }

    public synchronized void addTags(Map<String, String> newTags) {
        tags.putAll(newTags);
    }

    public synchronized void setScriptStackCallback(IScriptCallback callback) {
        scriptCallback = callback;
    }

    public synchronized void putSdk(String aid, String version) {
        sdks.put(aid, version);
    }

    public synchronized void putLibUuid(String libName, String uuid) {
        libUuids.put(libName, uuid);
    }

    public synchronized b assemblyCrash(CrashType type, b crash) throws JSONException {
        JSONObject json = crash.getJson();
        json.put("crash_type", type.name());
        ICommonParams params = NpthBus.getCommonParams();
        if (params != null) {
            json.put("header", new JSONObject(params.getCommonParams()));
        }
        for (Map.Entry<AttachUserData, CrashType> entry : userData) {
            if (entry.getValue() == CrashType.ALL || entry.getValue() == type) {
                Map<? extends String, ? extends String> data = entry.getKey().getUserData(type);
                if (data != null) {
                    for (Map.Entry<? extends String, ? extends String> item : data.entrySet()) {
                        crash.addCustom(item.getKey(), item.getValue());
                    }
                }
            }
        }
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            crash.addFilter(tag.getKey(), tag.getValue());
        }
        if (scriptCallback != null) {
            json.put("script_stack", scriptCallback.getScriptStackWhenCrash());
        }
        json.put("sdk_info", new JSONObject(sdks));
        json.put("lib_uuid", new JSONObject(libUuids));
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        json.put("memory_info", new JSONObject().put("totalPss", memoryInfo.getTotalPss()));
        Context context = NpthBus.getApplicationContext();
        if (context != null) {
            ActivityManager.MemoryInfo sysMemory = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(sysMemory);
            json.put("sys_memory_info", new JSONObject().put("availMem", sysMemory.availMem));
        }
        return crash;
    }
}
