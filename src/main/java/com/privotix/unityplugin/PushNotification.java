/*
 * Works as a lazily created singleton whose context comes from init, falling back to Utile's
 * application context; its static helpers also serve the receiver and service side. Create and
 * cancel build the same intent class and request code from the name, which is how a later cancel
 * finds the alarm armed earlier. Each name's preference value is "triggerAt,interval" in
 * milliseconds; it is written on create, removed on cancel, and read back by
 * removeTimecloseNotifacation to work out the next due time.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Local push notifications. Each push arms an alarm that, when due, hands the display extras
 * (name, title, body, pic_addr, pic_addr_local) to PushNotifacationJobReceiver from Android O on,
 * whose job service posts on the channel, or to PushNotifacationAlarmService before O. Armed
 * pushes are kept by name in the "__PushNotification__" preferences, so they can be cancelled by
 * name, all at once, or by how soon they are due. Also keeps the name of the notification that
 * launched the game and the launch extras.
 */
public class PushNotification {
	private static final String TAG = "PushNotification";
	private static final String CHANNEL_ID = "push_notification";
	private static final String[] EXTRAS = {"name", "title", "body", "pic_addr", "pic_addr_local"};

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static PushNotification mInstance = null;
	/**
	 * Static, so ids restart after the process restarts; the synchronized increment keeps two
	 * callers from getting the same id.
	 */
	private static int mNotifacationId = 0;

	private Context mContext = null;
	/**
	 * Empty string rather than null until set, so reading it before any launch gives no name.
	 */
	private String mLaunchNotification = "";
	private String mLaunchExtras = "";

	public static synchronized PushNotification getInstance() {
		if (mInstance == null) {
			mInstance = new PushNotification();
		}
		return mInstance;
	}

	public void init(Activity activity) {
		mContext = activity.getApplicationContext();
	}

	private Context getContext() {
		// Before init, Utile's application context is used, so pushes can still be armed or
		// cancelled.
		return mContext != null ? mContext : Utile.getApplicationContext();
	}

	/**
	 * delay: seconds until the push shows; repeat "true": it shows again every day. A push with
	 * the name of an armed one replaces it. A missing or bad delay arms nothing.
	 */
	public void createPushNotifacation(HashMap<String, String> data) {
		try {
			Context context = getContext();
			// String.valueOf turns a missing name into the text "null", so such pushes share one
			// alarm slot and one record.
			String name = String.valueOf(data.get("name"));
			// Example: delay "60" gives triggerAt = now + 60000 ms. A null or non-numeric delay
			// throws NumberFormatException before any alarm is set, and the catch below logs it.
			long triggerAt = System.currentTimeMillis() + Long.parseLong(data.get("delay")) * 1000;
			// Any other repeat value, including a missing one, gives 0, which selects a one-shot
			// alarm below.
			long interval = "true".equalsIgnoreCase(data.get("repeat")) ? AlarmManager.INTERVAL_DAY : 0;

			Intent intent = getAlarmIntent(context);
			for (String key : EXTRAS) {
				// Missing keys are put with a null value; FLAG_UPDATE_CURRENT below replaces the
				// extras of an existing pending intent for this name, so a re-armed push carries
				// the new text.
				intent.putExtra(key, data.get(key));
			}
			PendingIntent pendingIntent = getAlarmPendingIntent(context, name, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			if (interval > 0) {
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, interval, pendingIntent);
			} else {
				alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
			}
			// Saved only after the alarm is armed, so a failure above leaves no record; a daily
			// push records interval 86400000.
			getPushes(context).edit().putString(name, triggerAt + "," + interval).apply();
			if (Utile.isDebug()) Utile.LogDebug(TAG, "createPushNotifacation, name: " + name + ", triggerAt: " + triggerAt + ", interval: " + interval);
		} catch (Throwable e) {
			Log.e(TAG, "createPushNotifacation, Throwable: " + e.toString());
		}
	}

	public void removePushNotifacation(String name) {
		cancel(getContext(), String.valueOf(name));
	}

	public void removeAllNotifacation() {
		Context context = getContext();
		// Cancels every name recorded in the preferences, so an alarm without a record is not
		// reached.
		for (String name : getPushes(context).getAll().keySet()) {
			cancel(context, name);
		}
	}

