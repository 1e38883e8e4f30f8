/*
 * Checks the ANR path of GPM. With the __gpm__enableNewAnrMonitor preference set to "1" before
 * GPM.InitJava, an ANR summary must appear for getANRInfo. That summary must be the same text
 * GetUncaughtException(true) returns.
 */
package com.weltara.sdk.gsdk.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.privotix.unityplugin.Utile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// A sandbox of its own (see GPMTest), so that GPM starts CrashService with the ANR monitor on.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bytedance.crash.upload")
public class GPMAnrTest {
    @Test
    public void anrSummaryIsWrittenForGetAnrInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Utile.SetSharedPreferences(app, "__gpm__enableNewAnrMonitor", "1", true);
        GPM.InitJava(app, "Game", true);
        // The test runs on the main thread: waiting here without idling its looper stalls it.
        String anr = "";
        // Polls every 10 ms for up to about 10 seconds (1000 × 10 ms) until getANRInfo(false)
        // gives a non-empty text.
        for (int i = 0; i < 1000 && anr.isEmpty(); i++) {
            Thread.sleep(10);
            anr = GPM.getANRInfo(false);
        }
        assertTrue(anr, anr.startsWith("anrTrace: {\"totalPss\": "));
        // With no Java crash recorded, GetUncaughtException hands out the ANR record itself.
        assertEquals(anr, GPM.GetUncaughtException(true));
    }
}
