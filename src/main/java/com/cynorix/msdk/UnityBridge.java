/*
 * Passes a message to a method of a named Unity game object through UnityPlayer.UnitySendMessage.
 */
package com.cynorix.msdk;

import com.unity3d.player.UnityPlayer;

/**
 * Sends the SDK's results to the game's scripts.
 */
public class UnityBridge {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }
}
