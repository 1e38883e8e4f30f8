/*
 * Holds the TikTok client key and redirect URI.
 */
package com.cynorix.msdk.core.config;

/**
 * The "login.tiktok" section.
 */
public class TikTokConfig {
    public final String clientKey;
    public final String redirectUri;

    public TikTokConfig(String clientKey, String redirectUri) {
        this.clientKey = clientKey;
        this.redirectUri = redirectUri;
    }
}
