/*
 * Ties each ad format to the class serving it; only rewarded video is defined.
 */
package com.weltara.sdk.topon;

/**
 * Each ad format with the class in this package that serves it; TopOnManager finds that class
 * by getClazzName().
 */
public enum AdsType {
    rewardedVideo(ShareRewardedVideoAd.class);

    private final Class<? extends ShareTopOnAdBase> clazz;

    AdsType(Class<? extends ShareTopOnAdBase> clazz) {
        this.clazz = clazz;
    }

    public String getClazzName() {
        // Returns the simple name without package, for example ShareRewardedVideoAd.
        return clazz.getSimpleName();
    }
}
