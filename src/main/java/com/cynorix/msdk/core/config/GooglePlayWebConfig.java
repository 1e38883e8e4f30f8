/*
 * Holds the Google web sign-in values.
 */
package com.cynorix.msdk.core.config;

/**
 * The "login.google" section, for the web sign-in.
 */
public class GooglePlayWebConfig {
    /**
     * Only setters exist, so the values are written here but never read by this class.
     */
    private String authUri;
    private String redirectUri;
    private String clientID;

    public void setGPWebAuthUri(String authUri) {
        this.authUri = authUri;
    }

    public void setGPWebRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public void setGPWebClientID(String clientID) {
        this.clientID = clientID;
    }
}
