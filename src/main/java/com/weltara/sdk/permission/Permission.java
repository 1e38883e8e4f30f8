/*
 * One shared instance keeps the settings and the pending callbacks between a request and the
 * system's answer, which the activity routes back into the static onRequestPermissionsResult and
 * onActivityResult. requestUserPermissions checks each name first and answers at once when nothing
 * needs asking. Otherwise it either hands back a rationale hint or asks the system under
 * REQUEST_CODE_PERMISSIONS. report turns the name and code arrays into the result text and picks
 * onSuccess or onFailed. Write-settings requests take a separate path with their own activity,
 * callback and request code.
 */
package com.weltara.sdk.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.privotix.unityplugin.Utile;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests for the game. Permissions are passed as names separated by ";";
 * results come back as "name|code" entries separated by ";", with the code 0 (granted) or -1
 * (denied), e.g. "android.permission.CAMERA|0;android.permission.RECORD_AUDIO|-1". The activity
 * hands its onRequestPermissionsResult and onActivityResult calls on to the static methods here.
 */
public class Permission {
    private static final String TAG = "Permission";
    /**
     * These codes tell this class's answers apart from the activity's other results; another
     * request using the same code would be taken as one of these.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 23001;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 23002;

    /**
     * Created on first use inside the synchronized getInstance, so every thread gets the same
     * object.
     */
    private static Permission mInstance = null;

    private boolean mSDKINTBelow23Required = false;
    private boolean mShowRationale = false;
    /**
     * Only one permission request is tracked at a time. If a second starts before the first is
     * answered, both answers go to the second callback.
     */
    private RequestCallback mRequestCallback = null;
    /**
     * Kept only while the settings screen is open, so onActivityResult can check canWrite against
     * it; cleared once answered.
     */
    private Activity mSettingsActivity = null;
    private SettingsCallback mSettingsCallback = null;

    public interface RequestCallback {
        void onSuccess(String permissionResults);

        void onFailed(String permissionResults);

        void onShowRequestPermissionRationale(String permissionResults);
    }

    public interface SettingsCallback {
        void onWriteResult(boolean result);
    }

    public static synchronized Permission getInstance() {
        if (mInstance == null) {
            mInstance = new Permission();
        }
        return mInstance;
    }

    /**
     * Below API 23 permissions are granted at install. Unless this is set, a request there succeeds
     * at once; when set, each permission is still checked and a missing one fails the request.
     */
    public void setSDKINTBelow23Required(boolean required) {
        mSDKINTBelow23Required = required;
    }

    /**
     * When set, a request where the system advises a rationale for a missing permission is not
     * made: onShowRequestPermissionRationale is called, and the game calls
     * requestPermissionsAfterShowRationale once it has explained.
     */
    public void setShowRationale(boolean show) {
        mShowRationale = show;
    }

