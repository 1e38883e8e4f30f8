// Stand-in for the Npth crash SDK (com.bytedance.crash): one crash as JSON. Custom data goes under
// "custom" and filters (tags) under "filters".
package com.bytedance.crash.entity;

import android.content.Context;
import android.util.Log;

import com.bytedance.crash.NpthBus;

import org.json.JSONException;
import org.json.JSONObject;

public final class b {
    private final JSONObject json = new JSONObject();

    private b(Context context) throws JSONException {
        json.put("crash_time", System.currentTimeMillis());
        json.put("process_name", com.bytedance.crash.util.b.getCurProcessName(context));
    }

    public static b wrapGame(Context context, String title, String message, String stack) throws JSONException {
        b crash = new b(context);
        crash.json.put("title", title).put("message", message).put("stack", stack);
        return crash;
    }

    public static b wrapJava(Throwable throwable, Thread thread) throws JSONException {
        b crash = new b(NpthBus.getApplicationContext());
        crash.json.put("title", throwable.getClass().getName()).put("message", throwable.getMessage())
                .put("stack", Log.getStackTraceString(throwable)).put("thread", thread.getName());
        return crash;
    }

    public void addFilter(String key, String value) throws JSONException {
        section("filters").put(key, value);
    }

    public void addCustom(String key, String value) throws JSONException {
        section("custom").put(key, value);
    }

    public JSONObject getJson() {
        return json;
    }

    private JSONObject section(String name) throws JSONException {
        JSONObject section = json.optJSONObject(name);
        if (section == null) {
            section = new JSONObject();
            json.put(name, section);
        }
        return section;
    }
}
