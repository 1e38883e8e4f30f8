// Stand-in for the Play Install Referrer library's listener (com.android.installreferrer.api):
// the library is not served.
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
