// Stand-in for Firebase Analytics (com.google.firebase.analytics): Firebase is not served. The app
// instance id is made on first use and kept in the app's preferences, as Analytics keeps one per
// app installation.
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseAnalytics {
    private final Context context;

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics(context.getApplicationContext());
    }

    /**
     * The task is already complete here, unlike Firebase Analytics, whose task completes later.
     */
    public Task<String> getAppInstanceId() {
        SharedPreferences sp = context.getSharedPreferences("standin_firebase_analytics", Context.MODE_PRIVATE);
        String id = sp.getString("app_instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("app_instance_id", id).commit();
        }
        return new Task<>(id, null);
    }
}
