/*
 * Offers one entry point for the ad SDK. It initialises the SDK and routes load, show, readiness,
 * hide and destroy requests to per-type handlers that extend ShareTopOnAdBase. The first handler
 * obtained for a type is reused by later calls and by pause and resume broadcasts. loadAd also
 * stores the given activity in the base class's static field, which handlers use to run loads and
 * show ads, so a load should come before a show.
 */
package com.weltara.sdk.topon;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.anythink.core.api.ATSDK;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Dispatches each call by reflection to the class com.weltara.sdk.topon.<type.getClazzName()>. The
 * instance used for each type is cached in mapAds, and every call logs failures instead of
 * throwing.
 */
public class TopOnManager {
    public static final String TAG = "TopOnManager";
    public static TopOnManager instance;
    /**
     * Filled lazily by the dispatch methods. onPause reaches only handlers already stored here.
     */
    public HashMap<AdsType, ShareTopOnAdBase> mapAds;

    public static TopOnManager getInstance(){
        if (instance == null){
            instance = new TopOnManager();
        }
        return instance;
    }

    private TopOnManager(){
        if (mapAds == null) {
            mapAds = new HashMap<AdsType, ShareTopOnAdBase>();
        }
    }

    public void integrationChecking(Context cxt) {

        try {
            ATSDK.integrationChecking(cxt);
        }catch (Exception e){
            Log.e(TAG,"integrationChecking, Exception: "+e);
        }

    }

    /**
     * Order matters here. If ATSDK.init throws, the debugger config and setDebug are skipped, so
     * the handlers keep their default debug flag of false.
     */
    public void init(Context cxt, String appId, String appKey ,boolean isDebug) {
        try {
            ATSDK.init(cxt, appId, appKey);
            ATSDK.setDebuggerConfig(cxt, appKey, null);

            setDebug(isDebug);
        }catch (Exception e){
            Log.e(TAG,"init, Exception: "+e);
        }
    }

    /**
     * Passed through unchanged to the ShareBannerAd singleton.
     */
    public void setTopValue(int topValue,float timeout){
        ShareBannerAd.getInstance().setTopValue(topValue, timeout);
    }

    /**
     * Sets the flag on these two singletons only. A handler cached in mapAds sees it only when it
     * is the same object its class's getInstance returns.
     */
    public void setDebug(boolean isDebug){
        ShareBannerAd.getInstance().setDebug(isDebug);
        ShareRewardedVideoAd.getInstance().setDebug(isDebug);
    }

    public void loadAd(Activity activity, AdsType type, String placementId, String userID,String userData,TopOnAdListener listener){
        // Set before the try, so later showAd calls still have an activity even if the reflective
        // dispatch below fails. The handler's load also runs on this activity's UI thread.
        ShareTopOnAdBase.mActivity = activity;
        try {
            // For example, if getClazzName() returns ShareRewardedVideoAd, this resolves to
            // com.weltara.sdk.topon.ShareRewardedVideoAd. A name with no matching class throws
            // ClassNotFoundException, and the call is only logged.
            String strClassName = "com.weltara.sdk.topon." + type.getClazzName();
            Class adClass = Class.forName(strClassName);
            Object objInstance = null;

            // Reuse the cached instance, otherwise obtain it via the class's getInstance()
            if (mapAds.containsKey(type)) {
                objInstance = mapAds.get(type);
            } else {
                // getDeclaredMethod throws NoSuchMethodException instead of returning null, so a
                // class without its own getInstance ends the call in the catch. newInstance is
                // used only when getInstance returns null, and invoke ignores its target when
                // getInstance is static.
                Method mRead = adClass.getDeclaredMethod("getInstance");

                if (mRead != null) {
                    objInstance = mRead.invoke(adClass);
                } else {
                    objInstance = null;
                }

                if (null == objInstance) {
                    objInstance = adClass.newInstance();
                }

                mapAds.put(type, (ShareTopOnAdBase) objInstance);
            }

            // getDeclaredMethod finds only methods the class itself declares, so the handler must
            // declare loadAd with exactly these five parameter types. An exception thrown inside
            // the handler arrives wrapped by invoke and is logged here.
            Method mRead = adClass.getDeclaredMethod("loadAd", Activity.class, String.class, String.class,String.class,TopOnAdListener.class);

            if (mRead != null) {
                mRead.invoke(objInstance,activity, placementId, userID,userData,listener);
            }

            mapAds.put(type, (ShareTopOnAdBase) objInstance);
        }catch (Exception e){
            Log.e(TAG,"loadAd, Exception: "+e);
        }
    }

