/*
 * Caches the Firebase instance ID token in a static field and returns it synchronously. A cached
 * non-empty token is returned at once. Otherwise an instance ID request starts and the caller
 * blocks on a latch for up to a timeout. If the token arrives only after the wait ends, the
 * caller's callback is stored under the class lock. The completion listener then notifies it once
 * and clears it.
 */
package com.privotix.unityplugin;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MyFirebaseInstanceIdService {
	private static final String TAG = "MyFirebaseInstanceIdService";
	
	/**
	 * Empty means no token yet; every check here treats null and empty the same.
	 */
	private static String mToken = "";
	private static IFirebaseTokenRefreshedCallback mTokenRefreshedCallback = null;
	
	public static void setToken(String token) {
		if (Utile.isDebug()) Utile.LogWarn(TAG, "setToken: " + token);
		// Null or empty input is ignored, so a cached token is never replaced with nothing.
		if (token != null && !token.isEmpty()) {
			mToken = token;
		}
	}
	
	public static String getToken() {
		if (Utile.isDebug()) Utile.LogDebug(TAG, "getToken...");
		// Passes no callback, so a token that arrives after the 3000 ms wait only fills the cache
		// for later calls.
		String token = getTokenWithTimeout(3000, null);
		if (token == null || token.isEmpty()) {
			if (Utile.isDebug()) Utile.LogWarn(TAG, "getToken, can not get token in 3000 milliseconds");
		}
		return token;
	}
	
	public static String getTokenWithTimeout(long millis, IFirebaseTokenRefreshedCallback callback) {
		if (mToken != null && !mToken.isEmpty()) {
			return mToken;
		}
		if (Utile.isDebug()) Utile.LogDebug(TAG, "getTokenWithTimeout, token is empty...");
		// The completion listener counts this down whether or not the task succeeded, so a failed
		// request also ends the wait early.
		final CountDownLatch latch = new CountDownLatch(1);
		try {
			FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
				@Override
				public void onComplete(Task<InstanceIdResult> task) {
					try {
						if (task != null && task.isSuccessful()) {
					        InstanceIdResult result = task.getResult();
					        mToken = result.getToken();
							if (Utile.isDebug()) Utile.LogWarn(TAG, "getTokenWithTimeout, onComplete, token: " + mToken);
					    }
					} catch (Throwable e) {
					    if (Utile.isDebug()) Utile.LogError(TAG, "getTokenWithTimeout, 1, Throwable: " + e.toString());
					}
					// The caller stores its callback under the same lock, so it is either seen here or
					// the caller sees the token.
					synchronized (MyFirebaseInstanceIdService.class) {
						if (mTokenRefreshedCallback != null) {
							if (mToken != null && !mToken.isEmpty()) {
								try {
									mTokenRefreshedCallback.onNotify("onComplete", mToken);
								} catch (Throwable e) {
								    if (Utile.isDebug()) Utile.LogError(TAG, "getTokenWithTimeout, onNotify, Throwable: " + e.toString());
								}
							}
							// Cleared even when the token is still empty, so a stored callback
							// fires at most once and a failed request drops it.
							mTokenRefreshedCallback = null;
						}
					}
					latch.countDown();
				}
			});
	    } catch (Throwable e) {
	        if (Utile.isDebug()) Utile.LogError(TAG, "getTokenWithTimeout, 0, Throwable: " + e.toString());
	    }
		try {
			// Returns after millis ms even if the task has not completed. An interrupted wait is
			// logged and then handled like a timeout.
			latch.await(millis, TimeUnit.MILLISECONDS);
	    } catch (Throwable e) {
	        if (Utile.isDebug()) Utile.LogError(TAG, "getTokenWithTimeout, wait, Throwable: " + e.toString());
	    }
		// Example: with a 3000 ms wait and a listener that completes at 5000 ms, the token is
		// still empty here, so the callback is stored. The listener later calls it with reason
		// "onComplete" and clears it. If the token is already set, any stale callback is cleared
		// instead.
		synchronized (MyFirebaseInstanceIdService.class) {
			if (mToken == null || mToken.isEmpty()) {
				mTokenRefreshedCallback = callback;
				if (Utile.isDebug()) Utile.LogWarn(TAG, "getTokenWithTimeout, token is still empty after timeout: " + millis + " milliseconds");
			} else {
				mTokenRefreshedCallback = null;
			}
		}
		return mToken;
	}
}
