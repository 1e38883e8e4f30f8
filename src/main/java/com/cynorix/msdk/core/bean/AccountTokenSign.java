/*
 * Holds the account id, token and sign, which are written to JSON for storage and count as usable
 * only when all three are set.
 */
package com.cynorix.msdk.core.bean;

import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * The account id, its token and the server's sign over them, kept as JSON (Gson) on the device.
 */
public class AccountTokenSign {
    public String accountID;
    public String accountToken;
    public String accountTokenSign;

    public String getAccountID() {
        return accountID;
    }

    public String getAccountToken() {
        return accountToken;
    }

    public String getAccountTokenSign() {
        return accountTokenSign;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Valid when all three values are present.
     */
    public boolean isValid() {
        // TextUtils.isEmpty treats null and "" alike, so a value read back as "" makes the whole
        // triple invalid.
        return !TextUtils.isEmpty(accountID) && !TextUtils.isEmpty(accountToken) && !TextUtils.isEmpty(accountTokenSign);
    }

    @Override
    public String toString() {
        // Returns the same text as toJson, so logging the object prints the full JSON.
        return toJson();
    }
}
