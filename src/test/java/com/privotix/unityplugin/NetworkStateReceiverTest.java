package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.unity3d.player.UnityMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));

    @Test
    public void aConnectivityChangeSetsTheFlagsAndTellsUnity() {
        // As the game activity registers the receiver and the scripts their callback (twice: kept once).
        NetworkStateReceiver receiver = new NetworkStateReceiver();
        app.registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        AndroidUtile.RegisterNetworkStateChangedCallback(app, "NetGO", "OnNetworkChanged");
        AndroidUtile.RegisterNetworkStateChangedCallback(app, "NetGO", "OnNetworkChanged");
        try {
            connectivity.clearAllNetworks();
            connect(1, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
            connect(2, ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
            broadcast();
            assertTrue(AndroidUtile.IsWIFIConnected());
            assertFalse(AndroidUtile.IsMobileConnected());
            assertFalse(AndroidUtile.IsVPNConnected());
            assertEquals("", UnityMessages.last("NetGO", "OnNetworkChanged"));

            // Wi-Fi gone, mobile data and a VPN up: a flag set before is cleared.
            connectivity.clearAllNetworks();
            connect(2, ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
            connect(3, ConnectivityManager.TYPE_VPN, NetworkInfo.State.CONNECTED);
            broadcast();
            assertFalse(AndroidUtile.IsWIFIConnected());
            assertTrue(AndroidUtile.IsMobileConnected());
            assertTrue(AndroidUtile.IsVPNConnected());
            assertEquals(2, UnityMessages.sent().size());

            // Once removed, the callback hears nothing more.
            AndroidUtile.UnRegisterNetworkStateChangedCallback(app, "NetGO", "OnNetworkChanged");
            broadcast();
            assertEquals(2, UnityMessages.sent().size());
        } finally {
            AndroidUtile.UnRegisterNetworkStateChangedCallback(app, "NetGO", "OnNetworkChanged");
            app.unregisterReceiver(receiver);
        }
    }

    private void connect(int netId, int type, NetworkInfo.State state) {
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        connectivity.addNetwork(ShadowNetwork.newInstance(netId), ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
    }

    private void broadcast() {
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
