// Stand-in for the TopOn ad SDK (com.anythink): one rewarded video placement. No ad network can be
// had: load succeeds once the SDK is initialized, the placement id is set and the device is online,
// else it fails. show plays a loaded ad through its events in order (start, reward, end, closed)
// and uses it up. Every event comes on the main thread.
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;

import java.util.Map;

public class ATRewardVideoAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String placementId;
    private ATRewardVideoListener listener;
    private Map<String, Object> localExtra;
    private volatile boolean ready;

    public ATRewardVideoAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> localExtra) {
        this.localExtra = localExtra;
    }

    public void load() {
        main.post(() -> {
            AdError error = null;
            if (!ATSDK.isInited()) {
                error = new AdError("sdk_not_init", "ATSDK.init was not called");
            } else if (TextUtils.isEmpty(placementId)) {
                error = new AdError("placement_empty", "no placement id");
            } else {
                NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (network == null || !network.isConnected()) {
                    error = new AdError("no_network", "the device is offline");
                }
            }
            ready = error == null;
            if (listener != null) {
                if (ready) {
                    listener.onRewardedVideoAdLoaded();
                } else {
                    listener.onRewardedVideoAdFailed(error);
                }
            }
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    public void show(Activity activity, String scenario) {
        final ATAdInfo info = new ATAdInfo(placementId, scenario, localExtra);
        final ATRewardVideoListener l = listener;
        if (l == null) {
            return;
        }
        if (!ready || activity == null) {
            main.post(() -> l.onRewardedVideoAdPlayFailed(new AdError("not_ready", "no loaded ad or no activity"), info));
            return;
        }
        ready = false;
        main.post(() -> l.onRewardedVideoAdPlayStart(info));
        main.post(() -> l.onReward(info));
        main.post(() -> l.onRewardedVideoAdPlayEnd(info));
        main.post(() -> l.onRewardedVideoAdClosed(info));
    }
}
