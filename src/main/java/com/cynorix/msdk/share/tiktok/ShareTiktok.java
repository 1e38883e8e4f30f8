/*
 * Singleton that sends one photo or video to the TikTok app through its share SDK and turns the
 * SDK's reply into callbacks. init() must run first, because it creates the ShareApi that both
 * sending and reading results use. share() stores the data and listener on the base class, parses
 * the detail, and then dispatches on the share type. Each send method checks that TikTok is
 * installed, builds a ShareRequest from the configured client key and the current activity, and
 * hands it to ShareApi. Install failures and SDK results go to the TiktokShareListener set by
 * setCallbackListener, not to the MSDKShareListener passed to share().
 */
package com.cynorix.msdk.share.tiktok;

import android.content.Intent;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.config.TikTokConfig;
import com.cynorix.msdk.share.MSDKShareListener;
import com.cynorix.msdk.share.ShareBase;
import com.cynorix.msdk.share.model.MSDKShareDataV2;
import com.cynorix.msdk.tools.ActivityUtil;
import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;
import com.tiktok.open.sdk.share.Format;
import com.tiktok.open.sdk.share.MediaType;
import com.tiktok.open.sdk.share.ShareApi;
import com.tiktok.open.sdk.share.ShareRequest;
import com.tiktok.open.sdk.share.ShareResponse;
import com.tiktok.open.sdk.share.model.MediaContent;

import java.util.ArrayList;

public class ShareTiktok extends ShareBase {

    private final static String TAG = "ShareTiktok";

    private ShareApi shareApi;
    private TiktokShareListener listener;
    /**
     * Static and overwritten on each send when a TikTok config exists; with no config, the last
     * key read is reused, or the initial value if none was ever read.
     */
    private static String CLIENT_KEY = "";

    private ShareTiktok() {

    }

    /**
     * The JVM initializes the holder class once, the first time getInstance reads INSTANCE, so the
     * instance is created lazily.
     */
    private static class SingletonHolder {
        private static ShareTiktok INSTANCE = new ShareTiktok();
    }

    public static ShareTiktok getInstance() {
        return ShareTiktok.SingletonHolder.INSTANCE;
    }


    /**
     * Binds ShareApi to whichever activity is current at call time; until this runs, shareApi is
     * null and sharing or handling results throws NullPointerException.
     */
    public void init() {
        shareApi = new ShareApi(ActivityUtil.getInstance().getCurrentActivity());
    }

    /**
     * This listener, not the one given to share(), receives installation failures and the outcomes
     * decoded in handleShareResult.
     */
    public void setCallbackListener(TiktokShareListener listener){
        this.listener = listener;
    }

    @Override
    public void share(MSDKShareDataV2 shareData, MSDKShareListener listener) {
        super.setShareListener(listener);

        super.setShareData(shareData);

        parseShareDataDetail();

        int shareType = mShareData.getShareType();

        // 0: picture, 1: video
        switch (shareType) {
            case 0:
                sharePhoto(shareDataDetail.getMediaPath());
                break;
            case 1:
                shareVideo(shareDataDetail.getMediaPath());
                break;
            // Any other share type returns without sending and without calling either listener.
            default:
                break;
        }
    }

    public void sharePhoto(String mediaPath) {
        // When TikTok is not installed, no request is built and the callback listener gets code
        // -1.
        if (TikTokAppCheckUtil.INSTANCE.isTikTokAppInstalled(ActivityUtil.getInstance().getCurrentActivity())) {
            ArrayList<String> urlList = new ArrayList<String>();
            urlList.add(mediaPath);
            MediaContent content = new MediaContent(MediaType.IMAGE, urlList);
            TikTokConfig mTikTokConfig = AppConfigManager.getTikTokConfig();
            if (mTikTokConfig != null) {
                CLIENT_KEY = mTikTokConfig.clientKey;
            }
            // The request carries the current activity's package name and class name alongside the
            // client key and the single-item media list.
            ShareRequest request = new ShareRequest(
                    CLIENT_KEY,
                    content,
                    Format.DEFAULT,
                    ActivityUtil.getInstance().getCurrentActivity().getPackageName(),
                    ActivityUtil.getInstance().getCurrentActivity().getClass().getName()
            );
            shareApi.share(request);
        } else {
            if (listener != null){
                listener.onShareFailed(-1, "Tiktok does not support share");
            }
        }
    }

    public void shareVideo(String mediaPath) {
        if (TikTokAppCheckUtil.INSTANCE.isTikTokAppInstalled(ActivityUtil.getInstance().getCurrentActivity())) {
            ArrayList<String> urlList = new ArrayList<String>();
            urlList.add(mediaPath);
            MediaContent content = new MediaContent(MediaType.VIDEO, urlList);
            TikTokConfig mTikTokConfig = AppConfigManager.getTikTokConfig();
            if (mTikTokConfig != null) {
                CLIENT_KEY = mTikTokConfig.clientKey;
            }
            ShareRequest request = new ShareRequest(
                    CLIENT_KEY,
                    content,
                    Format.DEFAULT,
                    ActivityUtil.getInstance().getCurrentActivity().getPackageName(),
                    ActivityUtil.getInstance().getCurrentActivity().getClass().getName()
            );
            shareApi.share(request);
        } else {
            if (listener != null){
                listener.onShareFailed(-1, "Tiktok Tiktok does not support share");
            }
        }
    }

    /**
     * Decodes a returned Intent into callbacks: 0 is success and -2 is cancel. -3, -4 and -5 pass
     * through with the SDK message, and every other code is reported as -10000. A null response is
     * ignored without any callback.
     */
    public void handleShareResult(Intent data){
        ShareResponse response = shareApi.getShareResponseFromIntent(data);
        if (response == null) return;
        switch (response.getErrorCode()) {
            case 0: {
                if (listener != null) {
                    listener.onShareSuccess();
                }
                break;
            }

            case -2: {
                if (listener != null) {
                    listener.onShareCancel();
                }
                break;
            }

            case -3: {
                if (listener != null) {
                    listener.onShareFailed(-3, response.getErrorMsg());
                }
                break;
            }

            case -4: {
                if (listener != null) {
                    listener.onShareFailed(-4, response.getErrorMsg());
                }
                break;
            }

            case -5: {
                if (listener != null) {
                    listener.onShareFailed(-5, response.getErrorMsg());
                }
                break;
            }

            default: {
                if (listener != null) {
                    listener.onShareFailed(-10000, response.getErrorMsg());
                }
                break;
            }
        }
    }
}
