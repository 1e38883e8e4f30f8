/*
 * Extra client facts written as one JSON object alongside the device info.
 */
package com.cynorix.msdk.core.config;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Extra client facts sent with the device info.
 */
public class ClientExt {
    @SerializedName("firebase_app_instance_id")
    private String firebaseAppInstanceID;
    /**
     * The AB config is nested under "ab_info" with its own short keys, for example
     * {"firebase_app_instance_id":"…","ab_info":{"eid":1,…}}.
     */
    @SerializedName("ab_info")
    private ABTestConfig abTestConfig;

    public void setFirebaseAppInstanceID(String firebaseAppInstanceID) {
        this.firebaseAppInstanceID = firebaseAppInstanceID;
    }

    public ABTestConfig getAbTestConfig() {
        return abTestConfig;
    }

    public void setAbTestConfig(ABTestConfig abTestConfig) {
        this.abTestConfig = abTestConfig;
    }

    /**
     * A null AB test config is left out.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
