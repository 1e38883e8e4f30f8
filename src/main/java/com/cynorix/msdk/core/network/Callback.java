package com.cynorix.msdk.core.network;

/**
 * The answer to one NetworkManager request, on a network thread.
 */
public interface Callback {
    /**
     * The server answered with HTTP 2xx. For a JSON answer {code, msg, data}, these are its
     * fields (data as text); for any other answer code is 0, msg "" and data the whole body.
     */
    void onSuccess(int code, String msg, String data, String transactionID, int httpCode, String url);

    /**
     * No answer (code -1), or an HTTP status other than 2xx (code is that status).
     */
    void onFailed(int code, String msg, String transactionID, String url);
}
