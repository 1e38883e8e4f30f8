/*
 * Fetches the Play services advertising id through the SDK context; a null id or any failure is
 * logged as needed and mapped to an empty string.
 */
package com.cynorix.msdk.core.util;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GoogleAdIdUtil {

    /**
     * Blocks on Play services, so it must not run on the main thread. Returns "" when the id
     * cannot be read.
     */
    public static String getPlayAdId() {
        try {
            String adId = AdvertisingIdClient.getAdvertisingIdInfo(BaseUtil.getContext()).getId();
            return adId == null ? "" : adId;
        } catch (Throwable t) {
            BaseUtil.MSDKLogE("GoogleAdIdUtil", "getPlayAdId: " + t);
        }
        return "";
    }
}
