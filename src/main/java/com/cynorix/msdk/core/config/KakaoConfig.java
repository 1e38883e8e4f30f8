/*
 * Holds the Kakao native app key.
 */
package com.cynorix.msdk.core.config;

/**
 * The "login.kakao" section.
 */
public class KakaoConfig {
    public final String nativeAppKey;

    public KakaoConfig(String nativeAppKey) {
        this.nativeAppKey = nativeAppKey;
    }
}
