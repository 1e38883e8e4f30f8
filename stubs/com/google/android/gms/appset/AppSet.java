// Stand-in for Google Play services' app set id API (com.google.android.gms.appset): Play
// services is not served.
package com.google.android.gms.appset;

import android.content.Context;

public class AppSet {

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient(context);
    }
}
