/*
 * Robolectric tests for TopOnManager's rewarded-video flow: init, loadAd, isAdReady and showAd. An
 * Events listener records each callback in order as "event:placement". Every load and show idles
 * the main looper, so callbacks posted there run before the assertions. The manager is initialised
 * again before each test with the application context and debug off.
 */
package com.weltara.sdk.topon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// ShareRewardedVideoAd keeps each placement for the whole process, so every test uses its own ids.
@RunWith(RobolectricTestRunner.class)
public class TopOnManagerTest {
    private final TopOnManager manager = TopOnManager.getInstance();
    private Activity activity;

    /** Records each event as "event:placement". */
    static class Events implements TopOnAdListener {
        final List<String> list = new ArrayList<>();

        public void onLoaded(AdsType type, String placementId) {
            list.add("loaded:" + placementId);
        }

        public void onFailed(AdsType type, String placementId, AdError adError) {
            list.add("failed:" + placementId);
        }

        public void onPlayStart(AdsType type, String placementId, ATAdInfo adInfo) {
            list.add("playStart:" + placementId);
        }

        public void onPlayEnd(AdsType type, String placementId, ATAdInfo adInfo) {
            list.add("playEnd:" + placementId);
        }

        public void onPlayFailed(AdsType type, String placementId, AdError adError, ATAdInfo adInfo) {
            list.add("playFailed:" + placementId);
        }

        public void onClosed(AdsType type, String placementId, ATAdInfo adInfo) {
            list.add("closed:" + placementId);
        }

        public void onClicked(AdsType type, String placementId, ATAdInfo adInfo) {
            list.add("clicked:" + placementId);
        }

        public void onReward(AdsType type, String placementId, ATAdInfo adInfo) {
            list.add("reward:" + placementId);
        }
    }

    private final Events events = new Events();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.init(activity.getApplicationContext(), "app-id", "app-key", false);
    }

    private void load(String placementId, TopOnAdListener listener) {
        manager.loadAd(activity, AdsType.rewardedVideo, placementId, "user-1", "custom", listener);
        // Runs every task pending on the main looper, so callbacks that loadAd posts there arrive
        // before the caller checks events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(String placementId) {
        manager.showAd(AdsType.rewardedVideo, placementId, "scene-1");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initSetsTheDebugLogsOfEveryAdFormat() {
        // Debug set by init must reach both the rewarded-video and the banner instances, and init
        // with false must turn it off again.
        manager.init(activity, "app-id", "app-key", true);
        assertTrue(ShareRewardedVideoAd.getInstance().mDebug);
        assertTrue(ShareBannerAd.getInstance().mDebug);
        manager.init(activity, "app-id", "app-key", false);
        assertFalse(ShareRewardedVideoAd.getInstance().mDebug);
    }

    @Test
    public void loadedAdIsReady() {
        // A placement is not ready before any load.
        assertFalse(manager.isAdReady(AdsType.rewardedVideo, "p-load"));
        load("p-load", events);
        assertEquals(Arrays.asList("loaded:p-load"), events.list);
        assertTrue(manager.isAdReady(AdsType.rewardedVideo, "p-load"));
    }

    @Test
    public void shownAdPlaysThroughItsEventsAndIsUsedUp() {
        load("p-show", events);
        events.list.clear();
        show("p-show");
        // A show must deliver four callbacks in this order: playStart, reward, playEnd, closed.
        // After it, the ad is used up and no longer ready.
        assertEquals(Arrays.asList("playStart:p-show", "reward:p-show", "playEnd:p-show", "closed:p-show"), events.list);
        assertFalse(manager.isAdReady(AdsType.rewardedVideo, "p-show"));
    }

    @Test
    public void showingAnUnknownPlacementDoesNothing() {
        // An unknown placement gives no callback and does not become ready.
        show("p-never-loaded");
        assertTrue(events.list.isEmpty());
        assertFalse(manager.isAdReady(AdsType.rewardedVideo, "p-never-loaded"));
    }

    @Test
    public void loadFailureReachesOnFailedAndNothingPlays() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the load fails. onFailed fires, and the later show adds nothing,
        // so a single event remains.
        shadowOf(cm).setActiveNetworkInfo(null);
        load("p-offline", events);
        assertEquals(Arrays.asList("failed:p-offline"), events.list);
        show("p-offline");
        assertEquals(1, events.list.size());
    }

    @Test
    public void showWithoutPlacementPlaysTheLastLoadedOne() {
        load("p-last", events);
        // An empty placement id plays the most recently loaded placement. Index 1 is the event
        // after "loaded:p-last".
        show("");
        assertEquals("playStart:p-last", events.list.get(1));
    }

    @Test
    public void laterLoadsOfAPlacementReportToItsFirstListener() {
        load("p-reload", events);
        Events second = new Events();
        // The second load of the same id still reports to events, the first load's listener. That
        // gives two loaded entries there and none in second.
        load("p-reload", second);
        assertEquals(Arrays.asList("loaded:p-reload", "loaded:p-reload"), events.list);
        assertTrue(second.list.isEmpty());
    }
}
