// Stand-in for the TikTok open SDK's share request (com.tiktok.open.sdk.share.ShareRequest): what
// TikTok's share activity receives in its intent's extras, under the keys below, including the
// package and activity TikTok replies to.
package com.tiktok.open.sdk.share;

import android.content.Intent;

import com.tiktok.open.sdk.share.model.MediaContent;

public class ShareRequest {
    public static final String EXTRA_CLIENT_KEY = "tiktok.share.client_key";
    public static final String EXTRA_MEDIA_TYPE = "tiktok.share.media_type";
    public static final String EXTRA_MEDIA_PATHS = "tiktok.share.media_paths";
    public static final String EXTRA_FORMAT = "tiktok.share.format";
    public static final String EXTRA_CALLER_PACKAGE = "tiktok.share.caller_package";
    public static final String EXTRA_CALLER_ACTIVITY = "tiktok.share.caller_activity";

    private final String clientKey;
    private final MediaContent content;
    private final Format format;
    private final String packageName;
    private final String resultActivityFullPath;

    public ShareRequest(String clientKey, MediaContent content, Format format, String packageName,
                        String resultActivityFullPath) {
        this.clientKey = clientKey;
        this.content = content;
        this.format = format;
        this.packageName = packageName;
        this.resultActivityFullPath = resultActivityFullPath;
    }

    Intent putInto(Intent intent) {
        return intent.putExtra(EXTRA_CLIENT_KEY, clientKey)
                .putExtra(EXTRA_MEDIA_TYPE, content.mediaType.name())
                .putStringArrayListExtra(EXTRA_MEDIA_PATHS, content.mediaPaths)
                .putExtra(EXTRA_FORMAT, format.name())
                .putExtra(EXTRA_CALLER_PACKAGE, packageName)
                .putExtra(EXTRA_CALLER_ACTIVITY, resultActivityFullPath);
    }
}
