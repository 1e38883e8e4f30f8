// Stand-in for Firebase's instance id service (com.google.firebase.iid): Firebase is not served.
// The instance id is made on first use and kept in the default app's preferences, as the service
// keeps one per app installation; so is the messaging token that getInstanceId hands out.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance());
    }

    public String getId() {
        SharedPreferences sp = app.getApplicationContext().getSharedPreferences("standin_firebase_iid", Context.MODE_PRIVATE);
        String id = sp.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            sp.edit().putString("id", id).commit();
        }
        return id;
    }

    /**
     * Makes the token locally and completes at once, unlike Firebase, which gets the token from
     * its servers over the network.
     */
    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences sp = app.getApplicationContext().getSharedPreferences("standin_firebase_iid", Context.MODE_PRIVATE);
        String token = sp.getString("token", null);
        if (token == null) {
            token = getId() + ":" + UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("token", token).commit();
        }
        return new Task<>(new InstanceIdResult(token), null);
    }
}
