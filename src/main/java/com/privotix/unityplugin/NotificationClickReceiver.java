/*
 * Handles notification broadcasts. For action notification_clicked, it starts the app's launcher
 * activity and copies the name from the incoming bundle extra into a fresh bundle under the same
 * key. notification_cancelled is only logged. A missing action, bundle or name becomes an empty
 * string, and type defaults to -1 and appears only in logging.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class NotificationClickReceiver extends BroadcastReceiver
{
	public static final String TAG = "NotificationClickReceiver";
	
	public static final String TYPE = "type";
	/**
	 * This key is shared by the incoming intent and the launch intent, so the launched activity
	 * finds name under the same extra.
	 */
	public static final String BUNDLE = TAG + "-bundle";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (action == null) {
			action = "";
		}
		int type = intent.getIntExtra(TYPE, -1);
		String name = "";
		Bundle bundle = intent.getBundleExtra(BUNDLE);
		if (bundle != null) {
			name = bundle.getString("name");
		}
		if (name == null) {
			name = "";
		}
		if (Utile.isDebug()) {
			Utile.LogDebug(TAG, "onReceive, action: " + action + ", type: " + type + ", name: " + name);
		}
		if (action.equals("notification_clicked")) {
			if (Utile.isDebug()) {
				Utile.LogDebug(TAG, "onReceive, notification_clicked");
			}
			
			try {
				Context appContext = context.getApplicationContext();
				String packageName = appContext.getPackageName();
				// The launcher activity is resolved through the package manager. If there is none,
				// the null result throws and the catch below only logs, so nothing starts.
				String className = appContext.getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();

				Intent launchIntent = new Intent(Intent.ACTION_MAIN);
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				// NEW_TASK is required because the activity is started from a receiver's context,
				// not from an activity.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				launchIntent.setComponent(new ComponentName(packageName, className));
				Bundle extras = new Bundle();
				extras.putString("name", name);
				launchIntent.putExtra(BUNDLE, extras);
				context.startActivity(launchIntent);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
					context.sendBroadcast(closeIntent);
				}
			} catch (Throwable e) {
				if (Utile.isDebug()) {
					Utile.LogError(TAG, "onReceive, notification_clicked, Throwable: " + e.toString());
				}
			}
		} else if (action.equals("notification_cancelled")) {
			if (Utile.isDebug()) {
				Utile.LogDebug(TAG, "onReceive, notification_cancelled");
			}
		}
	}
}
