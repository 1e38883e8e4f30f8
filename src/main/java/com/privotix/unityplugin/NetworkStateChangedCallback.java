/*
 * Forwards network-state notifications from NetworkStateReceiver to Unity. On each notification it
 * calls UnitySendMessage with the GameObject and method names given at construction and an empty
 * string argument.
 */
package com.privotix.unityplugin;

import com.unity3d.player.UnityPlayer;

public class NetworkStateChangedCallback implements NetworkStateReceiver.IStateChangedCallback {
	private static final String TAG = "NetworkStateChangedCallback";
	
	private String mGameObjectName;
	private String mMethodName;
	
	public NetworkStateChangedCallback(String gameObjectName, String methodName) {
		mGameObjectName = gameObjectName;
		mMethodName = methodName;
	}
	
	public String GetGameObjectName() {
        return mGameObjectName;
    }
	
	public String GetMethodName() {
        return mMethodName;
    }
	
	@Override
	public void OnNotify()
	{
		// Nothing is sent unless both names are non-empty, so a callback built with a missing name
		// stays silent instead of messaging Unity.
		if (mGameObjectName == null || mGameObjectName.isEmpty()) {
			return;
		}
		
		if (mMethodName == null || mMethodName.isEmpty()) {
			return;
		}
		
        if (Utile.isDebug()) Utile.LogWarn(TAG, "OnNotify, gameObjectName: " + mGameObjectName + ", methodName: " + mMethodName);
        
        UnityPlayer.UnitySendMessage(mGameObjectName, mMethodName, "");
    }
	
}
