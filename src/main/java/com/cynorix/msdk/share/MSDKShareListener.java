package com.cynorix.msdk.share;

/**
 * The listener the game hands to ShareBase.share. ShareTiktok reports its outcomes to the
 * TiktokShareListener given to setCallbackListener.
 */
public interface MSDKShareListener {
}
