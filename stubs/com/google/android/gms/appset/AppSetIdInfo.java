// Stand-in for Google Play services' AppSetIdInfo (com.google.android.gms.appset): Play services
// is not served.
package com.google.android.gms.appset;

public class AppSetIdInfo {
    private final String id;

    AppSetIdInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
