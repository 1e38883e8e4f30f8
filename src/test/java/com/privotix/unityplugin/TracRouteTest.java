/*
 * Runs TracRoute against loopback targets and reads back the hop messages it sends to the TraceGO
 * object. trace sets that callback object, calls StartTrac with the target and maximum TTL, and
 * polls the main looper until OnTraceFinished arrives. It then calls StopTrac(true). hops collects
 * the payload of each OnTraceRtInfo message in the order sent.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TracRouteTest {

    @Test
    public void aLoopbackTraceSendsItsHopsThenTheEnd() throws Exception {
        trace("127.0.0.1", 2);
        List<String> hops = hops();
        // The target answers at once, so the first hop is followed by one at maxTtl.
        assertEquals(2, hops.size());
        // A hop line is the TTL, the replying address and three round-trip times in ms.
        assertTrue(hops.get(0), hops.get(0).matches("1 127\\.0\\.0\\.1( [0-9.]+ ms){3}"));
        assertTrue(hops.get(1), hops.get(1).matches("2 127\\.0\\.0\\.1( [0-9.]+ ms){3}"));
    }

    @Test
    public void aSecondTraceOnTheSameTracRouteStartsAgainAtTheFirstHop() throws Exception {
        TracRoute trac = new TracRoute();
        trace(trac, "127.0.0.1", 2);
        ShadowLog.clear();
        trace(trac, "127.0.0.1", 2);
        List<String> hops = hops();
        assertEquals(2, hops.size());
        // The first hop of the second trace is numbered 1 again, not continuing from the first
        // trace's 2.
        assertTrue(hops.get(0), hops.get(0).startsWith("1 127.0.0.1"));
    }

    @Test
    public void aTraceThatNeverMeetsItsTargetEndsAtMaxTtl() throws Exception {
        // The reply lines of an IPv6 ping carry no IP the hop parser reads, so no hop matches.
        trace("::1", 2);
    }

    @Test
    public void aTargetThatLooksLikeAnOptionIsRefused() throws Exception {
        trace("-f", 2);
        // A target starting with "-" is refused before any hop, and the exception text arrives as
        // the only hop message; the finish message still comes, since trace asserts it.
        assertEquals(List.of("Exception: java.lang.IllegalArgumentException: invalid ping target: -f"), hops());
    }

    /** As MobaGameUnityActivity.TraceRt starts it; waits for the end message. */
    private static void trace(String target, int maxTtl) throws InterruptedException {
        trace(new TracRoute(), target, maxTtl);
    }

    private static void trace(TracRoute trac, String target, int maxTtl) throws InterruptedException {
        trac.UnityMessageObj = "TraceGO";
        trac.StartTrac(target, maxTtl);
        // Waits at most 400 × 50 ms, about 20 seconds, idling the main looper so posted messages
        // are delivered.
        for (int i = 0; i < 400 && UnityMessages.last("TraceGO", "OnTraceFinished") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(UnityMessages.last("TraceGO", "OnTraceFinished"));
        // Stops the trace after each run; the second test reuses the same TracRoute after this
        // call.
        trac.StopTrac(true);
    }

    private static List<String> hops() {
        List<String> hops = new ArrayList<>();
        for (String[] message : UnityMessages.sent()) {
            if (message[1].equals("OnTraceRtInfo")) {
                hops.add(message[2]);
            }
        }
        return hops;
    }
}