    /**
     * The callback is kept for the result, which comes through onRequestPermissionsResult. A
     * later request replaces it.
     */
    public void requestUserPermissions(Activity activity, String permissions, RequestCallback callback) {
        mRequestCallback = callback;
        // Names are trimmed and blanks dropped. A null or empty string gives no names, allGranted
        // stays true, and onSuccess gets an empty text.
        String[] names = split(permissions);
        int[] grantResults = new int[names.length];
        boolean allGranted = true;
        for (int i = 0; i < names.length; i++) {
            // Checking first lets an already granted set be answered without any system dialog.
            grantResults[i] = PermissionUtil.isPermissionGranted(activity, names[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            allGranted &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        // Below API 23 the system is never asked. For example, with CAMERA missing, the flag off
        // gives CAMERA|0 and onSuccess, and the flag on gives CAMERA|-1 and onFailed.
        if (Build.VERSION.SDK_INT < 23) {
            // new int[] holds PERMISSION_GRANTED (0) for each.
            report(names, mSDKINTBelow23Required ? grantResults : new int[names.length]);
            return;
        }
        if (allGranted) {
            report(names, grantResults);
            return;
        }
        if (mShowRationale) {
            for (int i = 0; i < names.length; i++) {
                // Granted names are skipped, and the first missing name the system would explain
                // stops the request. The callback gets the current codes, for example CAMERA|-1,
                // and the system is not asked.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED && activity.shouldShowRequestPermissionRationale(names[i])) {
                    if (Utile.isDebug()) Utile.LogDebug(TAG, "requestUserPermissions, show rationale: " + names[i]);
                    callback.onShowRequestPermissionRationale(resultText(names, grantResults));
                    return;
                }
            }
        }
        // The whole list is asked, including names already granted; the answer comes later through
        // onRequestPermissionsResult.
        activity.requestPermissions(names, REQUEST_CODE_PERMISSIONS);
    }

    /**
     * Asks without the rationale check; the result goes to the callback of the last
     * requestUserPermissions.
     */
    public void requestPermissionsAfterShowRationale(Activity activity, String permissions) {
        // Below API 23 nothing happens and no callback is called.
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(split(permissions), REQUEST_CODE_PERMISSIONS);
        }
    }

    /**
     * Answers at once when the app may already write the system settings; otherwise opens the
     * system screen for it, and the answer comes once the activity returns (onActivityResult).
     */
    public void requestWriteSettings(Activity activity, SettingsCallback callback) {
        if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(activity)) {
            callback.onWriteResult(true);
            return;
        }
        // A second call before the screen returns replaces the activity and callback, so only the
        // latest caller is answered.
        mSettingsActivity = activity;
        mSettingsCallback = callback;
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Permission permission = getInstance();
        // Other request codes belong to other requests and are ignored. A result with no waiting
        // callback, such as a repeat, is dropped too.
        if (requestCode != REQUEST_CODE_WRITE_SETTINGS || permission.mSettingsCallback == null) {
            return;
        }
        // The settings screen gives no result code of its own: the permission is read again.
        SettingsCallback callback = permission.mSettingsCallback;
        boolean canWrite = Settings.System.canWrite(permission.mSettingsActivity);
        // The fields are cleared before the callback runs, so a callback that starts a new
        // write-settings request keeps its own activity and callback.
        permission.mSettingsCallback = null;
        permission.mSettingsActivity = null;
        callback.onWriteResult(canWrite);
    }

    /**
     * A cancelled request has no grant results: each permission then counts as denied.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Permission permission = getInstance();
        // Unlike the settings path, the request callback is never cleared, so it is still there
        // for requestPermissionsAfterShowRationale and later answers.
        if (requestCode != REQUEST_CODE_PERMISSIONS || permission.mRequestCallback == null) {
            return;
        }
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            // For example, permissions {CAMERA, RECORD_AUDIO} with grantResults {0} give
            // CAMERA|0;RECORD_AUDIO|-1 and onFailed.
            results[i] = i < grantResults.length ? grantResults[i] : PackageManager.PERMISSION_DENIED;
        }
        permission.report(permissions, results);
    }

    private void report(String[] names, int[] grantResults) {
        boolean allGranted = true;
        // An empty array counts as all granted.
        for (int result : grantResults) {
            allGranted &= result == PackageManager.PERMISSION_GRANTED;
        }
        String text = resultText(names, grantResults);
        if (Utile.isDebug()) Utile.LogDebug(TAG, "report: " + text);
        // Every path here follows an assignment of mRequestCallback or a null check on it.
        if (allGranted) {
            mRequestCallback.onSuccess(text);
        } else {
            mRequestCallback.onFailed(text);
        }
    }

    /**
     * Callers always pass arrays of equal length. Codes are written as the raw ints, 0 or -1.
     */
    private static String resultText(String[] names, int[] grantResults) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                sb.append(";");
            }
            sb.append(names[i]).append("|").append(grantResults[i]);
        }
        return sb.toString();
    }

    private static String[] split(String permissions) {
        List<String> names = new ArrayList<>();
        if (permissions != null) {
            // For example, " CAMERA ;; RECORD_AUDIO" gives {CAMERA, RECORD_AUDIO}; duplicate names
            // are kept.
            for (String name : permissions.split(";")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
        }
        return names.toArray(new String[0]);
    }
}
