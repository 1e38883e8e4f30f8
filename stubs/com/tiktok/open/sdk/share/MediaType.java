// Stand-in for the TikTok open SDK's media type (com.tiktok.open.sdk.share.MediaType).
package com.tiktok.open.sdk.share;

public enum MediaType {
    IMAGE,
    VIDEO
}
