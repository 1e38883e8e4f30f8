/*
 * Callback that the crash module asks for the script side's crash reason, name and stack.
 */
package com.bytedance.ttgame.module.crash;

/**
 * Supplies the game script's crash state; queried only when a crash happens.
 */
public interface IScriptCallback {
    String getCrashReason();

    String getCrashName();

    String getCrashStack();
}