	/**
	 * Cancels every push whose next showing is due within minute minutes (or already past).
	 */
	public void removeTimecloseNotifacation(int minute) {
		Context context = getContext();
		long now = System.currentTimeMillis();
		for (Map.Entry<String, ?> push : getPushes(context).getAll().entrySet()) {
			// The value splits into the first due time and the interval, for example
			// "1700000000000,0" for a one-shot push.
			String[] value = String.valueOf(push.getValue()).split(",");
			long next = Long.parseLong(value[0]);
			long interval = Long.parseLong(value[1]);
			if (interval > 0 && next < now) {
				// Example: next was 10 s ago with a daily interval; 10000 / 86400000 + 1 = 1
				// interval is added, so next becomes now + 86390000 ms. A one-shot push in the
				// past keeps a negative gap and is always cancelled.
				next += ((now - next) / interval + 1) * interval;
			}
			// minute * 60000L is a long product, so the limit can't overflow int; minute 0 cancels
			// only pushes that are due now or past.
			if (next - now <= minute * 60000L) {
				cancel(context, push.getKey());
			}
		}
	}

	private static void cancel(Context context, String name) {
		// FLAG_NO_CREATE returns the existing pending intent or null, so cancelling an unknown
		// name creates nothing; the intent matches the armed one because extras play no part in
		// pending intent matching.
		PendingIntent pendingIntent = getAlarmPendingIntent(context, name, getAlarmIntent(context), PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
			pendingIntent.cancel();
		}
		// The record is removed even when no alarm was found, keeping the preferences in step with
		// armed alarms.
		getPushes(context).edit().remove(name).apply();
		if (Utile.isDebug()) Utile.LogDebug(TAG, "cancel, name: " + name);
	}

	private static SharedPreferences getPushes(Context context) {
		return context.getSharedPreferences("__PushNotification__", Context.MODE_PRIVATE);
	}

	private static Intent getAlarmIntent(Context context) {
		// The class is chosen by the same SDK test as in getAlarmPendingIntent, so a broadcast
		// always targets the receiver and a service start always targets the service.
		return new Intent(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PushNotifacationJobReceiver.class : PushNotifacationAlarmService.class);
	}

	// One alarm per name: the name gives the request code, so the same name finds it again.
	private static PendingIntent getAlarmPendingIntent(Context context, String name, Intent intent, int flags) {
		flags |= PendingIntent.FLAG_IMMUTABLE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Example: name "daily" gives the request code "daily".hashCode() both when armed and
			// when cancelled.
			return PendingIntent.getBroadcast(context, name.hashCode(), intent, flags);
		}
		return PendingIntent.getService(context, name.hashCode(), intent, flags);
	}

	/**
	 * Ids come out 1, 2, 3 in call order.
	 */
	public static synchronized int incNotifacationId() {
		return ++mNotifacationId;
	}

	/**
	 * The click on a notification goes to NotificationClickReceiver with the push name.
	 */
	public static PendingIntent getHandleNotificationPendingIntent(Context context, String name) {
		Intent intent = new Intent(context, NotificationClickReceiver.class);
		intent.setAction("notification_clicked");
		intent.putExtra(NotificationClickReceiver.TYPE, 0);
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		intent.putExtra(NotificationClickReceiver.BUNDLE, bundle);
		// The name-based request code keeps one click intent per push name, updated in place by
		// FLAG_UPDATE_CURRENT.
		return PendingIntent.getBroadcast(context, name.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Creates the push channel (Android O on; again is harmless) and returns its id.
	 */
	public static String getChannelId(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel is named after the app's label and uses default importance.
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
		}
		// Returned on every version, so callers can pass it to a notification builder either way.
		return CHANNEL_ID;
	}

	public String getLaunchNotification() {
		return mLaunchNotification;
	}

	public void setLaunchNotification(String name) {
		// Only set and read here; nothing in this class clears it between launches.
		mLaunchNotification = name;
	}

	public String getLaunchExtras() {
		return mLaunchExtras;
	}

	public void setLaunchExtras(String extras) {
		mLaunchExtras = extras;
	}
}
