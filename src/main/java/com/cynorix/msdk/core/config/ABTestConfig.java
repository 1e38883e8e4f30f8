/*
 * Holds the AB test fields of the "ab_info" section. The SerializedName keys (eid, subid, status,
 * st, days, et) apply whenever Gson writes or reads it, including when it is nested inside
 * ClientExt's JSON.
 */
package com.cynorix.msdk.core.config;

import com.google.gson.annotations.SerializedName;

/**
 * The "ab_info" section: the AB test this install takes part in. Serialized under the section's
 * own keys.
 */
public class ABTestConfig {
    @SerializedName("eid")
    private int abtID;
    @SerializedName("subid")
    private String abtSubID;
    @SerializedName("status")
    private int abtStatus;
    /**
     * Start, day count and end are stored side by side as given, and none is derived from the
     * others here.
     */
    @SerializedName("st")
    private int abtStartTime;
    /**
     * Nothing checks that days agrees with st and et, so callers must keep the three consistent.
     */
    @SerializedName("days")
    private int abtDays;
    @SerializedName("et")
    private int abtEndTime;

    public int getAbtID() {
        return abtID;
    }

    public void setAbtID(int abtID) {
        this.abtID = abtID;
    }

    public String getAbtSubID() {
        return abtSubID;
    }

    public void setAbtSubID(String abtSubID) {
        this.abtSubID = abtSubID;
    }

    public int getAbtStatus() {
        return abtStatus;
    }

    public void setAbtStatus(int abtStatus) {
        this.abtStatus = abtStatus;
    }

    public int getAbtStartTime() {
        return abtStartTime;
    }

    public void setAbtStartTime(int abtStartTime) {
        this.abtStartTime = abtStartTime;
    }

    public int getAbtDays() {
        return abtDays;
    }

    public void setAbtDays(int abtDays) {
        this.abtDays = abtDays;
    }

    public int getAbtEndTime() {
        return abtEndTime;
    }

    public void setAbtEndTime(int abtEndTime) {
        this.abtEndTime = abtEndTime;
    }
}
