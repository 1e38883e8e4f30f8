/*
 * On each broadcast, recomputes whether any connected Wi-Fi, mobile or VPN network exists and
 * stores the answers in three static flags. The static getters return those flags. Every
 * registered listener is then notified, even when no flag changed. Listeners receive no arguments
 * and read the getters for the new state. The listener list is static and shared by all receiver
 * instances.
 */
package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver
{
    private static final String TAG = "NetworkStateReceiver";     

    private static boolean mIsWIFIConnected = false; 
    private static boolean mIsMobileConnected = false; 
    private static boolean mIsVPNConnected = false; 
    
    /**
     * Listeners are kept in registration order, and OnStateChanged calls them in that order.
     */
    private static List<IStateChangedCallback> mNetWorkStateChangedCallbackList = new ArrayList<IStateChangedCallback>();
    
    public static boolean isWIFIConnected() {
        return mIsWIFIConnected;
    }
    
    public static boolean isMobileConnected() {
        return mIsMobileConnected;
    }
    
    public static boolean isVPNConnected() {
        return mIsVPNConnected;
    }
    
    public static void AddListener(IStateChangedCallback callback) {
        if (callback == null) {
            return;
        }
        if (!mNetWorkStateChangedCallbackList.contains(callback)) {
            mNetWorkStateChangedCallbackList.add(callback);
        }
    }
    
    public static void RemoveListener(IStateChangedCallback callback) {
        if (callback == null) {
            return;
        }
        if (mNetWorkStateChangedCallbackList.contains(callback)) {
            mNetWorkStateChangedCallbackList.remove(callback);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The flags are reset first so that a network gone since the last broadcast reads as
        // disconnected. If the lookup below throws, all three stay false and no listener is
        // notified.
        mIsWIFIConnected = false;
        mIsMobileConnected = false;
        mIsVPNConnected = false;
        try {
            ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = conn.getAllNetworks();
            // Several networks can be connected at once, so each flag is set on its own. Example:
            // Wi-Fi plus VPN sets the Wi-Fi and VPN flags and leaves mobile false.
            for (int i = 0; i < networks.length; i++) {
                NetworkInfo networkInfo = conn.getNetworkInfo(networks[i]);
                if (networkInfo == null || !networkInfo.isConnected()) {
                    continue;
                }
                // Connected networks of any other type set no flag.
                int networkType = networkInfo.getType();
                String networkInfoText = networkInfo.toString();
                if (networkType == ConnectivityManager.TYPE_WIFI) {
                    mIsWIFIConnected = true;
                    if (Utile.isDebug()) Utile.LogWarn(TAG, "onReceive, WIFI: " + networkInfoText + " is connected");
                } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                    mIsMobileConnected = true;
                    if (Utile.isDebug()) Utile.LogWarn(TAG, "onReceive, Mobile: " + networkInfoText + " is connected");
                } else if (networkType == ConnectivityManager.TYPE_VPN) {
                    mIsVPNConnected = true;
                    if (Utile.isDebug()) Utile.LogWarn(TAG, "onReceive, VPN: " + networkInfoText + " is connected");
                }
            }
            
            // This call sits inside the try, so a listener that throws stops the later listeners,
            // and the empty catch absorbs the exception.
            OnStateChanged();
        } catch (Throwable e) {
        }
    }
    
    private void OnStateChanged() {
        for (int i = 0; i < mNetWorkStateChangedCallbackList.size(); i++) {
            IStateChangedCallback callback = mNetWorkStateChangedCallbackList.get(i);
            if (callback != null) {
                callback.OnNotify();
            }
        }
    }
    
    /**
     * Implemented by NetworkStateChangedCallback; OnNotify carries no data.
     */
    public interface IStateChangedCallback {
        void OnNotify();
    }
}
