/*
 * A static facade that Unity calls to configure and run runtime permission requests through the
 * Permission singleton and PermissionUtil. Request outcomes arrive through callbacks and go back
 * to Unity as UnitySendMessage calls with a result string. The target is one of three methods on
 * the PermissionManagerPlugin GameObject: success, failure or show-rationale. The write-settings
 * request reports through the same success and failure methods, with a result string built here.
 */
package com.privotix.unityplugin;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.weltara.sdk.permission.Permission;
import com.weltara.sdk.permission.PermissionUtil;
import com.unity3d.player.UnityPlayer;

public class PermissionManager {
	private static final String TAG = "PermissionManager";
	
	/**
	 * These names must match the GameObject and methods of the receiving Unity script, or the
	 * results are not delivered.
	 */
	private static final String PERMISSION_GAMEOBJECT_NAME = "PermissionManagerPlugin";
	private static final String PERMISSION_REQUEST_SUCCESS = "RequestSuccess";
	private static final String PERMISSION_REQUEST_FAILED = "RequestFailed";
	private static final String PERMISSION_REQUEST_SHOW_RATIONALE = "ShowRationale";
	
	public static void SetSDKINTBelow23Required(boolean required) {
		Permission.getInstance().setSDKINTBelow23Required(required);
	}
	
	public static void SetShowRationale(boolean bShow) {
		Permission.getInstance().setShowRationale(bShow);
	}
	
	/**
	 * The permissions string goes unchanged to Permission, which defines its format. Each outcome
	 * callback forwards to the matching Unity method below.
	 */
	public static void RequestUserPermissions(Activity activity, String permissions) {
		Permission.getInstance().requestUserPermissions(activity, permissions, new Permission.RequestCallback() {
			@Override
			public void onSuccess(String permissionResults) {
				OnRequestSuccess(permissionResults);
			}
			
			@Override
			public void onFailed(String permissionResults) {
				OnRequestFailed(permissionResults);
			}
			
			@Override
			public void onShowRequestPermissionRationale(String permissionResults) {
				OnRequestShowPermissionRationale(permissionResults);
			}
		});
	}
	
	public static void RequestPermissionsAfterShowRationale(Activity activity, String permissions) {
		Permission.getInstance().requestPermissionsAfterShowRationale(activity, permissions);
	}
	
	public static boolean IsPermissionGranted(Activity activity, String permission) {
		return PermissionUtil.isPermissionGranted(activity, permission);
	}
	
	public static void LaunchNotificationSetting(Activity activity) {
		PermissionUtil.LaunchNotificationSetting(activity);
	}
	
	public static void RequestWriteSettingPermission(Activity activity) {
		Permission.getInstance().requestWriteSettings(activity, new Permission.SettingsCallback() {
			@Override
			public void onWriteResult(boolean result) {
				OnRequestWriteSettingsResult(result);
			}
		});
	}
	
	private static void OnRequestSuccess(String permissionResults) {
		// Null results become empty strings, so Unity always receives a string argument.
		if (permissionResults == null) {
			permissionResults = "";
		}
		if (Utile.isDebug()) Utile.LogDebug(TAG, "OnRequestSuccess, permissionResults:" + permissionResults);
		UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_SUCCESS, permissionResults);
	}
	
	private static void OnRequestFailed(String permissionResults) {
		if (permissionResults == null) {
			permissionResults = "";
		}
		if (Utile.isDebug()) Utile.LogWarn(TAG, "OnRequestFailed, permissionResults:" + permissionResults);
		UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_FAILED, permissionResults);
	}
	
	private static void OnRequestShowPermissionRationale(String permissionResults) {
		if (permissionResults == null) {
			permissionResults = "";
		}
		if (Utile.isDebug()) Utile.LogWarn(TAG, "OnRequestShowPermissionRationale, permissionResults:" + permissionResults);
		UnityPlayer.UnitySendMessage(PERMISSION_GAMEOBJECT_NAME, PERMISSION_REQUEST_SHOW_RATIONALE, permissionResults);
	}
	
	private static void OnRequestWriteSettingsResult(boolean isSuccess) {
		String permissionName = Manifest.permission.WRITE_SETTINGS;
		// Builds the result in the same shape as a permission result. Example: a grant gives
		// "android.permission.WRITE_SETTINGS|0" (PERMISSION_GRANTED) and a denial gives
		// "android.permission.WRITE_SETTINGS|-1" (PERMISSION_DENIED).
		int result = isSuccess ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		String resultText = permissionName + "|" + result;
		if (Utile.isDebug()) Utile.LogWarn(TAG, "OnRequestWriteSettingsResult, permissionResults:" + resultText);
		// Routing through the normal success and failure handlers lets Unity process the
		// write-settings result with the same methods as any other permission result.
		if (isSuccess) {
			OnRequestSuccess(resultText);
		} else {
			OnRequestFailed(resultText);
		}
	}
}
