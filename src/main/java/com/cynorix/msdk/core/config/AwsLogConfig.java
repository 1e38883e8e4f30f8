/*
 * Holds the log validator switch with its server URL and key.
 */
package com.cynorix.msdk.core.config;

/**
 * The "log_validator_strategy" section.
 */
public class AwsLogConfig {
    /**
     * All three fields are final and set once in the constructor.
     */
    public final boolean enableLogValidator;
    public final String serverUrl;
    public final String secretKey;

    public AwsLogConfig(boolean enableLogValidator, String serverUrl, String secretKey) {
        this.enableLogValidator = enableLogValidator;
        this.serverUrl = serverUrl;
        this.secretKey = secretKey;
    }
}
