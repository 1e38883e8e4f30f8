/*
 * Two static helpers for the permission code: a grant check for this app's own process and an
 * opener for its notification settings screen.
 */
package com.weltara.sdk.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

public class PermissionUtil {

    public static boolean isPermissionGranted(Activity activity, String permission) {
        // checkPermission with this process's own pid and uid tells whether the app holds the
        // permission; it works on every API level, so Permission uses it below 23 as well.
        return activity.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the system screen with this app's notification settings (before API 26, the app's
     * details screen, which leads there).
     */
    public static void LaunchNotificationSetting(Activity activity) {
        Intent intent;
        // From API 26 the package goes in an extra rather than in a package: URI.
        if (Build.VERSION.SDK_INT >= 26) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        }
        activity.startActivity(intent);
    }
}