    public void showAd(AdsType type, String placementId, String sceneID){
        try {
            String strClassName = "com.weltara.sdk.topon." + type.getClazzName();
            Class adClass = Class.forName(strClassName);
            Object objInstance = null;

            // Reuse the cached instance, otherwise obtain it via the class's getInstance()
            if (mapAds.containsKey(type)) {
                objInstance = mapAds.get(type);
            } else {
                Method mRead = adClass.getDeclaredMethod("getInstance");

                if (mRead != null) {
                    objInstance = mRead.invoke(adClass);
                } else {
                    objInstance = null;
                }

                if (null == objInstance) {
                    objInstance = adClass.newInstance();
                }

                mapAds.put(type, (ShareTopOnAdBase) objInstance);
            }

            // The handler class must declare showAd(String, String) itself. The placement id is
            // passed through as given, so any fallback for an empty id is left to the handler.
            Method mRead = adClass.getDeclaredMethod("showAd", String.class, String.class);

            if (mRead != null) {
                mRead.invoke(objInstance, placementId, sceneID);
            }
        }catch (Exception e){
            Log.e(TAG,"showAd, Exception: "+e);
        }
    }

    public boolean isAdReady(AdsType type,String placementId){
        try {
            String strClassName = "com.weltara.sdk.topon." + type.getClazzName();
            Class adClass = Class.forName(strClassName);
            Object objInstance = null;

            // Reuse the cached instance, otherwise obtain it via the class's getInstance()
            if (mapAds.containsKey(type)) {
                objInstance = mapAds.get(type);
            } else {
                Method mRead = adClass.getDeclaredMethod("getInstance");

                if (mRead != null) {
                    objInstance = mRead.invoke(adClass);
                } else {
                    objInstance = null;
                }

                if (null == objInstance) {
                    objInstance = adClass.newInstance();
                }

                mapAds.put(type, (ShareTopOnAdBase) objInstance);
            }

            // The handler must declare isAdReady(String); the no-argument isAdReady in
            // ShareTopOnAdBase does not match. The Boolean result is unboxed, and every failure
            // path returns false.
            Method mRead = adClass.getDeclaredMethod("isAdReady", String.class);
            if (mRead != null){
                return (boolean) mRead.invoke(objInstance,placementId);
            }
        }catch (Exception e){
            Log.e(TAG,"isAdReady, Exception: "+e);
        }

        return false;
    }

    public void hideAd(AdsType type){
        try {
            String strClassName = "com.weltara.sdk.topon." + type.getClazzName();
            Class adClass = Class.forName(strClassName);
            Object objInstance = null;

            // Reuse the cached instance, otherwise obtain it via the class's getInstance()
            if (mapAds.containsKey(type)) {
                objInstance = mapAds.get(type);
            } else {
                Method mRead = adClass.getDeclaredMethod("getInstance");

                if (mRead != null) {
                    objInstance = mRead.invoke(adClass);
                } else {
                    objInstance = null;
                }

                if (null == objInstance) {
                    objInstance = adClass.newInstance();
                }

                mapAds.put(type, (ShareTopOnAdBase) objInstance);
            }

            // getDeclaredMethod does not see the inherited no-op hideAd from ShareTopOnAdBase. A
            // handler class that does not declare its own hideAd ends in the logged exception.
            Method mRead = adClass.getDeclaredMethod("hideAd");
            if (mRead != null){
                mRead.invoke(objInstance);
            }
        }catch (Exception e){
            Log.e(TAG,"hideAd, Exception: "+e);
        }
    }

    public void destroyAd(AdsType type){
        try {
            String strClassName = "com.weltara.sdk.topon." + type.getClazzName();
            Class adClass = Class.forName(strClassName);
            Object objInstance = null;

            // Reuse the cached instance, otherwise obtain it via the class's getInstance()
            if (mapAds.containsKey(type)) {
                objInstance = mapAds.get(type);
            } else {
                Method mRead = adClass.getDeclaredMethod("getInstance");

                if (mRead != null) {
                    objInstance = mRead.invoke(adClass);
                } else {
                    objInstance = null;
                }

                if (null == objInstance) {
                    objInstance = adClass.newInstance();
                }

                mapAds.put(type, (ShareTopOnAdBase) objInstance);
            }

            // As with hideAd, only a destroyAd declared by the handler class itself is found. The
            // inherited no-op leads to the logged exception.
            Method mRead = adClass.getDeclaredMethod("destroyAd");
            if (mRead != null){
                mRead.invoke(objInstance);
            }

        }catch (Exception e){
            Log.e(TAG,"destroyAd, Exception: "+e);
        }
    }

    /**
     * True calls onPause and false calls onResume on each cached handler. Types not yet loaded,
     * shown or queried are not in mapAds and receive nothing.
     */
    public void onPause(boolean isPause){
        try {
            if (mapAds != null && mapAds.size()>0){
                for(ShareTopOnAdBase item : mapAds.values()){
                    if(isPause){
                        item.onPause();
                    }else {
                        item.onResume();
                    }
                }
            }
        }catch (Exception e){
            Log.e(TAG,"onPause, Exception: "+ e);
        }
    }



}
