// Stand-in for the TikTok open SDK's app check (com.tiktok.open.sdk.core.appcheck): TikTok is
// another app, installed when the package manager knows its package.
package com.tiktok.open.sdk.core.appcheck;

import android.content.Context;
import android.content.pm.PackageManager;

public final class TikTokAppCheckUtil {
    public static final TikTokAppCheckUtil INSTANCE = new TikTokAppCheckUtil();
    public static final String TIKTOK_PACKAGE = "com.zhiliaoapp.musically";

    private TikTokAppCheckUtil() {
    }

    public boolean isTikTokAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(TIKTOK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
