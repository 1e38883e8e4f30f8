/*
 * Uploads a local file through the upload SDK and reports progress and the outcome to a Unity game
 * object. configDeveloperInfo must run first, since it builds the UploadManager that upload uses.
 * registerCallback names the receiving object and maps the event types "progress" and "complete"
 * to Unity method names. upload checks its parameters, sets isUploading and posts the put to the
 * UI thread. isUploading turns away further uploads until the completion handler or a caught error
 * clears it. isCancelled is reset at each start, set through setCancelled and polled by the SDK's
 * cancellation signal.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONObject;

public class ShareQiniu {

	private static final String TAG = "ShareQiniu";
	
	private Context mContext = null;
	private UploadManager mUploadManager;
	private boolean isCancelled = false;
	private boolean isUploading = false;
	private String mGameObjectName = "";
	private HashMap<String, String> mCallbacks = null;
	
	public ShareQiniu(Context context) {
		mContext = context;
	}
	
	/**
	 * hashMap must be non-null. Each setting is parsed from its string, and a value that fails to
	 * parse keeps its default, so "chunkSize"="abc" leaves 262144. Each call replaces
	 * mUploadManager with one built from the new settings.
	 */
	public void configDeveloperInfo(final HashMap<String, String> hashMap) {
		// 256 * 1024 = 262144, the default chunk size.
		int chunkSize = 256 * 1024;
		if (hashMap.containsKey("chunkSize")) {
			try {
				chunkSize = Integer.parseInt(hashMap.get("chunkSize"));
			} catch (final Throwable tr) {
				
			} 
		}
		
		// 512 * 1024 = 524288. The key is spelled to match the builder method.
		int putThreshhold = 512 * 1024;
		if (hashMap.containsKey("putThreshhold")) {
			try {
				putThreshhold = Integer.parseInt(hashMap.get("putThreshhold"));
			} catch (final Throwable tr) {
				
			}
		}
		
		int connectTimeout = 10;
		if (hashMap.containsKey("connectTimeout")) {
			try {
				connectTimeout = Integer.parseInt(hashMap.get("connectTimeout"));
			} catch (final Throwable tr) {
				
			}
		}
		
		int responseTimeout = 60;
		if (hashMap.containsKey("responseTimeout")) {
			try {
				responseTimeout = Integer.parseInt(hashMap.get("responseTimeout"));
			} catch (final Throwable tr) {
				
			}
		}
		
		Configuration.Builder builder = new Configuration.Builder()
		.chunkSize(chunkSize)         // 分片上传时，每片的大小。
	    .putThreshhold(putThreshhold)   // 启用分片上传阀值。
	    .connectTimeout(connectTimeout)          // 链接超时。默认10秒
	    .responseTimeout(responseTimeout);       // 服务器响应超时。默认60秒
		// "upHost" ("host:port") fixes the upload server; without it the SDK chooses its hosts.
		if (hashMap.containsKey("upHost")) {
			builder.zone(new FixedZone(new String[] { hashMap.get("upHost") }));
		}
		Configuration config = builder.build();
		// 重用 uploadManager 一般地，只需要创建一个 uploadManager 对象
		mUploadManager = new UploadManager(config);
	}
	
	/**
	 * SendMessage drops any event whose type has no entry here or whose object name is empty, so
	 * an upload started before this call reports nothing.
	 */
	public void registerCallback(final String gameObjectName, final HashMap<String, String> callbacks) {
		mGameObjectName = gameObjectName;
		mCallbacks = callbacks;
	}
	
	/**
	 * Setting true makes the cancellation signal answer true on its next poll, and the completion
	 * handler then reports "cancelled".
	 */
	public void setCancelled(final boolean canceled) {
		isCancelled = canceled;
	}
	
	/**
	 * The keys FilePath, Bucket, Token and Key must all be non-empty; otherwise the method returns
	 * without sending any callback.
	 */
	public void upload(final HashMap<String, String> hashMap) {
		
		// A call made while an upload is running is dropped silently.
		if (isUploading) {
			return;
		}
		
		try {
			final String filePath = hashMap.get("FilePath");
			if (null == filePath || filePath.isEmpty()) {
				if (Utile.isDebug()) {
					Utile.LogError(TAG, "upload, FilePath is null or empty");
				}
				return;
			}
			
			final String bucket = hashMap.get("Bucket");
			if (null == bucket || bucket.isEmpty()) {
				if (Utile.isDebug()) {
					Utile.LogError(TAG, "upload, Bucket is null or empty");
				}
				return;
			}
			
			final String token = hashMap.get("Token");
			if (null == token || token.isEmpty()) {
				if (Utile.isDebug()) {
					Utile.LogError(TAG, "upload, Token is null or empty");
				}
				return;
			}
			
			final String key = hashMap.get("Key");
			if (null == key || key.isEmpty()) {
				if (Utile.isDebug()) {
					Utile.LogError(TAG, "upload, Key is null or empty");
				}
				return;
			}
			
			if (Utile.isDebug()) {
				Utile.LogDebug(TAG, "upload, bucket: " + bucket + ", key: " + key + ", filePath: " + filePath);
			}
			
			// The flag is reset so a cancel left over from an earlier upload cannot stop this one.
			// isUploading is set before posting, so a second call that arrives before the runnable
			// runs is also rejected.
			setCancelled(false);
			isUploading = true;
			((Activity)mContext).runOnUiThread(new Runnable() {
				public void run() {
					
					try {
						// Needs configDeveloperInfo to have run first; a null mUploadManager
						// throws here, and the catch below reports the failure.
						mUploadManager.put(filePath, key, token, new UpCompletionHandler() {
							public void complete(String key, ResponseInfo info, JSONObject response) {
								// Cleared first so that a new upload may be started from this
								// callback.
								isUploading = false;
								String resultInfo = "";
								if (null != info) {
									resultInfo = "ResponseInfo: " + info.toString();
								}
								
								if (null != response) {
									resultInfo += ", JSONObject: " + response.toString();
								}
								
								if (Utile.isDebug()) {
									Utile.LogDebug(TAG, "upload, resultInfo: " + resultInfo);
								}
								
				                // For key "a.png", success sends "complete, , key: a.png, result:
				                // ResponseInfo: ...". A null info, or any state that is neither OK
				                // nor cancelled, goes to the failed branch.
				                if (null != info && info.isOK()) {
				                	SendMessage("complete", "complete, " + ", key: " + key + ", result: " + resultInfo);
				                } else if (null != info && info.isCancelled()) {
				                	SendMessage("complete", "cancelled");
				                } else {
				                	SendMessage("complete", "failed, " + ", key: " + key + ", result: " + resultInfo);
				                }
							}
						}, new UploadOptions(null, null, false, new UpProgressHandler(){
							public void progress(String key, double percent) {
								if (Utile.isDebug()) {
									Utile.LogDebug(TAG, "upload, key: " + key + ", percent: " + percent);
								}
								
								// The percent is sent as its decimal string, e.g. 0.5 becomes
								// "0.5".
								SendMessage("progress", String.valueOf(percent));
							}
						}, new UpCancellationSignal() {
							public boolean isCancelled() {
								// Read from the SDK's thread on each poll.
								return ShareQiniu.this.isCancelled;
							}
						}));
					} catch (final Throwable tr) {
						if (Utile.isDebug()) {
							Utile.LogError(TAG, "upload failed: " + tr.toString());
						}
						
						isUploading = false;
						
						SendMessage("complete", "failed, " + ", key: " + key + ", result: " + tr.toString());
					}
				}
			});
		} catch (final Throwable tr) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "upload failed: " + tr.toString());
			}
		}
	}
	
    /**
     * The Unity method invoked is the value mapped to type in mCallbacks, called on
     * mGameObjectName with data as its string argument.
     */
    private void SendMessage(final String type, final String data) {
		if ((null != mGameObjectName && !mGameObjectName.isEmpty())
		&& null != mCallbacks && mCallbacks.containsKey(type)) {
			UnityPlayer.UnitySendMessage(mGameObjectName,
					 mCallbacks.get(type), 
					 data);
		}
	}

}
