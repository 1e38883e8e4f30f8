/*
 * Keeps the last known Firebase instance id and analytics app instance id in static fields.
 * getFirebaseId fetches synchronously and updates its field. getFirebaseAppId only starts an async
 * request, so it returns the value from an earlier completion. Both start as "" and keep their old
 * value when a read fails.
 */
package com.cynorix.msdk.core.util;

import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Firebase's instance id and its analytics app instance id. Each getter asks Firebase again and
 * returns what is known so far; the cache getters only return what is known.
 */
public class FirebaseUtil {
    private static final String TAG = "FirebaseUtil";

    private static String firebaseId = "";
    private static String firebaseAppId = "";

    public static String getFirebaseId() {
        try {
            String id = FirebaseInstanceId.getInstance().getId();
            // A null answer leaves the earlier id in place rather than clearing it.
            if (id != null) {
                firebaseId = id;
            }
        } catch (Throwable t) {
            BaseUtil.MSDKLogE(TAG, "getFirebaseId: " + t);
        }
        return firebaseId;
    }

    /**
     * The app instance id arrives through a task; once it does, it is also handed to
     * ShareDeviceUtils for the client ext.
     */
    public static String getFirebaseAppId() {
        try {
            FirebaseAnalytics.getInstance(BaseUtil.getContext()).getAppInstanceId().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    firebaseAppId = task.getResult();
                    ShareDeviceUtils.getInstance().setFirebaseAppInstanceID(firebaseAppId);
                }
            });
        } catch (Throwable t) {
            BaseUtil.MSDKLogE(TAG, "getFirebaseAppId: " + t);
        }
        // Returns before the listener runs, so the first call yields "" and a later call yields
        // the id from an earlier completion.
        return firebaseAppId;
    }

    public static String getFirebaseIdCache() {
        return firebaseId;
    }

    public static String getFirebaseAppIdCache() {
        return firebaseAppId;
    }
}
