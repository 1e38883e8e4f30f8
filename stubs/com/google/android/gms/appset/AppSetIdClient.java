// Stand-in for Google Play services' app set id client (com.google.android.gms.appset): Play
// services is not served. The app set id is a random UUID made on first use and kept in the
// stand-in's own preferences, scoped to this app.
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class AppSetIdClient {
    private final Context context;

    AppSetIdClient(Context context) {
        this.context = context;
    }

    /**
     * The task is already complete here, unlike Play services, whose task completes later.
     */
    public Task<AppSetIdInfo> getAppSetIdInfo() {
        SharedPreferences sp = context.getSharedPreferences("standin_play_services_appset", Context.MODE_PRIVATE);
        String id = sp.getString("app_set_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("app_set_id", id).commit();
        }
        return new Task<>(new AppSetIdInfo(id), null);
    }
}
