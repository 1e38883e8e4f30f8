/*
 * Bridges Firebase Cloud Messaging to Unity: InitRemote stores the target Unity object name,
 * fetches the current token with a one-second timeout and registers listeners with the messaging
 * service for later token refreshes and incoming messages. Each token, whether fetched now or
 * refreshed later, is stored through MyFirebaseInstanceIdService and sent to the Unity method
 * OnFirebaseTokenRefreshed. Each received message is flattened into a map, serialized to JSON and
 * sent to OnFirebaseMessageReceived. Unity delivery is skipped while the stored object name is
 * null or empty.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FireBaseMessage {
    static final String TAG = "FireBaseMessage";
    private static String mRemoteId = "";
    /**
     * Read by both callbacks at delivery time, so a later InitRemote call also redirects listeners
     * registered earlier.
     */
    private static String mUnityGameObjectName = "";

    /**
     * True only for ConnectionResult.SUCCESS (0); any error status gives false.
     */
    public static boolean checkGooglePlayServicesAvailable(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return (resultCode == 0);
    }

    /**
     * Each call registers a new pair of listeners with MyFirebaseMessagingService.
     */
    public static void InitRemote(String remoteId, String unityGameObjectName) {
        if(Utile.isDebug()) {
            String msg = "InitRemote";
            msg += ", remoteId: " + remoteId + ", gameObjectName: " + unityGameObjectName;
            Utile.LogDebug(TAG, msg);
        }

        mRemoteId = remoteId;
        mUnityGameObjectName = unityGameObjectName;

        // One callback serves both the immediate token and later refreshes, so both paths store
        // and forward the token the same way.
        IFirebaseTokenRefreshedCallback onTokenRefreshedCallback = new IFirebaseTokenRefreshedCallback() {
            @Override
            public void onNotify(String from, String token) {
                if(Utile.isDebug()) {
                    String msg = "InitRemote, onNotify";
                    msg += ": " + from + ", token: " + token;
                    Utile.LogDebug(TAG, msg);
                }

                MyFirebaseInstanceIdService.setToken(token);

                if (mUnityGameObjectName != null && !mUnityGameObjectName.isEmpty()) {
                    UnityPlayer.UnitySendMessage(mUnityGameObjectName, "OnFirebaseTokenRefreshed", token);
                }
            }
        };

        // The lookup waits at most this many milliseconds; a null or empty result only logs a
        // debug warning, and the listener registered next still handles later refreshes.
        long maxTimeout = 1000L;
        String currentToken = MyFirebaseInstanceIdService.getTokenWithTimeout(maxTimeout, onTokenRefreshedCallback);
        if(currentToken != null && !currentToken.isEmpty()) {
            onTokenRefreshedCallback.onNotify("InitRemote", currentToken);
        } else {
            if(Utile.isDebug()) {
                String msg = "InitRemote, can not get token in " + maxTimeout + " milliseconds";
                Utile.LogWarn(TAG, msg);
            }
        }

        MyFirebaseMessagingService.addTokenListener(onTokenRefreshedCallback);

        IFirebaseMessageReceivedCallback onMessageReceivedCallback = new IFirebaseMessageReceivedCallback() {
            @Override
            public void onNotify(RemoteMessage remoteMessage) {

                String msg = "";
                // Values are of mixed types (strings, longs, ints and the data map), which
                // JSONObject serializes when the map is wrapped below.
                Map<String, Object> remoteMessageMap = new HashMap<String, Object>();

                try {
                    remoteMessageMap.put("from", remoteMessage.getFrom());
                    remoteMessageMap.put("to", remoteMessage.getTo());
                    remoteMessageMap.put("collapseKey", remoteMessage.getCollapseKey());
                    remoteMessageMap.put("messageId", remoteMessage.getMessageId());
                    remoteMessageMap.put("messageType", remoteMessage.getMessageType());
                    remoteMessageMap.put("sentTime", remoteMessage.getSentTime());
                    remoteMessageMap.put("ttl", remoteMessage.getTtl());
                    remoteMessageMap.put("data", remoteMessage.getData());

                    // If the message has no notification part, the exception raised below is
                    // caught; the map then keeps the message fields already added but has no
                    // notification entry.
                    RemoteMessage.Notification notification = remoteMessage.getNotification();
                    Map<String, Object> notificationMap = new HashMap<String, Object>();

                    notificationMap.put("title", notification.getTitle());
                    notificationMap.put("titleLocalizationKey", notification.getTitleLocalizationKey());
                    notificationMap.put("titleLocalizationArgs", notification.getTitleLocalizationArgs());
                    notificationMap.put("body", notification.getBody());
                    notificationMap.put("bodyLocalizationKey", notification.getBodyLocalizationKey());
                    notificationMap.put("bodyLocalizationArgs", notification.getBodyLocalizationArgs());
                    notificationMap.put("icon", notification.getIcon());
                    notificationMap.put("color", notification.getColor());
                    notificationMap.put("sound", notification.getSound());
                    notificationMap.put("tag", notification.getTag());
                    notificationMap.put("clickAction", notification.getClickAction());

                    // A null link becomes an empty string, so the JSON carries a link field
                    // whenever a notification is present.
                    Uri linkUri = notification.getLink();
                    String linkStr = "";
                    if(linkUri != null) {
                        linkStr = linkUri.toString();
                    }

                    notificationMap.put("link", linkStr);

                    remoteMessageMap.put("notification", notificationMap);
                } catch (Throwable e) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "InitRemote, onNotify, Throwable:" + e.toString());
                    }
                }

                if (Utile.isDebug()) {
                    String logMsg = "InitRemote, onNotify";
                    logMsg += ", remoteMessage:" + remoteMessageMap.toString();
                    Utile.LogDebug(TAG, logMsg);
                }

                if(mUnityGameObjectName != null && !mUnityGameObjectName.isEmpty()) {
                    try {
                        // If serialization fails, msg stays empty and Unity still receives the
                        // call with an empty string.
                        JSONObject jsonObject = new JSONObject(remoteMessageMap);
                        msg = jsonObject.toString();
                    } catch (Throwable e) {
                        if(Utile.isDebug()) {
                            Utile.LogError(TAG, "InitRemote, onNotify, Throwable: " + e.toString());
                        }
                    }

                    UnityPlayer.UnitySendMessage(mUnityGameObjectName, "OnFirebaseMessageReceived" , msg);
                }
            }
        };

        MyFirebaseMessagingService.addMessageListener(onMessageReceivedCallback);
    }
}
