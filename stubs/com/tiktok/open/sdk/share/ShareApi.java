// Stand-in for the TikTok open SDK's share API (com.tiktok.open.sdk.share.ShareApi): TikTok is
// another app. share starts TikTok's share activity with the request in the intent's extras;
// TikTok answers by starting the request's activity with ShareResponse's extras.
package com.tiktok.open.sdk.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;

public class ShareApi {
    public static final String SHARE_ACTIVITY = TikTokAppCheckUtil.TIKTOK_PACKAGE + ".share.ShareActivity";

    private final Activity activity;

    public ShareApi(Activity activity) {
        this.activity = activity;
    }

    public void share(ShareRequest request) {
        Intent intent = new Intent().setComponent(new ComponentName(TikTokAppCheckUtil.TIKTOK_PACKAGE, SHARE_ACTIVITY));
        activity.startActivity(request.putInto(intent));
    }

    /**
     * TikTok's reply, or null when the intent holds none.
     */
    public ShareResponse getShareResponseFromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(ShareResponse.EXTRA_ERROR_CODE)) {
            return null;
        }
        return new ShareResponse(intent.getIntExtra(ShareResponse.EXTRA_ERROR_CODE, 0),
                intent.getStringExtra(ShareResponse.EXTRA_ERROR_MSG));
    }
}
