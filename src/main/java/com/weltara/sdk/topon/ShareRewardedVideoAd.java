/*
 * Loads and shows rewarded video ads through the ATRewardVideoAd SDK class, keeping one ad object
 * per placement id in a map so later loads, shows and readiness checks for that id reuse it.
 * loadAd creates the ad on first use and connects each SDK callback to the caller's
 * TopOnAdListener, tagged with the rewarded-video type and the placement id. It then attaches the
 * user id and custom data and starts the load on the UI thread of the shared base-class activity.
 * showAd and isAdReady look the ad up by id, and showAd falls back to the most recently requested
 * id when given none.
 */
package com.weltara.sdk.topon;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;

import java.util.HashMap;
import java.util.Map;

public class ShareRewardedVideoAd extends ShareTopOnAdBase {
    private final String TAG = "ShareRewardedVideoAd";
    private static ShareRewardedVideoAd mInstance;
    /**
     * Keyed by placement id. Entries are added only in loadAd and never removed in this class, so
     * each id maps to the single ad object created on its first load.
     */
    private HashMap<String, ATRewardVideoAd> mapRewardVideoAd;
    private ATRewardVideoAd showingRewardVideoAd;
    /**
     * Static, and overwritten at the start of every loadAd before the load runs, so it names the
     * last requested placement even if that load failed. showAd uses it when given an empty id.
     */
    private static String lastPlacementId;

    /**
     * Creates the shared instance on the first call. TopOnManager obtains it by reflection and
     * caches it per ad type.
     */
    public static ShareRewardedVideoAd getInstance() {
        if (mInstance == null) {
            mInstance = new ShareRewardedVideoAd();
        }
        return mInstance;
    }

    public ShareRewardedVideoAd() {
        mapRewardVideoAd = new HashMap<>();
    }

    @Override
    public void loadAd(final Activity activity, final String placementId, final String userID, final String userData, final TopOnAdListener listener) {
        // The work is posted to the UI thread of the static base-class activity, not the activity
        // argument, so mActivity must already be set, as TopOnManager.loadAd does. This method
        // returns before the load starts, and exceptions inside the runnable are only logged.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    lastPlacementId = placementId;
                    ATRewardVideoAd rewardVideoAd;

                    // The listener and activity are captured only when the ad is first created for
                    // a placement. Later loads of the same id reuse this ad, so its callbacks keep
                    // going to the listener given on that first load.
                    if (!mapRewardVideoAd.containsKey(placementId)) {
                        rewardVideoAd = new ATRewardVideoAd(activity, placementId);

                        rewardVideoAd.setAdListener(new ATRewardVideoListener() {
                            @Override
                            public void onRewardedVideoAdLoaded() {
                                listener.onLoaded(AdsType.rewardedVideo, placementId);

                                if (mDebug){
                                    Log.w(TAG,"onRewardedVideoAdLoaded, placementId: "+placementId);
                                }
                            }

                            @Override
                            public void onRewardedVideoAdFailed(AdError adError) {
                                listener.onFailed(AdsType.rewardedVideo, placementId, adError);

                                if (mDebug){
                                    Log.w(TAG,"onRewardedVideoAdFailed, placementId: "+placementId);
                                }
                            }

                            @Override
                            public void onRewardedVideoAdPlayStart(ATAdInfo atAdInfo) {
                                listener.onPlayStart(AdsType.rewardedVideo, placementId, atAdInfo);

                                if (mDebug){
                                    Log.w(TAG,"onRewardedVideoAdPlayStart, placementId: "+placementId);
                                }
                            }

                            @Override
                            public void onRewardedVideoAdPlayEnd(ATAdInfo atAdInfo) {
                                listener.onPlayEnd(AdsType.rewardedVideo, placementId, atAdInfo);
                                if (mDebug){
                                    Log.w(TAG,"onRewardedVideoAdPlayEnd, placementId: "+placementId);
                                }
                            }

                            @Override
                            public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo atAdInfo) {
                                listener.onPlayFailed(AdsType.rewardedVideo, placementId, adError, atAdInfo);
                                if (mDebug){
                                    Log.w(TAG,"onRewardedVideoAdPlayFailed, placementId: "+placementId);
                                }
                                if(showingRewardVideoAd != null){
                                    showingRewardVideoAd = null;
                                }
                            }

                            @Override
                            public void onRewardedVideoAdClosed(ATAdInfo atAdInfo) {
                                listener.onClosed(AdsType.rewardedVideo, placementId, atAdInfo);
                                if (mDebug){
                                    Log.w(TAG,"onRewardedVideoAdClosed, placementId: "+placementId);
                                }
                                if(showingRewardVideoAd != null){
                                    showingRewardVideoAd = null;
                                }
                            }

                            @Override
                            public void onRewardedVideoAdPlayClicked(ATAdInfo atAdInfo) {
                                listener.onClicked(AdsType.rewardedVideo, placementId, atAdInfo);
                                if (mDebug){
                                    Log.w(TAG,"onRewardedVideoAdPlayClicked, placementId: "+placementId);
                                }
                            }

                            @Override
                            public void onReward(ATAdInfo atAdInfo) {
                                listener.onReward(AdsType.rewardedVideo, placementId, atAdInfo);
                                if (mDebug){
                                    Log.w(TAG,"onReward, placementId: "+placementId);
                                }

                            }
                        });
                        mapRewardVideoAd.put(placementId, rewardVideoAd);
                    } else {
                        rewardVideoAd = mapRewardVideoAd.get(placementId);
                    }

