/*
 * Receives the install referrer JSON text from InstallReferrerUtil, or a bare failure notice.
 */
package com.cynorix.msdk.core.util;

public interface InstallReferrerInfoCallback {
    void onInstallReferrerReadSuccess(String installReferrer);

    void onInstallReferrerReadFailed();
}
