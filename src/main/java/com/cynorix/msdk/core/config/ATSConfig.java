/*
 * Holds the account-cache switch along with a public key and a refresh time.
 */
package com.cynorix.msdk.core.config;

/**
 * The "account_cache" section: whether the account token sign is kept on the device.
 */
public class ATSConfig {
    public String atsPublicKey;
    public int atsRefreshTime;
    public int atsStatus;

    /**
     * Status 1 switches the account cache on.
     */
    public boolean isValid() {
        // Any other status, including the default 0, keeps the cache off.
        return atsStatus == 1;
    }
}
