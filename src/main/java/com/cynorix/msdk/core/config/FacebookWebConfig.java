/*
 * Holds the Facebook web sign-in values.
 */
package com.cynorix.msdk.core.config;

/**
 * The "login.facebook" section, for the web sign-in.
 */
public class FacebookWebConfig {
    /**
     * Only setters exist, so the values are written here but never read by this class.
     */
    private String authUri;
    private String redirectUri;
    private String clientID;

    public void setFacebookWebAuthUri(String authUri) {
        this.authUri = authUri;
    }

    public void setFacebookWebRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public void setFacebookWebClientID(String clientID) {
        this.clientID = clientID;
    }
}
