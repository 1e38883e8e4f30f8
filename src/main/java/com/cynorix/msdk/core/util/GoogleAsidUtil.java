/*
 * Requests the Play services app set id asynchronously and forwards the task's outcome to a
 * GoogleAsidReadCallback.
 */
package com.cynorix.msdk.core.util;

import com.google.android.gms.appset.AppSet;

public class GoogleAsidUtil {

    /**
     * Reads the app set id from Play services and reports it through exactly one callback method.
     */
    public static void getPlayAsid(final GoogleAsidReadCallback callback) {
        try {
            AppSet.getClient(BaseUtil.getContext()).getAppSetIdInfo().addOnCompleteListener(task -> {
                // Cancellation is checked first because a cancelled task is also unsuccessful;
                // checked later, it would be reported as a failure.
                if (task.isCanceled()) {
                    callback.onGoogleAsidReadCancel();
                } else if (task.isSuccessful()) {
                    callback.onGoogleAsidReadSuccess(task.getResult().getId());
                } else {
                    callback.onGoogleAsidReadFailed(task.getException());
                }
            });
        } catch (Exception e) {
            // Errors raised while starting the request, such as from a null context, reach the
            // callback on the calling thread rather than in the listener.
            callback.onGoogleAsidReadFailed(e);
        }
    }
}
