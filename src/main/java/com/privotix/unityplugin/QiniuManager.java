/*
 * Static entry points that forward calls to one shared ShareQiniu object. Init must run first: it
 * builds and configures that object, and RegisterCallback, Upload and SetCancelled only pass their
 * arguments on to it. Any of those three called before a successful construction returns without
 * doing anything. Every method catches all Throwables and logs them only when Utile.isDebug() is
 * true, so a caller never gets an error back.
 */
package com.privotix.unityplugin;

import android.app.Activity;

import java.util.HashMap;

public class QiniuManager {
    static final String TAG = "QiniuManager";
    /**
     * Set once by Init and never cleared here, so null means Init has not run or the ShareQiniu
     * constructor threw.
     */
    private static ShareQiniu instance = null;

    public static void Init(Activity activity, HashMap<String, String> param) {
        try {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "Init");
            }
            if (instance == null) {
                // The instance is assigned before configDeveloperInfo runs, so if configuration
                // throws, the half-configured object stays and any later Init is treated as a
                // second call.
                instance = new ShareQiniu(activity);
                instance.configDeveloperInfo(param);
            } else {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "Init, Twice");
                }
            }
        } catch (Throwable throwable) {
            // With debug off, the failure leaves no trace at all.
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "Init, Exception: " + throwable.toString());
            }
        }
    }

    public static void RegisterCallback(String gameObjectName, HashMap<String, String> param) {
        try {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "RegisterCallback, gameObjectName: " + gameObjectName);
            }
            // Callbacks registered before Init are dropped, not queued, so they must be registered
            // again after Init.
            if (instance == null) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "RegisterCallback, Need Init ShareQiniu First");
                }
                return;
            }
            instance.registerCallback(gameObjectName, param);
        } catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "RegisterCallback, Exception: " + throwable.toString());
            }
        }
    }

    public static void Upload(HashMap<String, String> param) {
        try {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "Upload");
            }
            // The upload request is discarded, and no callback reports it.
            if (instance == null) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "Upload, Need Init ShareQiniu First");
                }
                return;
            }
            instance.upload(param);
        } catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "Upload, Exception: " + throwable.toString());
            }
        }
    }

    public static void SetCancelled(boolean cancelled) {
        try {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "SetCancelled: " + cancelled);
            }
            if (instance == null) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "SetCancelled, Need Init ShareQiniu First");
                }
                return;
            }
            // The flag is only passed on; what it stops is up to ShareQiniu.
            instance.setCancelled(cancelled);
        } catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "SetCancelled, Exception: " + throwable.toString());
            }
        }
    }
}
