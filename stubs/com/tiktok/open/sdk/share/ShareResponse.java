// Stand-in for the TikTok open SDK's share response (com.tiktok.open.sdk.share.ShareResponse):
// the code and message TikTok puts in the extras of the intent it sends back to the caller's
// activity (0 success, -2 cancelled, other codes failures).
package com.tiktok.open.sdk.share;

public class ShareResponse {
    public static final String EXTRA_ERROR_CODE = "tiktok.share.error_code";
    public static final String EXTRA_ERROR_MSG = "tiktok.share.error_msg";

    private final int errorCode;
    private final String errorMsg;

    ShareResponse(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
