package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityMessages;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FireBaseMessageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initRemoteSendsTheTokenAndEachMessageToUnity() throws Exception {
        // The game activity initializes Firebase before the scripts call InitRemote.
        FirebaseApp.initializeApp(app);
        FireBaseMessage.InitRemote("remote-1", "PushGO");
        String token = UnityMessages.last("PushGO", "OnFirebaseTokenRefreshed");
        assertFalse(token.isEmpty());
        assertEquals(token, MyFirebaseInstanceIdService.getToken());

        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle notification = new Bundle();
        notification.putString("title", "Energy full");
        notification.putString("link", "https://example.com/event");
        Bundle message = message("m1");
        message.putBundle("notification", notification);
        service.onMessageReceived(new RemoteMessage(message));
        JSONObject json = new JSONObject(UnityMessages.last("PushGO", "OnFirebaseMessageReceived"));
        assertEquals("sender", json.getString("from"));
        assertEquals(1700000000000L, json.getLong("sentTime"));
        assertEquals(3600, json.getInt("ttl"));
        assertEquals("7", json.getJSONObject("data").getString("level"));
        assertEquals("Energy full", json.getJSONObject("notification").getString("title"));
        assertEquals("https://example.com/event", json.getJSONObject("notification").getString("link"));

        // A data-only message still reaches Unity, without a "notification" key.
        service.onMessageReceived(new RemoteMessage(message("m2")));
        json = new JSONObject(UnityMessages.last("PushGO", "OnFirebaseMessageReceived"));
        assertEquals("m2", json.getString("messageId"));
        assertFalse(json.has("notification"));
    }

    @Test
    public void aNewTokenReachesUnityAndIsKept() {
        FireBaseMessage.InitRemote("remote-1", "PushGO");
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("refreshed-token");
        assertEquals("refreshed-token", UnityMessages.last("PushGO", "OnFirebaseTokenRefreshed"));
        assertEquals("refreshed-token", MyFirebaseInstanceIdService.getToken());
    }

    @Test
    public void playServicesAreAvailableOnlyWhenInstalled() {
        assertFalse(FireBaseMessage.checkGooglePlayServicesAvailable(app));
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        assertTrue(FireBaseMessage.checkGooglePlayServicesAvailable(app));
    }

    private static Bundle message(String messageId) {
        Bundle data = new Bundle();
        data.putString("level", "7");
        Bundle message = new Bundle();
        message.putString("from", "sender");
        message.putString("messageId", messageId);
        message.putLong("sentTime", 1700000000000L);
        message.putInt("ttl", 3600);
        message.putBundle("data", data);
        return message;
    }
}
