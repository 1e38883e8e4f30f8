/*
 * Opens an install referrer client, waits for setup to finish, reads the referrer details and
 * passes them to the callback as JSON text. Everything after startConnection happens in the
 * listener, so the method returns before any result arrives.
 */
package com.cynorix.msdk.core.util;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import org.json.JSONObject;

public class InstallReferrerUtil {

    /**
     * Connects to the store's install referrer service and hands the referrer on as a JSON object
     * text. Any answer other than OK, or a failed read, is reported as a failure.
     */
    public static void startConnection(final InstallReferrerInfoCallback callback) {
        // Built anew on each call and captured by the listener, which needs it to read the details
        // and to end the connection.
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(BaseUtil.getContext()).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Any setup code other than OK fails at once without reading the details.
                if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
                    BaseUtil.MSDKLogD("InstallReferrerUtil", "install referrer response: " + responseCode);
                    callback.onInstallReferrerReadFailed();
                    return;
                }
                try {
                    ReferrerDetails details = client.getInstallReferrer();
                    JSONObject json = new JSONObject();
                    json.put("install_referrer", details.getInstallReferrer());
                    json.put("referrer_click_timestamp_seconds", details.getReferrerClickTimestampSeconds());
                    json.put("install_begin_timestamp_seconds", details.getInstallBeginTimestampSeconds());
                    // The connection is ended before the callback runs, so the callback receives
                    // only the text, never an open client.
                    client.endConnection();
                    callback.onInstallReferrerReadSuccess(json.toString());
                } catch (Exception e) {
                    callback.onInstallReferrerReadFailed();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }
}
