/*
 * Receives the outcome of GoogleAsidUtil.getPlayAsid: success with the id, a failure, or a
 * cancellation.
 */
package com.cynorix.msdk.core.util;

public interface GoogleAsidReadCallback {
    void onGoogleAsidReadSuccess(String asid);

    void onGoogleAsidReadFailed(Exception e);

    void onGoogleAsidReadCancel();
}
