/*
 * Gson serializes the fields with their names as keys, giving accountId, accountToken and extend;
 * by default Gson leaves out fields that are null.
 */
package com.cynorix.msdk.bean;

import com.google.gson.Gson;

/**
 * OnCallbackInitDidAccount's message.
 */
public class InitAccountResult {
    private final String accountId;
    private final String accountToken;
    private final String extend;

    public InitAccountResult(String accountId, String accountToken, String extend) {
        this.accountId = accountId;
        this.accountToken = accountToken;
        this.extend = extend;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
