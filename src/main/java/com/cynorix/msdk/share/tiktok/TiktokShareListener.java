/*
 * The three outcomes of a TikTok share; a failure carries a code and a message.
 */
package com.cynorix.msdk.share.tiktok;

/**
 * The outcome of a TikTok share, set through ShareTiktok.setCallbackListener.
 */
public interface TiktokShareListener {
    void onShareSuccess();

    void onShareCancel();

    void onShareFailed(int code, String msg);
}
