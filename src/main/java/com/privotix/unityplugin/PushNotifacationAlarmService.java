/*
 * Turns an incoming intent into a status-bar notification, but only when the app is not in the
 * foreground. The intent's extras supply a name, a title, a body and optional remote and local
 * picture addresses, and a missing title or body drops the intent. Without a picture the
 * notification is posted at once. Otherwise PushNotifacationManager.GetImage loads the picture and
 * its callback posts it, using a custom layout when a bitmap arrives and big-text style when none
 * does. notifacationText is static, so every instance of the service in the process shares it.
 */
package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.List;

public  class PushNotifacationAlarmService extends IntentService {
	
	static final String TAG = "PushNotifacationAlarmService";
	/**
	 * Holds the body of the last posted notification; it is cleared at each start command and set
	 * in DoSendNotification.
	 */
	private static String notifacationText = "";

	public PushNotifacationAlarmService() {
		// The string names the worker thread on which IntentService runs onHandleIntent.
		super("PushNotifacationAlarmService");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before super queues the intent for the worker, so the text
		// is cleared even for an intent that is later dropped.
		resetNotifacation();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void resetNotifacation() {
		notifacationText = "";
	}
	
	/**
	 * Returns true when the app's main process or its ":UnityKillsMe" process is reported at
	 * IMPORTANCE_FOREGROUND. A missing ActivityManager, a null process list or any Throwable gives
	 * false, and the caller then treats the app as in the background and posts.
	 */
	public boolean isAppOnForeground(String packageName) {
		try {
			ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
			if (activityManager == null) {
				return false;
			}

			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
			if (appProcesses == null) {
				return false;
			}

			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.processName.equals(packageName)
						&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				}
				// This second name is the package name plus the suffix, for example
				// "pkg:UnityKillsMe" for package "pkg".
				if (appProcess.processName.equals(packageName + ":UnityKillsMe")
						&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				}
			}
		} catch (Throwable e) {
			if (com.privotix.unityplugin.Utile.isDebug()) com.privotix.unityplugin.Utile.LogDebug(TAG, "isAppOnForeground, Throwable: " + e.toString());
		}
		return false;
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time. Each early return drops the
	 * intent without notifying, and exceptions are caught and logged, so one bad intent does not
	 * stop later ones.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if(intent == null)
				return;
			
			final Context context = this.getApplicationContext();
			
			if(context == null)
				return;
			
			final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if(notificationManager == null)
				return;
			
			Boolean isForeground = this.isAppOnForeground(context.getPackageName());

			// -------------
			// If is only Android Background.
			if (isForeground)
				return;

			Bundle bl = intent.getExtras();
			if(bl == null)
				return;
			
			String name = bl.getString("name");
			// A missing name falls back to "defaultName", which is then used to build the tap
			// PendingIntent.
			if(name == null)
				name = "defaultName";
			final String notifacationName = name;
			
			String title = bl.getString("title");;
			if(title == null || title.isEmpty())
				return;
			
			final String message_title = title;
			String body = bl.getString("body");
			if(body == null || body.isEmpty())
				return;
			final String message_body = body;
			
			// The two-argument getString returns "" when the key is absent or holds null, so the
			// isEmpty checks below need no null test.
			final String image_url = bl.getString("pic_addr", "");
			final String local_image_url = bl.getString("pic_addr_local", "");
			
			com.privotix.unityplugin.Utile.LogDebug(TAG, image_url);
			com.privotix.unityplugin.Utile.LogDebug(TAG, local_image_url);
			
			// With neither address set, the notification is posted at once. Otherwise GetImage
			// decides: a decodable local file is used on this thread, and if there is none the
			// callback comes later from a download thread.
			if(image_url.isEmpty() && local_image_url.isEmpty()){
				DoSendNotification(context, notificationManager, notifacationName, message_title, message_body, null);
			}
			else{
				PushNotifacationManager.GetImage(local_image_url, image_url, new PushNotifacationManager.ImageResult() {
					@Override
					public void OnImageResult(Bitmap bitmap) {
						// A null bitmap, from a failed decode or download, still posts the
						// text-only notification, so the message is not lost.
						if(bitmap != null){
							DoSendNotification(context, notificationManager, notifacationName, message_title, message_body, bitmap);
						}
						else{
							DoSendNotification(context, notificationManager, notifacationName, message_title, message_body, null);
						}
					}
				});
			}
			
		} catch (Exception e) {
			if (com.privotix.unityplugin.Utile.isDebug()) com.privotix.unityplugin.Utile.LogDebug(TAG, "onHandleIntent Exception " + e);
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Posts one notification under the id returned by PushNotification.incNotifacationId; notify
	 * replaces any shown notification that has the same id.
	 */
	private void DoSendNotification(Context context, NotificationManager notificationManager, String notifacationName, String message_title, String message_body, Bitmap bitmap) {
		int notifacationId = PushNotification.incNotifacationId();
		notifacationText = message_body;
		// If the app has no drawable named "not", getIdentifier returns 0 and the second drawable
		// name is tried. If that name is missing too, smallIcon stays 0.
		final int notifacationIcon = context.getResources().getIdentifier("not", "drawable", context.getPackageName());
		final int smallIcon = (notifacationIcon == 0) ? context.getResources().getIdentifier("ic_stat_onesignal_default", "drawable", context.getPackageName()) : notifacationIcon;

		// The tap action is whatever PendingIntent PushNotification builds for this name.
		PendingIntent pendingIntent = PushNotification.getHandleNotificationPendingIntent(context, notifacationName);

		NotificationCompat.Builder notification = new NotificationCompat.Builder(PushNotifacationAlarmService.this); // 创建生成对象
		notification.setContentIntent(pendingIntent).setAutoCancel(true) // 点击后消失
				.setContentTitle(message_title) // 设置标题
				.setContentText(message_body) // 设置文本
				.setTicker(message_title) // 通知首次出现在通知栏，带上升动画效果的
				.setSmallIcon(smallIcon) // 设置小图标
				.setGroup("_NOTIFACATIONS_")
				.setVisibility(Notification.VISIBILITY_PRIVATE)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS) // 使用默认的响铃，呼吸灯
				.build();
		
		Notification nf = null;
		
		// The builder configured above is finished in one of two ways. With a picture, a custom
		// RemoteViews layout shows the title, the body, the small icon and the bitmap as
		// background. Without one, big-text style lets a long body expand.
		if(bitmap != null){
			RemoteViews views = new RemoteViews(getPackageName(), com.weltara.sdk.R.layout.remoteviews);
			//set remoteviews value
			views.setTextViewText(com.weltara.sdk.R.id.title, message_title);
			views.setTextViewText(com.weltara.sdk.R.id.text, message_body);
			views.setImageViewResource(com.weltara.sdk.R.id.image, smallIcon);
			views.setImageViewBitmap(com.weltara.sdk.R.id.bg, bitmap);
			notification.setContent(views);
			nf = notification.build();
		}
		else{
			nf = notification.setStyle(new NotificationCompat.BigTextStyle().bigText(message_body)).build();
		}
		
		// 发送通知
		notificationManager.notify(notifacationId, nf);
	}
}
