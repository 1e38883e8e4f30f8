/*
 * Background thread that makes a single HTTPS request and sends the response text to a Unity
 * GameObject method. Optional JSON parameters can set a connect timeout and a charset. The URL may
 * name a different address than the server's real host, so the thread sends hostName as the Host
 * header and installs an HttpsVerifier that checks the certificate against that name. Any failure
 * leaves the result as an empty string, but the callback is still sent. Call start() so the
 * request runs off the caller's thread.
 */
package com.privotix.unityplugin;

import com.unity3d.player.UnityPlayer;

import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

class HttpsVerifyThread extends Thread {

    private static final String TAG = "MobaGame-AndroidUtile";

    HttpsVerifyThread(String parametersJson, String url, String hostName, String callbackGameObjectName, String callbackMethodName){
        this.parametersJson = parametersJson;
        this.url = url;
        this.hostName = hostName;
        this.callbackGameObjectName = callbackGameObjectName;
        this.callbackMethodName = callbackMethodName;
    }

    @Override
    public void run() {
        String result = "";
        HttpsURLConnection conn = null;
        try {
            // Zero means no timeout is set, so the connection keeps its default.
            int connectTimeout = 0;
            String charsetName = "";
            if (null != parametersJson && !parametersJson.isEmpty()) {
                try {
                    // Any exception while reading the parameters is caught at the end of this
                    // block, so a bad timeout also skips reading the charset.
                    Map<String, Object> dicRootNode = Utils.jsonToMap(new JSONObject(parametersJson));
                    if (dicRootNode.containsKey("connectTimeout")) {
                        // The cast expects a string such as "5000", which becomes a 5000 ms
                        // connect timeout; a value of another type throws and is caught below.
                        String strConnectTimeout = (String) dicRootNode.get("connectTimeout");
                        if (null != strConnectTimeout && !strConnectTimeout.isEmpty()) {
                            connectTimeout = Integer.parseInt(strConnectTimeout);
                            if (Utile.isDebug()) {
                                Utile.LogDebug(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", parametersJson, connectTimeout: " + connectTimeout);
                            }
                        }
                    }
                    
                    if (dicRootNode.containsKey("charsetName")) {
                        charsetName = (String) dicRootNode.get("charsetName");
                        if (null != charsetName && !charsetName.isEmpty()) {
                            if (Utile.isDebug()) {
                                Utile.LogDebug(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", parametersJson, charsetName: " + charsetName);
                            }
                        } else {
                            // A null or empty charset is normalized to "" before being passed to
                            // getHttpConnectionResult.
                            charsetName = "";
                        }
                    }
                    
                }catch(Throwable e) {
                    // Bad parameter JSON is only logged; the request still goes out with the
                    // defaults.
                    if (Utile.isDebug()) {
                        Utile.LogWarn(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", parametersJson Exception: " + e.toString());
                    }
                }
            }
            URL u = new URL(url);
            conn = (HttpsURLConnection) u.openConnection();
            if (connectTimeout > 0) {
                conn.setConnectTimeout(connectTimeout);
            }
            // The server sees hostName even when the URL addresses it by another name, such as an
            // IP address.
            conn.setRequestProperty("Host", hostName);
            // Without this verifier, the default check would compare the certificate with the
            // URL's host instead of hostName.
            conn.setHostnameVerifier(new HttpsVerifier(this, hostName, url));
            conn.connect();

            // The response code is only logged; the body is read whatever the code is.
            int code = conn.getResponseCode();
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", responseCode: " + code);
            }
            
            result = AndroidUtile.getHttpConnectionResult(conn, charsetName);
            
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", connection Exception: " + e.toString());
            }
        }
        
        // This sits outside the main try, so the connection is closed after both success and
        // failure.
        if (conn != null) {
            try {
                conn.disconnect();
            }catch(Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogWarn(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", disconnect Exception: " + e.toString());
                }
            }
        }
        
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "HttpsVerify, url: " + url + ", hostName: " + hostName + ", result: " + result);
        }

        // A callback is sent only when both names are non-empty; result is "" if the request
        // failed.
        if (null != callbackGameObjectName && !callbackGameObjectName.isEmpty() && null != callbackMethodName && !callbackMethodName.isEmpty()) {
            UnityPlayer.UnitySendMessage(callbackGameObjectName, callbackMethodName, result);
        }
    }

    private final String parametersJson;
    private final String url;
    private final String hostName;
    private final String callbackGameObjectName;
    private final String callbackMethodName;
}
