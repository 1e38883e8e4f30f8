/*
 * Exposes static entry points that forward to the single ScreenshotListener instance. Listener
 * events go to the Unity game object named in SetCallback through UnitySendMessage, using the
 * methods OnMediaContentChanged and OnScreenshot. Events that arrive while the name is empty or
 * the app is in the background are dropped.
 */
package com.privotix.unityplugin;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONObject;

public final class ScreenshotManager {
	private final static String TAG = "ScreenshotManager";

	private static boolean mDebug = false;

	private static String mGameObjectName = "";

	/**
	 * The flag is stored here and passed on to the listener, which checks it before each of its
	 * own log calls.
	 */
	public static void SetDebug(boolean debug) {
		mDebug = debug;

		//调用下
		ScreenshotListener.getInstance().setDebug(mDebug);
	}

	/**
	 * 
	 * @param gameObjectName
	 */
	public static void SetCallback(String gameObjectName, String paramJsonStr) {
		// A null name keeps the previous one. An unparsable paramJsonStr is caught and logged, and
		// the copy path stays as it was.
		if (gameObjectName != null) {
			mGameObjectName = gameObjectName;
		}
		try {
			JSONObject paramsJson = new JSONObject(paramJsonStr);
			Map<String, Object> map = Utils.jsonToMap(paramsJson);
			// On Android Q and above, the listener returns before its screenshot check while this
			// path is null or empty.
			if (map.containsKey("savePath")) {
				String savePath = (String) map.get("savePath");
				ScreenshotListener.getInstance().setCopyFilePath(savePath);
			}
		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogWarn(TAG, "SetCallback, exception: " + e.toString());
			}
		}
		
		if (ScreenshotManager.mDebug) {
			Utile.LogDebug(TAG, "SetCallback, gameObjectName: " + mGameObjectName + ", parametersJson: " + paramJsonStr);
		}
	}

	/**
	 * 
	 * @param keyword
	 */
	public static void AddKeyword(String keyword) {
		ScreenshotListener.getInstance().addKeyword(keyword);
	}

	/**
	 * 
	 * @param keyword
	 */
	public static void RemoveKeyword(String keyword) {
		ScreenshotListener.getInstance().removeKeyword(keyword);
	}

	/**
	 * @param parametersJson
	 */
	public static void StartListen(String parametersJson) {
		if (ScreenshotManager.mDebug) {
			Utile.LogDebug(TAG, "StartListen, parametersJson: " + parametersJson);
		}

		// If the listener is already listening, this call returns at once and these new callbacks
		// are never installed.
		ScreenshotListener.getInstance().startListen(UnityPlayer.currentActivity,
			new ScreenshotListener.MediaContentChangedCallback() {
				public void onNotify(String info) {
					if (ScreenshotManager.mDebug) {
						Utile.LogDebug(TAG, "startListen, MediaContentChangedCallback: " + info);
					}					
					
					if(Utile.isAppInForeground(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getPackageName())) {
						if(mGameObjectName != null && !mGameObjectName.isEmpty()) {							
							UnityPlayer.UnitySendMessage(mGameObjectName, "OnMediaContentChanged", info);
						}
					}											
				}
			},
			new ScreenshotListener.ScreenshotCallback() {
				@Override
				public void onNotify(String mediaData) {
					if (ScreenshotManager.mDebug) {
						Utile.LogDebug(TAG, "startListen, ScreenshotCallback: " + mediaData);
					}
					
					if(Utile.isAppInForeground(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getPackageName())) {
						if(mGameObjectName != null && !mGameObjectName.isEmpty()) {							
							UnityPlayer.UnitySendMessage(mGameObjectName, "OnScreenshot", mediaData);
						}
					}					
				}
			}
		);
	}

	public static void StopListen() {
		if (ScreenshotManager.mDebug) {
			Utile.LogDebug(TAG, "StopListen");
		}
		
		ScreenshotListener.getInstance().stopListen();
	}

    /**
     * GetFilePath
     * @return
     */
	public static String GetFilePath () {
        // Returns the last value passed to the screenshot callback, or an empty string if none has
        // been passed yet.
        return ScreenshotListener.getInstance().getFilePath();
	}

	public static void Redo() {
		// Once a media row has been fully handled, the stored URI is null and this call does
		// nothing.
		ScreenshotListener.getInstance().redo();
	}
}
