/*
 * Checks that AppInfo.Init reads the report address, port, channel, debug flag and client version
 * from the shipped version assets. It also checks that Init creates an install UUID, saves it in
 * the LaunchLog preferences and reuses it on a second Init. The second test writes a
 * realversion.xml under the external files dir and expects that copy's version, dots kept, while
 * the client version still comes from the shipped asset.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {
    /**
     * Robolectric gives each test a fresh application, so the LaunchLog preferences and the
     * external files dir start empty in each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initReadsTheVersionAssetsAndKeepsOneInstallUUID() {
        AppInfo.Init(app);

        assertEquals("127.0.0.1", AppInfo.getReportIP());
        assertEquals(30071, AppInfo.getReportPort());
        assertEquals("nil", AppInfo.getChannel());
        assertFalse(AppInfo.isDebugMode());
        // realversion.xml's "1.0.0" loses its dots; with no external copy the external version follows it.
        assertEquals("100", AppInfo.getClientVersion());
        assertEquals("100", AppInfo.getExternalClientVersion());
        String uuid = AppInfo.getInstallUUID();
        // 36 characters is the length of a UUID's canonical text form, 32 hex digits and four
        // hyphens.
        assertEquals(36, uuid.length());
        assertEquals(uuid, app.getSharedPreferences("LaunchLog", Context.MODE_PRIVATE).getString("__Install_UUID__", ""));

        // A second Init must find the saved UUID rather than make a new one.
        AppInfo.Init(app);
        assertEquals(uuid, AppInfo.getInstallUUID());
    }

    @Test
    public void externalRealVersionCopyGivesTheExternalVersionWithItsDots() throws IOException {
        File external = new File(app.getExternalFilesDir(""), "dragon2019/assets/version/android/realversion.xml");
        // mkdirs returns true only when it creates the folder, which proves no external copy
        // existed before this test.
        assertTrue(external.getParentFile().mkdirs());
        try (FileWriter writer = new FileWriter(external)) {
            writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?><root realversion=\"1.0.7\" />");
        }

        AppInfo.Init(app);
        assertEquals("1.0.7", AppInfo.getExternalClientVersion());
        assertEquals("100", AppInfo.getClientVersion());
    }
}
