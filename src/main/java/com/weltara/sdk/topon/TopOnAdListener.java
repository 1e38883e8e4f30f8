/*
 * Each event carries the ad format and placement id; play, close, click and reward events also
 * carry the ATAdInfo of the ad shown.
 */
package com.weltara.sdk.topon;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

/**
 * Ad events for one placement, handed in by the caller of TopOnManager.loadAd.
 */
public interface TopOnAdListener {
    void onLoaded(AdsType type, String placementId);

    void onFailed(AdsType type, String placementId, AdError adError);

    void onPlayStart(AdsType type, String placementId, ATAdInfo adInfo);

    void onPlayEnd(AdsType type, String placementId, ATAdInfo adInfo);

    /**
     * A playback failure carries both the error and the ad info, unlike onFailed.
     */
    void onPlayFailed(AdsType type, String placementId, AdError adError, ATAdInfo adInfo);

    void onClosed(AdsType type, String placementId, ATAdInfo adInfo);

    void onClicked(AdsType type, String placementId, ATAdInfo adInfo);

    void onReward(AdsType type, String placementId, ATAdInfo adInfo);
}
