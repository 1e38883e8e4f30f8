/*
 * Checks that DeviceInformation.Init sends a device summary through SDKReportClient to a local
 * ReportServer. SDKReportClient is first pointed at that server by a version.xml given as an
 * in-memory stream. The test then takes reports from the server's received queue until one names
 * DeviceInformation. Finally it checks the report's prefix and the model, Android version and
 * screen width the report states.
 */
package com.weltara.sdk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceInformationTest {

    @Test
    public void initReportsTheDeviceToTheReportServer() throws Exception {
        ReportServer server = new ReportServer(0);
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            SharedPreferences launchLog = activity.getSharedPreferences("LaunchLog", Context.MODE_PRIVATE);
            // The reportport written into the xml comes from server.getPort(), not from the 0
            // passed to the constructor.
            SDKReportClient.Init(launchLog, new ByteArrayInputStream(("<root reportip=\"127.0.0.1\" reportport=\"" + server.getPort() + "\"/>").getBytes(StandardCharsets.UTF_8)), "JavaClass2");

            DeviceInformation.Init(activity.getApplicationContext(), activity);

            // Reports other tests made before any Init may come first.
            String report;
            do {
                // Each poll waits up to 10 seconds. A timeout leaves report null and ends the
                // loop.
                report = server.received.poll(10, TimeUnit.SECONDS);
            } while (report != null && !report.contains("DeviceInformation"));
            // A report starts with its kind and then the name passed to SDKReportClient.Init, each
            // followed by '|'.
            assertTrue(report, report.startsWith("Log|JavaClass2|"));
            assertTrue(report, report.contains("model: " + Build.MODEL + ", android: " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")"));
            assertTrue(report, report.contains("screen: " + activity.getResources().getDisplayMetrics().widthPixels + "x"));
        } finally {
            // Closing in finally frees the server even when an assertion fails.
            server.close();
        }
    }
}
