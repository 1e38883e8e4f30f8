// Stand-in for Google Play services' availability check (com.google.android.gms.common): Play
// services is not served. It reads the Play services package's state from the package manager:
// installed and enabled is success, missing or disabled is an error the user can fix.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {
    private static final int SUCCESS = 0;
    private static final int SERVICE_MISSING = 1;
    private static final int SERVICE_DISABLED = 3;

    /**
     * Checks only that the package is present and enabled, unlike Play services, which also
     * returns SERVICE_VERSION_UPDATE_REQUIRED for an outdated version.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.google.android.gms", 0);
            return info.enabled ? SUCCESS : SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == SERVICE_MISSING || errorCode == SERVICE_DISABLED;
    }
}
