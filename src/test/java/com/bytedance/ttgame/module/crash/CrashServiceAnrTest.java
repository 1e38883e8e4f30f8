/*
 * Checks that CrashService, with the new ANR monitor and the ANR check on, reports a stalled main
 * thread. The test stalls its own thread and waits for the ANR upload.
 */
package com.bytedance.ttgame.module.crash;

import static org.junit.Assert.assertTrue;

import com.bytedance.crash.CrashType;
import com.bytedance.crash.upload.CrashUploadHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// A sandbox of its own (see CrashServiceTest), so that this config with the ANR switches on is the
// one CrashService sets up with.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bytedance.crash.runtime")
public class CrashServiceAnrTest {
    /**
     * It is static and copy-on-write because the upload handler adds to it from another thread
     * while the test reads it.
     */
    static final List<JSONObject> anrs = new CopyOnWriteArrayList<>();

    @Test
    public void stalledMainThreadIsReportedAsAnr() throws Exception {
        CrashService.getInstance().init(RuntimeEnvironment.getApplication(), new CrashInitConfig.Builder()
                .serverRegion(20).enableNewAnrMonitor(true).enableAnrCheck(true)
                .crashUploadHandler(new CrashUploadHandler() {
                    @Override
                    public void afterUploadOne(CrashType type, CrashInfo info) {
                        if (type == CrashType.ANR) {
                            anrs.add(info.getDataJson());
                        }
                    }
                }).build());
        // The test runs on the main thread: waiting here without idling its looper stalls it.
        for (int i = 0; i < 1000 && anrs.isEmpty(); i++) {
            Thread.sleep(10);
        }
        // The wait before this is up to 1000 sleeps of 10 ms, about ten seconds. If no ANR
        // arrives, get(0) fails with an index error instead of an assertion message. The stack is
        // the stalled main thread's, so it names this method.
        assertTrue(anrs.get(0).getString("stack").contains("stalledMainThreadIsReportedAsAnr"));
    }
}
