/*
 * Reads the device's ANDROID_ID setting through the SDK context, logs any failure, and falls back
 * to an empty string.
 */
package com.cynorix.msdk.core.util;

import android.provider.Settings;

public class AndroidIdUtil {

    /**
     * Returns "" when the id cannot be read.
     */
    public static String getAndroidId() {
        try {
            // A null context from BaseUtil.getContext fails here and ends in the catch.
            String androidId = Settings.Secure.getString(BaseUtil.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            return androidId == null ? "" : androidId;
        } catch (Throwable t) {
            BaseUtil.MSDKLogE("AndroidIdUtil", "getAndroidId: " + t);
        }
        return "";
    }
}
