// Stand-in for the TikTok open SDK's share format (com.tiktok.open.sdk.share.Format).
package com.tiktok.open.sdk.share;

public enum Format {
    /**
     * Only DEFAULT here; the TikTok SDK also has GREEN_SCREEN.
     */
    DEFAULT
}
