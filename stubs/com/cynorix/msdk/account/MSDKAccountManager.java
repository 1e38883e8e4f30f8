// Stand-in for the MSDK account module (com.cynorix.msdk.account.MSDKAccountManager), a sign-in
// service that is not rebuilt: it takes the game activity's results and intents and does nothing
// with them, so the activity's code runs.
package com.cynorix.msdk.account;

import android.content.Intent;

public class MSDKAccountManager {
    private static final MSDKAccountManager INSTANCE = new MSDKAccountManager();

    public static MSDKAccountManager getInstance() {
        return INSTANCE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void performIntent(Intent intent) {
    }
}
