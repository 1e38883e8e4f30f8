package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import com.unity3d.player.UnityMessages;
import com.weltara.sdk.permission.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String IMAGES = "android.permission.READ_MEDIA_IMAGES";
    private static final String PLUGIN = "PermissionManagerPlugin";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void requestAsksTheSystemAndReportsEachPermissionsResult() {
        PermissionManager.RequestUserPermissions(activity, CAMERA + ";" + IMAGES);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The user allows one and refuses the other; the activity hands the result on.
        Permission.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, -1});
        assertEquals(CAMERA + "|0;" + IMAGES + "|-1", UnityMessages.last(PLUGIN, "RequestFailed"));

        shadowOf(activity.getApplication()).grantPermissions(CAMERA, IMAGES);
        assertTrue(PermissionManager.IsPermissionGranted(activity, CAMERA));
        PermissionManager.RequestUserPermissions(activity, CAMERA + ";" + IMAGES);
        assertEquals(CAMERA + "|0;" + IMAGES + "|0", UnityMessages.last(PLUGIN, "RequestSuccess"));
        assertEquals(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aCancelledRequestFailsAndOtherRequestCodesAreNotOurs() {
        assertFalse(PermissionManager.IsPermissionGranted(activity, CAMERA));
        PermissionManager.RequestUserPermissions(activity, CAMERA);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Permission.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions, new int[] {0});
        assertNull(UnityMessages.last(PLUGIN, "RequestSuccess"));
        Permission.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
        assertEquals(CAMERA + "|-1", UnityMessages.last(PLUGIN, "RequestFailed"));
    }

    @Test
    public void withRationaleTheGameExplainsFirstThenAsks() {
        PermissionManager.SetShowRationale(true);
        try {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
            PermissionManager.RequestUserPermissions(activity, CAMERA);
            assertEquals(CAMERA + "|-1", UnityMessages.last(PLUGIN, "ShowRationale"));
            assertNull(shadowOf(activity).getLastRequestedPermission());

            PermissionManager.RequestPermissionsAfterShowRationale(activity, CAMERA);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            Permission.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
            assertEquals(CAMERA + "|0", UnityMessages.last(PLUGIN, "RequestSuccess"));
        } finally {
            PermissionManager.SetShowRationale(false);
        }
    }

    @Test
    public void writeSettingsOpensTheSystemScreenAndReportsWhatTheUserChose() {
        setCanWrite(AppOpsManager.MODE_ERRORED);
        PermissionManager.RequestWriteSettingPermission(activity);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        Permission.onActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("android.permission.WRITE_SETTINGS|-1", UnityMessages.last(PLUGIN, "RequestFailed"));

        PermissionManager.RequestWriteSettingPermission(activity);
        screen = shadowOf(activity).getNextStartedActivityForResult();
        setCanWrite(AppOpsManager.MODE_ALLOWED);
        Permission.onActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("android.permission.WRITE_SETTINGS|0", UnityMessages.last(PLUGIN, "RequestSuccess"));

        // Once allowed, the answer comes at once.
        PermissionManager.RequestWriteSettingPermission(activity);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(3, UnityMessages.sent().size());
    }

    @Test
    public void launchNotificationSettingOpensThisAppsNotificationSettings() {
        PermissionManager.LaunchNotificationSetting(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(activity.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    private void setCanWrite(int mode) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }
}
