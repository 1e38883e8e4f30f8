/*
 * Wraps a push callback name and its item into one JSON message.
 */
package com.cynorix.msdk.bean;

import com.google.gson.Gson;

/**
 * OnCallbackPushModule's message: the push callback's name and its item.
 */
public class PushResult {
    private final String callback;
    private final PushItemResult data;

    public PushResult(String callback, PushItemResult data) {
        this.callback = callback;
        this.data = data;
    }

    public String toJson() {
        // The item is written as a nested JSON object under "data", not as a quoted string.
        return new Gson().toJson(this);
    }
}
