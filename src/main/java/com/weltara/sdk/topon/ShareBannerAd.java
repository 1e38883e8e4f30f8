/*
 * A single, lazily created holder for banner values that callers set for later use.
 */
package com.weltara.sdk.topon;

/**
 * Banner settings: the top offset and timeout a banner is placed with, and the debug log switch.
 * No banner format is in the build yet, so nothing places a banner with them.
 */
public class ShareBannerAd {
    private static ShareBannerAd mInstance;
    private int mTopValue;
    private float mTimeout;
    public boolean mDebug = false;

    public static ShareBannerAd getInstance() {
        // This is not synchronized, so there is one instance only if it is first reached from one
        // thread.
        if (mInstance == null) {
            mInstance = new ShareBannerAd();
        }
        return mInstance;
    }

    /**
     * Both values are set together; until the first call they stay 0 and 0.0.
     */
    public void setTopValue(int topValue, float timeout) {
        mTopValue = topValue;
        mTimeout = timeout;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }
}
