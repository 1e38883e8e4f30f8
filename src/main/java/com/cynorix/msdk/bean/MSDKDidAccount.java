/*
 * Gson turns the three fields into the JSON keys did, accountId and accountToken, and by default
 * leaves out any field that is null.
 */
package com.cynorix.msdk.bean;

import com.google.gson.Gson;

/**
 * OnCallbackRequestDidAccount's message.
 */
public class MSDKDidAccount {
    private final String did;
    private final String accountId;
    private final String accountToken;

    public MSDKDidAccount(String did, String accountId, String accountToken) {
        this.did = did;
        this.accountId = accountId;
        this.accountToken = accountToken;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
