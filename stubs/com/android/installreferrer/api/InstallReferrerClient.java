// Stand-in for the Play Install Referrer library's client (com.android.installreferrer.api): the
// library is not served, and the store service it binds to is not on this machine, so a
// connection is answered SERVICE_UNAVAILABLE, as the library answers on a device without it.
package com.android.installreferrer.api;

import android.content.Context;

public class InstallReferrerClient {

    /**
     * Holds only two of the library's response codes; the library also defines
     * FEATURE_NOT_SUPPORTED, DEVELOPER_ERROR and SERVICE_DISCONNECTED.
     */
    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
    }

    private InstallReferrerClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_UNAVAILABLE);
    }

    public ReferrerDetails getInstallReferrer() {
        throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
    }

    public void endConnection() {
    }

    public static final class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }
}
