// Stand-in for Google Play services' advertising id client (com.google.android.gms.ads.identifier):
// Play services is not served. The advertising id is a random UUID made on first use and kept in
// the stand-in's own preferences, as the service keeps one per device.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {

    /**
     * Returns on any thread, unlike Play services, which throws IllegalStateException when this is
     * called on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences("standin_play_services_adid", Context.MODE_PRIVATE);
        String id = sp.getString("adid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("adid", id).commit();
        }
        return new Info(id);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
