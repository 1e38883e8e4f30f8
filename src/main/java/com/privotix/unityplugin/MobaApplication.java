/*
 * Keeps the game's Unity and main activities in sensor-driven landscape. Lifecycle callbacks
 * registered at application start check each activity when it is created and again when it is
 * resumed. Before registering them, onCreate passes the application to
 * Utile.checkAppReplacingState.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class MobaApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		
		Utile.checkAppReplacingState(this, true);
		
		registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				RequestedOrientation(activity);
			}
			
			@Override
			public void onActivityResumed(Activity activity) {
				// Checked again on resume as well as on create, so an activity whose orientation
				// changed while it was away gets landscape back.
				RequestedOrientation(activity);
			}
		});
	}
	
	/**
	 * Only the three game activity classes are changed, and only when they are not already in
	 * sensor landscape. Any Throwable is printed, not rethrown, so a failure here never escapes
	 * the lifecycle callback.
	 */
	protected void RequestedOrientation(Activity activity) {
		try {
			if (activity instanceof MobaGameUnityActivity || activity instanceof MobaGameMainActivity || activity instanceof MobaGameMainActivityWithExtractor) {
				if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
}
