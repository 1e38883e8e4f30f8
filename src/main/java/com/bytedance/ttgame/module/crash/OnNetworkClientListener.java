/*
 * Callback that is handed a network log as a map of strings to strings when it finishes.
 */
package com.bytedance.ttgame.module.crash;

import java.util.Map;

public interface OnNetworkClientListener {
    void onFinished(Map<String, String> networkLog);
}
