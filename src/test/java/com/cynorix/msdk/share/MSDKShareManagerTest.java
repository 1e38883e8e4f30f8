/*
 * Checks the TikTok share path from the game's side. ShareTiktok.share either starts TikTok with a
 * share-request intent or reports a failure, and MSDKShareManager.handleShareResult turns TikTok's
 * reply intent into calls on the listener. setUp builds the state a share needs. Every listener
 * call is recorded as a string in outcomes, so each test compares the full sequence of calls in
 * order.
 */
package com.cynorix.msdk.share;

import static com.cynorix.msdk.MSDKTestSupport.startActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.share.model.MSDKShareDataV2;
import com.cynorix.msdk.share.tiktok.ShareTiktok;
import com.cynorix.msdk.share.tiktok.TiktokShareListener;
import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;
import com.tiktok.open.sdk.share.ShareRequest;
import com.tiktok.open.sdk.share.ShareResponse;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MSDKShareManagerTest {
    private final List<String> outcomes = new ArrayList<>();
    private Activity activity;

    /** The game: its activity hosts the player, the SDK config is loaded, the script sets up the share. */
    @Before
    public void setUp() {
        activity = startActivity();
        // The player is created on the activity so the share code has a Unity activity to start
        // TikTok from and to name as the caller.
        new UnityPlayer(activity);
        AppConfigManager.GetLocalAppConfig("MSDKApp-Config.json");
        ShareTiktok.getInstance().init();
        ShareTiktok.getInstance().setCallbackListener(new TiktokShareListener() {
            public void onShareSuccess() {
                outcomes.add("success");
            }

            public void onShareCancel() {
                outcomes.add("cancel");
            }

            public void onShareFailed(int code, String msg) {
                outcomes.add(code + " " + msg);
            }
        });
    }

    /**
     * Registers the TikTok package with the shadow package manager so the installed check passes;
     * without it the share fails.
     */
    private void installTikTok() {
        PackageInfo tiktok = new PackageInfo();
        tiktok.packageName = TikTokAppCheckUtil.TIKTOK_PACKAGE;
        shadowOf(activity.getPackageManager()).installPackage(tiktok);
    }

    @Test
    public void aPhotoAndAVideoGoToTikTokWithTheClientKeyAndPath() {
        installTikTok();
        // Each row holds the share type, the media path and the media type the request must carry:
        // type 0 is expected to send IMAGE and type 1 VIDEO.
        String[][] shares = {{"0", "/sdcard/shot.png", "IMAGE"}, {"1", "/sdcard/clip.mp4", "VIDEO"}};
        for (String[] share : shares) {
            ShareTiktok.getInstance().share(new MSDKShareDataV2(Integer.parseInt(share[0]),
                    "{\"mediaPath\":\"" + share[1] + "\"}"), null);

            Intent request = shadowOf(activity).getNextStartedActivity();
            assertEquals(TikTokAppCheckUtil.TIKTOK_PACKAGE, request.getComponent().getPackageName());
            // The client key comes from the config loaded in setUp.
            assertEquals("city-tiktok-client", request.getStringExtra(ShareRequest.EXTRA_CLIENT_KEY));
            assertEquals(share[2], request.getStringExtra(ShareRequest.EXTRA_MEDIA_TYPE));
            // The single path is sent as a one-item list.
            assertEquals(Arrays.asList(share[1]), request.getStringArrayListExtra(ShareRequest.EXTRA_MEDIA_PATHS));
            assertEquals(activity.getClass().getName(), request.getStringExtra(ShareRequest.EXTRA_CALLER_ACTIVITY));
        }
        // Starting TikTok produces no outcome; the listener hears nothing until a reply comes
        // back.
        assertEquals(Arrays.asList(), outcomes);
    }

    @Test
    public void withoutTikTokTheShareFailsWithMinusOne() {
        ShareTiktok.getInstance().share(new MSDKShareDataV2(0, "{\"mediaPath\":\"/sdcard/shot.png\"}"), null);

        assertNull(shadowOf(activity).getNextStartedActivity());
        // With no package no intent is started at all, and the failure reaches the listener at
        // once.
        assertEquals(Arrays.asList("-1 Tiktok does not support share"), outcomes);
    }

    /** TikTok's reply reaches the activity as a new intent, which hands it to the share manager. */
    @Test
    public void tikTokRepliesReachTheListenerThroughTheShareManager() {
        // Expected mapping: 0 becomes success, -2 becomes cancel, -4 is passed on with its
        // message, and -7 is reported as -10000 with its own message kept.
        for (int code : new int[] {0, -2, -4, -7}) {
            MSDKShareManager.getInstance().handleShareResult(new Intent()
                    .putExtra(ShareResponse.EXTRA_ERROR_CODE, code).putExtra(ShareResponse.EXTRA_ERROR_MSG, "m" + code));
        }
        // An intent with no reply in it, such as the launch intent.
        MSDKShareManager.getInstance().handleShareResult(new Intent());

        // The empty intent adds nothing, so an intent without a reply is not taken for one.
        assertEquals(Arrays.asList("success", "cancel", "-4 m-4", "-10000 m-7"), outcomes);
    }
}
