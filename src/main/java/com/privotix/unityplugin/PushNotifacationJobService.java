/*
 * Runs the scheduled job that posts a notification from the extras stored by
 * PushNotifacationJobReceiver, unless the app is in the foreground. onStartJob returns true and
 * posts the work to a Handler one second later. That Runnable reads the name, title, body and
 * picture addresses, then either posts at once or hands off to PushNotifacationManager.GetImage.
 * jobFinished comes from the Runnable's finally block unless an image is loading, in which case
 * the image callback calls it. On Android O and later the notification uses the channel from
 * PushNotification.getChannelId; older versions use NotificationCompat with default sound and
 * lights.
 */
package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.PersistableBundle;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.List;

public class PushNotifacationJobService extends JobService {

	private static final String TAG = "PushNotifacationJobService";

	/**
	 * Shared by every instance in the process; it is written with each posted body and cleared in
	 * onStartCommand.
	 */
	private static String notifacationText = "";
	
	public PushNotifacationJobService() {
	}

	/**
	 * True only when the main process or its ":UnityKillsMe" process is at IMPORTANCE_FOREGROUND.
	 * Exceptions are not caught here; the caller in the Runnable catches them and still finishes
	 * the job.
	 */
	public boolean isAppOnForeground(String packageName) {
		ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null) {
			return false;
		}
	
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
	
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
			if (appProcess.processName.equals(packageName + ":UnityKillsMe") && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
	
	private void resetNotifacation() {
		notifacationText = "";
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		resetNotifacation();
		return super.onStartCommand(intent, flags, startId);
	}
    
	@Override
	public boolean onStartJob(final JobParameters params) {
		// new Handler() binds to the calling thread's Looper. onStartJob runs on the main thread,
		// so the Runnable runs there about 1000 ms later, on top of the 5 to 6 s latency the
		// receiver set on the job.
		Handler handler = new Handler();
		handler.postDelayed (new Runnable() {
			@Override
			public void run() {
				// Cleared when an image is loading; the image callback then finishes the job.
				boolean finishNow = true;
				try {
					final Context context = PushNotifacationJobService.this.getApplicationContext();
					if(context == null)
						return;
					
					final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					if(notificationManager == null)
						return;

					final String packageName = context.getPackageName();
					Boolean isForeground = PushNotifacationJobService.this.isAppOnForeground(packageName);

					// -------------
					// If is only Android Background.
					if (isForeground)
						return;
					
			        // The receiver stores null for a missing picture address. getString with a
			        // default returns "" both for a key mapped to null and for an absent key, so
			        // the checks below see "" in either case.
			        PersistableBundle data = params.getExtras();
					if(data == null)
						return;
					
					String name = data.getString("name");
					if(name == null)
						name = "defaultName";
					final String notifacationName = name;
					
					String title = data.getString("title");
					if(title == null || title.isEmpty())
						return;
					final String message_title = title;
					String body = data.getString("body");
					if(body == null || body.isEmpty())
						return;
					final String message_body = body;
					
					final String image_url = data.getString("pic_addr", "");
					final String local_image_url = data.getString("pic_addr_local", "");
					
					// With no picture, the notification is posted directly and the finally block
					// finishes the job.
					if(image_url.isEmpty() && local_image_url.isEmpty()){
						DoSendNotification(context, notificationManager, packageName, notifacationName, message_title, message_body, null);
					}
					else{
						// A downloaded image arrives on a separate thread, so the job is finished
						// there, once the notification is posted.
						finishNow = false;
						PushNotifacationManager.GetImage(local_image_url, image_url, new PushNotifacationManager.ImageResult() {
							@Override
							public void OnImageResult(Bitmap bitmap) {
								try {
									if(bitmap != null){
										DoSendNotification(context, notificationManager, packageName, notifacationName, message_title, message_body, bitmap);
									}
									else{
										DoSendNotification(context, notificationManager, packageName, notifacationName, message_title, message_body, null);
									}
								} finally {
									// This runs even if posting throws, so the job does not stay
									// open. The callback runs on the main thread when a local file
									// was decoded, and on the download thread otherwise.
									PushNotifacationJobService.this.jobFinished(params, false);
								}
							}
						});
					}
					
				} catch (Exception e) {
					if (com.privotix.unityplugin.Utile.isDebug()) com.privotix.unityplugin.Utile.LogDebug(TAG, "onStartJob Exception " + e);
					e.printStackTrace();
				} finally {
					// false tells the scheduler not to retry this job. Every early return above ends
					// here too.
					if (finishNow) {
						PushNotifacationJobService.this.jobFinished(params, false);
					}
				}
		    }
		}, 1000);
		
		// Logged when the job is accepted, before the Runnable has run.
		if (com.privotix.unityplugin.Utile.isDebug()) com.privotix.unityplugin.Utile.LogDebug(TAG, "onStartJob");
		// true keeps the job open until jobFinished is called from the posted Runnable or the image
		// callback.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		if (com.privotix.unityplugin.Utile.isDebug()) com.privotix.unityplugin.Utile.LogDebug(TAG, "onStopJob");

		// Returning false means a job the system stops before jobFinished is not rescheduled.
		return false;
	}
	
	/**
	 * Builds and posts one notification under the id from PushNotification.incNotifacationId;
	 * notify replaces any shown notification that has that id.
	 */
	private void DoSendNotification(Context context, NotificationManager notificationManager, String packageName, String notifacationName, String message_title, String message_body, Bitmap bitmap) {
		final int notifacationIcon = context.getResources().getIdentifier("not", "drawable", packageName);
		// The caller passes context.getPackageName() as packageName, so both icon lookups search
		// the same package. A result of 0 from the first lookup means no "not" drawable exists.
		final int smallIcon = (notifacationIcon == 0) ? context.getResources().getIdentifier("ic_stat_onesignal_default", "drawable", context.getPackageName()) : notifacationIcon;

		String channelId = PushNotification.getChannelId(context);

		PendingIntent pendingIntent = PushNotification.getHandleNotificationPendingIntent(context, notifacationName);

		int notifacationId = PushNotification.incNotifacationId();
		notifacationText = message_body;

		Notification nf = null;
		// From Android O a notification must name a channel or it is not shown, so the platform
		// builder gets the channel id. Sound and lights then follow the channel's settings rather
		// than setDefaults.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			Notification.Builder builder = new Notification.Builder(context, channelId)
					.setContentIntent(pendingIntent).setAutoCancel(true) // 点击后消失
					.setContentTitle(message_title) // 设置标题
					.setContentText(message_body) // 设置文本
					.setTicker(message_title) // 通知首次出现在通知栏，带上升动画效果的
					.setSmallIcon(smallIcon) // 设置小图标
					.setGroup("_NOTIFACATIONS_")
					.setVisibility(Notification.VISIBILITY_PRIVATE)
					.setChannelId(channelId);

			// With a bitmap, the custom content view replaces the standard title and text layout.
			// Without one, the standard layout is used, and this branch adds no big-text style.
			if (bitmap != null) {
				RemoteViews views = new RemoteViews(getPackageName(), com.weltara.sdk.R.layout.remoteviews);
				// set remoteviews value
				views.setTextViewText(com.weltara.sdk.R.id.title, message_title);
				views.setTextViewText(com.weltara.sdk.R.id.text, message_body);
				views.setImageViewResource(com.weltara.sdk.R.id.image, smallIcon);
				views.setImageViewBitmap(com.weltara.sdk.R.id.bg, bitmap);
				builder.setCustomContentView(views);
			}
			nf = builder.build();
		} else {
			// Before O there are no channels, so the compat builder sets big-text style and the
			// default sound and lights directly.
			nf = new NotificationCompat.Builder(PushNotifacationJobService.this) // 创建生成对象
					.setContentIntent(pendingIntent).setAutoCancel(true) // 点击后消失
					.setContentTitle(message_title) // 设置标题
					.setContentText(message_body) // 设置文本
					.setTicker(message_title) // 通知首次出现在通知栏，带上升动画效果的
					.setSmallIcon(smallIcon) // 设置小图标
					.setGroup("_NOTIFACATIONS_")
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message_body))
					.setVisibility(Notification.VISIBILITY_PRIVATE)
					.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS) // 使用默认的响铃，呼吸灯
					.build();
		}
		
		notificationManager.notify(notifacationId, nf);
	}
}
