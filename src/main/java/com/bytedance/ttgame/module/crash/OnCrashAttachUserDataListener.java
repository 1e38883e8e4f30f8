/*
 * Lets the caller add string key and value pairs to a crash report, chosen per crash type.
 */
package com.bytedance.ttgame.module.crash;

import com.bytedance.crash.CrashType;

import java.util.Map;

public interface OnCrashAttachUserDataListener {
    Map<? extends String, ? extends String> getAttachUserData(CrashType type);
}
