/*
 * Test helper that reads back, from ShadowLog entries under UnityPlayer.LOG_TAG, the messages
 * logged for Unity. Each entry is logged as object|method|text.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** Reads the messages the Unity stand-in logged: each one {object, method, text}. */
public final class UnityMessages {
    private UnityMessages() {
    }

    public static List<String[]> sent() {
        List<String[]> ret = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG)) {
            // The limit of 3 keeps any '|' inside the text in the third field.
            ret.add(item.msg.split("\\|", 3));
        }
        return ret;
    }

    /** The text of the last message sent to object.method, or null when none was sent. */
    public static String last(String object, String method) {
        String text = null;
        for (String[] message : sent()) {
            if (message[0].equals(object) && message[1].equals(method)) {
                // Later matches overwrite earlier ones, so the last message sent wins.
                text = message[2];
            }
        }
        return text;
    }
}
