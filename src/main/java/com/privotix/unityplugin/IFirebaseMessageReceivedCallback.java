/*
 * A single-method listener that receives each Firebase RemoteMessage object as delivered.
 */
package com.privotix.unityplugin;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Told of each message MyFirebaseMessagingService receives.
 */
public interface IFirebaseMessageReceivedCallback {
    void onNotify(RemoteMessage remoteMessage);
}
