/*
 * Checks that a stored enable=false in the __gpm__ preferences keeps GPM.InitJava from setting up
 * CrashService, and that SetEnable switches this for later InitJava calls. Order matters here: the
 * first InitJava runs with the preference written directly, and every InitJava is followed by a
 * check of CrashService's config.
 */
package com.weltara.sdk.gsdk.crash;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.bytedance.ttgame.module.crash.CrashService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// A sandbox of its own (see GPMTest), where nothing has set CrashService up yet.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bytedance.ttgame.module.crash")
public class GPMEnableTest {
    @Test
    public void setEnableZeroKeepsTheServiceFromStartingUntilEnabledAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // What SetEnable(0) left in an earlier launch: SetEnable needs the context InitJava keeps.
        app.getSharedPreferences("__gpm__", Context.MODE_PRIVATE).edit().putBoolean("enable", false).commit();
        GPM.InitJava(app, "Game", true);
        assertNull(CrashService.getInstance().getConfig());
        GPM.SetEnable(1);
        // Turning the flag on and straight off again leaves false stored, so the next InitJava
        // still sets nothing up.
        GPM.SetEnable(0);
        GPM.InitJava(app, "Game", true);
        assertNull(CrashService.getInstance().getConfig());
        GPM.SetEnable(1);
        GPM.InitJava(app, "Game", true);
        // Only after SetEnable(1) does InitJava leave a config in CrashService.
        assertNotNull(CrashService.getInstance().getConfig());
    }
}
