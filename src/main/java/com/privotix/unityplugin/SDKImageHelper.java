/*
 * A static hook an activity-result path can call with every result; it checks for three request
 * codes defined in Utile and only logs the ones that match.
 */
package com.privotix.unityplugin;

import android.content.Intent;

/**
 * Takes the Unity activity's results for the photo requests (Utile.PHOTOHRAPH, PHOTOZOOM,
 * PHOTORESULT). Nothing in this project starts such a request, so a result is only logged.
 */
public class SDKImageHelper {
    private static final String TAG = "SDKImageHelper";

    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == Utile.PHOTOHRAPH || requestCode == Utile.PHOTOZOOM || requestCode == Utile.PHOTORESULT) {
            Utile.LogDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
        }
    }
}
