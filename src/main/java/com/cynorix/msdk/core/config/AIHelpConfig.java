/*
 * Holds the three values the customer-service module is initialised with, filled through the
 * setters.
 */
package com.cynorix.msdk.core.config;

/**
 * The "ai_help" section: what the customer-service module is initialised with.
 */
public class AIHelpConfig {
    /**
     * The getters and setters carry an AIHelp prefix but work on these unprefixed fields, and no
     * value is checked for emptiness here.
     */
    private String appKey;
    private String appDomain;
    private String appID;

    public String getAIHelpAppKey() {
        return appKey;
    }

    public void setAIHelpAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAIHelpAppDomain() {
        return appDomain;
    }

    public void setAIHelpAppDomain(String appDomain) {
        this.appDomain = appDomain;
    }

    public String getAIHelpAppID() {
        return appID;
    }

    public void setAIHelpAppID(String appID) {
        this.appID = appID;
    }

    @Override
    public String toString() {
        // Prints all three values in one line.
        return "AIHelpConfig{appKey=" + appKey + ", appDomain=" + appDomain + ", appID=" + appID + "}";
    }
}
