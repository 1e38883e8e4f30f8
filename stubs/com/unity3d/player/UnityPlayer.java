// Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer): the engine itself
// is not rebuilt. It keeps the current activity and logs each message sent to the game's scripts
// under the tag "UnitySendMessage" as "object|method|text", so runs and tests can read them.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static final String LOG_TAG = "UnitySendMessage";

    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String text) {
        // Only logs here, whereas Unity's own call hands the text to the named method on the named
        // GameObject.
        Log.i(LOG_TAG, gameObject + "|" + method + "|" + text);
    }
}
