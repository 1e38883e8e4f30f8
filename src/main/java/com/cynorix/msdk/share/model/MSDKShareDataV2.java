/*
 * An immutable share request from the game: an int type and a JSON detail string, which Gson maps
 * onto the nested Detail class by field name.
 */
package com.cynorix.msdk.share.model;

/**
 * What the game shares: the type (0 picture, 1 video) and its detail as JSON text, for example
 * {"mediaPath":"/sdcard/clip.mp4"}.
 */
public class MSDKShareDataV2 {
    private final int shareType;
    private final String shareData;

    public MSDKShareDataV2(int shareType, String shareData) {
        this.shareType = shareType;
        this.shareData = shareData;
    }

    public int getShareType() {
        return shareType;
    }

    public String getShareData() {
        return shareData;
    }

    /**
     * The detail JSON, read by ShareBase.parseShareDataDetail.
     */
    public static class Detail {
        /**
         * Filled by Gson through reflection, so the field name must match the JSON key mediaPath;
         * there is no setter.
         */
        private String mediaPath;

        public String getMediaPath() {
            return mediaPath;
        }
    }
}
