/*
 * Offers static entry points that forward to the PushNotification singleton to set it up, add and
 * remove scheduled pushes and read launch data, and it also loads notification pictures. GetImage
 * first tries a local file on the caller's thread. When that yields no bitmap, it downloads from
 * the url on a new thread. The ImageResult callback therefore runs either synchronously or on that
 * download thread, and it receives null when both sources fail.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class PushNotifacationManager {
	
	static final String TAG = "PushNotifacationManager";
	
	public static void InitPushManager(Activity activity){
		PushNotification.getInstance().init(activity);
	}
	
	public static void AddPush(HashMap<String, String> data){
		PushNotification.getInstance().createPushNotifacation(data);
	}
	
	public static void RemovePush(String name){
		PushNotification.getInstance().removePushNotifacation(name);
	}
	
	public static void RemoveAllPush(){
		PushNotification.getInstance().removeAllNotifacation();
	}
	
	public static void RemoveVeryclosedNotifacation(int minute){
		PushNotification.getInstance().removeTimecloseNotifacation(minute);
	}
	
	public static String GetLaunchNotification(){
		String value = PushNotification.getInstance().getLaunchNotification();
		
		if(com.privotix.unityplugin.Utile.isDebug()) com.privotix.unityplugin.Utile.LogDebug(TAG, "GetLaunchNotification: " + value);
		
		return value;
	}
	
	public static String GetLaunchExtras(){
		String value = PushNotification.getInstance().getLaunchExtras();
		
		if(com.privotix.unityplugin.Utile.isDebug()) com.privotix.unityplugin.Utile.LogDebug(TAG, "GetLaunchExtras: " + value);
		
		return value;
	}
	
	public interface ImageResult{
		public void OnImageResult(Bitmap bitmap);
	}
	
	/**
	 * For example, with local_pic_url "" and url "", the local step is skipped, the download
	 * thread cannot build a URL from "", and the callback gets null. A local file that is missing
	 * or not an image gives a null or failed decode and also falls through to the download.
	 */
	public static void GetImage(String local_pic_url, final String url, final ImageResult result) {
		Bitmap bitmap = null;
		try {
			if(local_pic_url != null && !local_pic_url.isEmpty())
			{
				// try-with-resources closes the file even if decodeStream throws; decodeStream
				// returns null for data that is not an image.
				try (FileInputStream in = new FileInputStream(new File(local_pic_url))) {
					bitmap = BitmapFactory.decodeStream(in);
				}
			}
		} catch (Exception e) {
			if (com.privotix.unityplugin.Utile.isDebug()) com.privotix.unityplugin.Utile.LogDebug(TAG, "ERROR GetImage:local_pic_url=" + local_pic_url + "|url=" + url);
			if (com.privotix.unityplugin.Utile.isDebug()) e.printStackTrace();
		} catch (Throwable e) {
			getImageFromURL(url, result);
			throw e;
		}

		// Use the local image when it could be decoded, otherwise download from the url
		if(bitmap != null){
			if(result != null)
				result.OnImageResult(bitmap);
			return;
		}
		getImageFromURL(url, result);
	}
	
	private static void getImageFromURL(final String picAddr, final ImageResult imageResult) {
		new Thread(new Runnable() {
			// This is a field of the anonymous Runnable, so the finally block can read it; it
			// stays null unless a 200 response decodes.
			Bitmap shareBitmap;
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) (new URL(picAddr)).openConnection();
					connection.setRequestMethod("GET");
					// Connect and read each time out after 5000 ms. A timeout is an IOException
					// and leads to a null result.
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					int responseCode = connection.getResponseCode();
					// Any status other than 200, for example 404, leaves the bitmap null.
					if (responseCode == HttpURLConnection.HTTP_OK) {
						InputStream in = connection.getInputStream();
						shareBitmap = BitmapFactory.decodeStream(in);
					}
					else {
						if (com.privotix.unityplugin.Utile.isDebug())
							com.privotix.unityplugin.Utile.LogDebug(TAG,
									"ERROR GetImageFromUrl:url=" + picAddr + "|responseCode=" + connection.getResponseCode());
					}
				}
				catch (IOException e) {
					if (com.privotix.unityplugin.Utile.isDebug()) {
						com.privotix.unityplugin.Utile.LogDebug(TAG, "ERROR GetImageFromUrl:url=" + picAddr);
						e.printStackTrace();
					}
				}
				finally {
					// The finally block always reports, so the callback runs once per download,
					// with null on failure. It runs on this background thread, not the caller's.
					if (connection != null)
						connection.disconnect();
					if (imageResult != null) {
						imageResult.OnImageResult(shareBitmap);
					}
				}
			}
		}).start();
	}

}
