package com.cynorix.msdk.core.config;

/**
 * The "login.discord" section.
 */
public class DiscordConfig {
    public final String authUri;

    public DiscordConfig(String authUri) {
        this.authUri = authUri;
    }
}
