/*
 * Receives Firebase Cloud Messaging events and fans them out to two static listener lists. New
 * tokens go to the token listeners. Incoming messages go to the message listeners after optional
 * debug logging of their data and notification fields. Deleted, sent and send-error events are
 * only logged. Listeners run synchronously inside the service's callbacks.
 */
package com.privotix.unityplugin;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMessagingService";
    
    /**
     * Static so listeners can be added before any service instance exists and are shared by every
     * instance. Copy-on-write, since the app changes them while the service's worker thread walks
     * them.
     */
    private static List<IFirebaseTokenRefreshedCallback> mTokenRefreshedCallbackList = new CopyOnWriteArrayList<IFirebaseTokenRefreshedCallback>();
    /**
     * Follows the same sharing and copy-on-write rules as the token list; message listeners
     * receive the RemoteMessage as delivered.
     */
    private static List<IFirebaseMessageReceivedCallback> mFirebaseMessageReceivedCallbackList = new CopyOnWriteArrayList<IFirebaseMessageReceivedCallback>();
    
    public static void addTokenListener(IFirebaseTokenRefreshedCallback callback) {
        if (callback == null) {
            return;
        }
        // The contains check, which uses the listener's equals, keeps a listener from being added
        // twice, so it is notified once per event.
        if (!mTokenRefreshedCallbackList.contains(callback)) {
            mTokenRefreshedCallbackList.add(callback);
        }
    }
    
    public static void removeTokenListener(IFirebaseTokenRefreshedCallback callback) {
        if (callback == null) {
            return;
        }
        // remove on an absent element changes nothing either; the check only skips that call.
        if (mTokenRefreshedCallbackList.contains(callback)) {
            mTokenRefreshedCallbackList.remove(callback);
        }
    }
    
    public static void addMessageListener(IFirebaseMessageReceivedCallback callback) {
        if (callback == null) {
            return;
        }
        if (!mFirebaseMessageReceivedCallbackList.contains(callback)) {
            mFirebaseMessageReceivedCallbackList.add(callback);
        }
    }
    
    public static void removeMessageListener(IFirebaseMessageReceivedCallback callback) {
        if (callback == null) {
            return;
        }
        if (mFirebaseMessageReceivedCallbackList.contains(callback)) {
            mFirebaseMessageReceivedCallbackList.remove(callback);
        }
    }
    
    @Override
    public void onNewToken(String token) {
        onTokenRefreshedNotify("onNewToken", token);
    }
    
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onMessageReceived, messageType: " + remoteMessage.getMessageType() + ", messageId: " + remoteMessage.getMessageId()+ ", sentTime: " + remoteMessage.getSentTime() + ", from: " + remoteMessage.getFrom() + ", to: " + remoteMessage.getTo() + ", ttl: " + remoteMessage.getTtl());
        }
        // An exception from logging or from any message listener is caught here. It stops the
        // remaining listeners for this message but never escapes onMessageReceived.
        try {
            Map<String, String> datas = remoteMessage.getData();
            if (datas != null) {
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "onMessageReceived, datas: " + datas);
                }
            }
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null) {
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "onMessageReceived, notification" + (", title: " + notification.getTitle()) + (", body: " + notification.getBody()) + (", icon: " + notification.getIcon()) + (", sound: " + notification.getSound()) + (", tag: " + notification.getTag()) + (", color: " + notification.getColor()) + (", clickAction: " + notification.getClickAction()) + (", link: " + notification.getLink()));
                }
            }
            onMessageReceivedNotify(remoteMessage);
        } catch (Throwable ex) {
            ex.printStackTrace();
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "onMessageReceived, Throwable: " + ex.toString());
            }
        }
    }
    
    @Override
    public void onDeletedMessages() {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onDeletedMessages");
        }
    }
    
    @Override
    public void onMessageSent(String msgId) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onMessageSent, msgId: " + msgId);
        }
    }
    
    @Override
    public void onSendError(String msgId, Exception exception) {
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onSendError, msgId: " + msgId + ", exception: " + exception.toString());
        }
    }
    
    /**
     * Iterating a copy-on-write list walks a snapshot, so listeners added or removed during a
     * notification take part from the next event.
     */
    private void onTokenRefreshedNotify(String reason, String token) {
        for (IFirebaseTokenRefreshedCallback callback : mTokenRefreshedCallbackList) {
            if (callback != null) {
                callback.onNotify("onNewToken", token);
            }
        }
    }
    
    private void onMessageReceivedNotify(RemoteMessage message) {
        for (IFirebaseMessageReceivedCallback callback : mFirebaseMessageReceivedCallbackList) {
            if (callback != null) {
                callback.onNotify(message);
            }
        }
    }
}
