// Stand-in for Firebase's InstanceIdResult (com.google.firebase.iid): Firebase is not served. It
// carries the token that FirebaseInstanceId.getInstanceId hands out.
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
