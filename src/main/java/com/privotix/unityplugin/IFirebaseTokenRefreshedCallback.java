/*
 * A single-method listener taking the token string together with the label of the path that
 * produced it.
 */
package com.privotix.unityplugin;

/**
 * Told of each Firebase messaging token: from names the source ("InitRemote", "onComplete" or
 * "onNewToken").
 */
public interface IFirebaseTokenRefreshedCallback {
    void onNotify(String from, String token);
}
