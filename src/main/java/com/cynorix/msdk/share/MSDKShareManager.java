/*
 * A process-wide entry point that forwards the intents the game activity receives to ShareTiktok,
 * the one share platform wired here. Activity results are accepted but not forwarded.
 */
package com.cynorix.msdk.share;

import android.content.Intent;

import com.cynorix.msdk.share.tiktok.ShareTiktok;

/**
 * Hands the game activity's results on to the share platforms.
 */
public class MSDKShareManager {

    private static class SingletonHolder {
        /**
         * The holder class defers creation until getInstance first runs, and class initialization
         * creates the instance only once, even with concurrent callers.
         */
        private static final MSDKShareManager INSTANCE = new MSDKShareManager();
    }

    public static MSDKShareManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * TikTok replies with a new intent to the activity that asked, not with an activity result, so
     * nothing is handed on here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The intent the game activity was started or resumed with; one that holds no TikTok reply is
     * ignored.
     */
    public void handleShareResult(Intent intent) {
        ShareTiktok.getInstance().handleShareResult(intent);
    }
}
