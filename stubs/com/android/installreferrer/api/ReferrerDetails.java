// Stand-in for the Play Install Referrer library's ReferrerDetails (com.android.installreferrer.api):
// the library is not served, and with no store here no details are ever handed out.
package com.android.installreferrer.api;

/**
 * Abstract in this stub; the library's ReferrerDetails is a concrete class.
 */
public abstract class ReferrerDetails {
    public abstract String getInstallReferrer();

    public abstract long getReferrerClickTimestampSeconds();

    public abstract long getInstallBeginTimestampSeconds();
}
