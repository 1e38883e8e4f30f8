/*
 * Base for share platforms: share takes the data and listener for one share, and subclasses keep
 * them in the protected fields. parseShareDataDetail must run after the share data is set, since
 * it reads mShareData.
 */
package com.cynorix.msdk.share;

import com.cynorix.msdk.share.model.MSDKShareDataV2;
import com.google.gson.Gson;

/**
 * A share platform: keeps the data and listener of the current share.
 */
public abstract class ShareBase {
    protected MSDKShareDataV2 mShareData;
    protected MSDKShareDataV2.Detail shareDataDetail;
    protected MSDKShareListener mShareListener;

    public abstract void share(MSDKShareDataV2 shareData, MSDKShareListener listener);

    public void setShareListener(MSDKShareListener listener) {
        mShareListener = listener;
    }

    public void setShareData(MSDKShareDataV2 shareData) {
        mShareData = shareData;
    }

    /**
     * Fills shareDataDetail from the JSON detail of mShareData.
     */
    protected void parseShareDataDetail() {
        // Uses a new Gson on each call; JSON fields missing from the detail stay null, so "{}"
        // gives a null mediaPath.
        shareDataDetail = new Gson().fromJson(mShareData.getShareData(), MSDKShareDataV2.Detail.class);
    }
}
