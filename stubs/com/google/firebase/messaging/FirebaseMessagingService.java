// Stand-in for Firebase Cloud Messaging's service (com.google.firebase.messaging): Firebase is not
// served and its message server can't be had. A subclass gets the callbacks the messaging service
// makes: a new token, each message received, and the upstream events.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Nothing here calls these, unlike FCM, which calls them as tokens and messages arrive.
     */
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
