/*
 * Hostname check for a connection that addresses the server by something other than its
 * certificate name. It verifies the certificate against the host name fixed at construction, using
 * the platform's default verifier.
 */
package com.privotix.unityplugin;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class HttpsVerifier implements HostnameVerifier{

    private static final String TAG = "MobaGame-AndroidUtile";

    final HttpsVerifyThread outer;

    HttpsVerifier(HttpsVerifyThread outer, String hostName, String url) {
        this.outer = outer;
        this.hostName = hostName;
        this.url = url;
    }

    // Verifies the certificate against the original host name instead of the connected address
    @Override
    public boolean verify(String urlHostName, SSLSession sslSession) {
        // The host the connection reports is only logged; the result depends solely on whether the
        // session's certificate matches hostName.
        boolean ret = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName,  sslSession);
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", verify: " + urlHostName + ", replaced: " + hostName + ", ret: " + ret);
        }

        return ret;
    }

    private final String hostName;
    private final String url;
}
