/*
 * Checks the format of SDKReportClient reports and that Init takes the report server's address and
 * port from a version.xml stream. Each report must reach the local ReportServer as
 * kind|name|install UUID|text, with the UUID taken from the __Install_UUID__ preference. Reports
 * must arrive in the order they were sent, including one sent after a second Init.
 */
package com.weltara.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SDKReportClientTest {

    private static InputStream versionXml(String root) {
        // Adds the XML declaration, so each test passes only the root element.
        return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + root).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void reportsReachTheServerThatVersionXmlNames() throws Exception {
        ReportServer server = new ReportServer(0);
        try {
            SharedPreferences launchLog = RuntimeEnvironment.getApplication().getSharedPreferences("LaunchLog", Context.MODE_PRIVATE);
            // commit() writes synchronously, so the UUID is stored before Init and the reports
            // read it.
            launchLog.edit().putString("__Install_UUID__", "uuid-1").commit();
            SDKReportClient.Init(launchLog, versionXml("<root reportip=\"127.0.0.1\" reportport=\"" + server.getPort() + "\" channel=\"nil\"/>"), "JavaClass2");

            SDKReportClient.SendError("CopySdcardFile failed");
            HashMap<String, String> muf = new HashMap<>();
            muf.put("methodName", "onCreate");
            // The expected report kind is "MUF-" plus the first argument, with the map sent as the
            // JSON object {"methodName":"onCreate"}.
            SDKReportClient.MUFSend("Java", muf);
            // A version.xml without a port keeps the server read before.
            SDKReportClient.Init(launchLog, versionXml("<root reportip=\"127.0.0.2\"/>"), "JavaClass2");
            SDKReportClient.SendLog("Enter Application");

            // Reports that other tests made before any Init go out first.
            String first;
            do {
                // Skips the reports that came before the error report. Each poll waits up to 10
                // seconds.
                first = server.received.poll(10, TimeUnit.SECONDS);
            } while (first != null && !first.endsWith("|CopySdcardFile failed"));
            assertEquals("Error|JavaClass2|uuid-1|CopySdcardFile failed", first);
            // The next two polls expect the MUF report and then the log report, in the order they
            // were sent.
            assertEquals("MUF-Java|JavaClass2|uuid-1|{\"methodName\":\"onCreate\"}", server.received.poll(10, TimeUnit.SECONDS));
            assertEquals("Log|JavaClass2|uuid-1|Enter Application", server.received.poll(10, TimeUnit.SECONDS));
        } finally {
            server.close();
        }
    }
}