                    if(rewardVideoAd != null){
                        if (mDebug){
                            Log.w(TAG,"load, placementId: "+ placementId+" USER_ID :"+userID+"USER_CUSTOM_DATA"+userData);
                        }

                        // The user id and custom data reach the SDK as local extras under fixed
                        // keys. They are set again before every load, so a reused ad still carries
                        // the values from the latest call.
                        Map<String,Object> userMap = new HashMap<String,Object>();
                        userMap.put("user_id", userID);
                        userMap.put("user_custom_data", userData);

                        rewardVideoAd.setLocalExtra(userMap);
                        rewardVideoAd.load();
                    }

                }catch (Exception e){
                    Log.e(TAG,"Load, placementId:"+placementId+ ", Exception: "+ e);
                }
            }
        });
    }

    @Override
    public void showAd(String placementId, String sceneID) {
        try {
            // An empty or null id falls back to lastPlacementId. For example, after loading p1 and
            // then p2, showAd("", s) tries p2. If no load has been requested either, the method
            // logs and returns.
            if (TextUtils.isEmpty(placementId)){
                placementId = lastPlacementId;
                if (TextUtils.isEmpty(placementId)){
                    Log.e(TAG,"showAd, placementId is Empty, Last load Ads is Empty");
                    return;
                }
            }

            // Unknown placements and ads that are not yet ready are skipped without any listener
            // callback, so callers can check isAdReady first.
            if (mapRewardVideoAd != null && mapRewardVideoAd.containsKey(placementId)){
                ATRewardVideoAd ads = mapRewardVideoAd.get(placementId);
                if (ads.isAdReady()) {
                    if(mDebug){
                        Log.w(TAG,"show, placementId: "+ placementId + ", sceneId: "+ sceneID);
                    }

                    // A null scene id becomes an empty string before it is passed to the SDK show
                    // call.
                    if(sceneID == null){
                        sceneID = "";
                    }

                    if(mActivity == null){
                        Log.e(TAG,"showad mactivity is null");
                    }

                    // Shows on the shared static base-class activity, not on any activity tied to
                    // this placement.
                    ads.show(mActivity, sceneID);
                }
            }
        }catch (Exception e){
            Log.e(TAG,"showAd, Exception: "+e);
        }
    }

    /**
     * Reports the SDK's readiness only for a placement already loaded through loadAd. Unknown ids
     * and any exception give false. Unlike showAd, an empty id gets no fallback to the last
     * placement.
     */
    public boolean isAdReady(String placementId) {
        try {
            boolean isReady = false;
            if (mapRewardVideoAd != null && mapRewardVideoAd.containsKey(placementId)) {
                isReady = mapRewardVideoAd.get(placementId).isAdReady();

                if(mDebug){
                    Log.w(TAG,"isAdReady, placementId: "+ placementId + ", isAdReady: "+ isReady);
                }

                return isReady;
            }

        }catch (Exception e){
            Log.e(TAG,"isAdReady, Exception: "+e);
        }

        return false;
    }




}
