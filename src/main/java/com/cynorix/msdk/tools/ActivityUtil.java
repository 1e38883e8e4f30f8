/*
 * Picks the activity to work with, preferring the Unity player's current activity over the SDK
 * default. BaseUtil.getContext uses the opposite order.
 */
package com.cynorix.msdk.tools;

import android.app.Activity;

import com.cynorix.msdk.core.util.BaseUtil;
import com.unity3d.player.UnityPlayer;

public class ActivityUtil {

    private static class SingletonHolder {
        private static final ActivityUtil INSTANCE = new ActivityUtil();
    }

    public static ActivityUtil getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The Unity player's activity, else the SDK's default activity.
     */
    public Activity getCurrentActivity() {
        return UnityPlayer.currentActivity != null ? UnityPlayer.currentActivity : BaseUtil.getDefaultActivity();
    }
}
