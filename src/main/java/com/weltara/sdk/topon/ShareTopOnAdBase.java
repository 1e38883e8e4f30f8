/*
 * Base for the per-type ad handlers: subclasses must implement loading and showing, while pause,
 * resume, hide, destroy and readiness default to doing nothing or returning false.
 */
package com.weltara.sdk.topon;

import android.app.Activity;

public abstract class ShareTopOnAdBase {
    /**
     * Static, so one activity is shared by every handler. TopOnManager.loadAd sets it before each
     * load.
     */
    public static Activity mActivity;
    public boolean mDebug = false;
    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public void onPause(){}
    public void onResume(){}
    abstract public void loadAd(Activity activity, String placementId, String userID, String userData,TopOnAdListener listener);
    abstract public void showAd(String placementId, String sceneID);
    public void hideAd(){}
    public void destroyAd(){}
    public boolean isAdReady(){
        return false;
    }
}
