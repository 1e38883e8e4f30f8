/*
 * Robolectric tests for the helpers in Utile, AndroidUtile and DirectoryUtil. They cover the debug
 * switch that gates LogDebug, round trips through shared preferences and cache files, MD5 digests
 * of text and files, the tag an activity intent carries, and recursive directory copy and delete.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtileTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setDebugTurnsTheGuardedLogsOnAndOff() {
        // Only the message logged while debug is on may reach ShadowLog. After SetDebug(false),
        // LogDebug must log nothing, so the tag ends up with exactly one entry, "on".
        AndroidUtile.SetDebug(true);
        assertTrue(Utile.isDebug());
        Utile.LogDebug("UtileTest", "on");
        AndroidUtile.SetDebug(false);
        Utile.LogDebug("UtileTest", "off");
        assertEquals(1, ShadowLog.getLogsForTag("UtileTest").size());
        assertEquals("on", ShadowLog.getLogsForTag("UtileTest").get(0).msg);
    }

    @Test
    public void sharedPreferencesReadBackWhatWasSet() {
        // A key that was never set reads as "0" through the two-argument overload. The
        // three-argument overload below takes its default explicitly.
        assertEquals("0", Utile.GetSharedPreferences(app, "__LastLaunchVersion__"));
        Utile.SetSharedPreferences(app, "__LastLaunchVersion__", "100", true);
        assertEquals("100", Utile.GetSharedPreferences(app, "__LastLaunchVersion__", ""));
    }

    @Test
    public void saveToCacheFileIsReadByReadFromCacheFile() {
        // The saved "crash\r\nstack" reads back line by line, with each line ending in a plain \n,
        // so the \r is gone.
        assertTrue(Utile.saveToCacheFile(app, "crash\r\nstack", "gpm_crash.txt"));
        assertEquals("crash\nstack\n", Utile.readFromCacheFile(app, "gpm_crash.txt", true));
        // After a read with true, a second read with false gives "", so a read with true consumes
        // what the file held.
        assertEquals("", Utile.readFromCacheFile(app, "gpm_crash.txt", false));
    }

    @Test
    public void md5OfTextAndOfFileAreUppercaseHex() throws IOException {
        // The expected digest is the MD5 of "abc" in uppercase hex. The file below holds the same
        // three bytes and must give the same digest.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Utile.MD5("abc"));
        File file = new File(app.getFilesDir(), "abc.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("abc");
        }
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Utile.FileMD5(file.getPath(), new byte[2]));
        // A missing file gives "" rather than an exception.
        assertEquals("", Utile.FileMD5(new File(app.getFilesDir(), "missing").getPath(), null));
    }

    @Test
    public void sendTag2ActivityCarriesTheTagAndExtraTagAndTheTagReadsBack() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // The tag 3000 must come back from GetBuddleTag on the started intent. The extra tag
        // "__ReStart__" must arrive as a boolean true extra, and FLAG_ACTIVITY_SINGLE_TOP must be
        // set.
        Utile.SendTag2Activity(act, 3000, Activity.class, "__ReStart__");

        Intent sent = shadowOf(act).getNextStartedActivity();
        assertTrue(sent.getBooleanExtra("__ReStart__", false));
        assertTrue((sent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertEquals(3000, Utile.GetBuddleTag(sent));
        // An intent with no tag extra reads as 0.
        assertEquals(0, Utile.GetBuddleTag(new Intent()));

        Activity tagged = Robolectric.buildActivity(Activity.class, new Intent().putExtra(Utile.ACTIVITY_TAG, 55)).get();
        Utile.ResetBuddleTag(tagged);
        // An activity started with ACTIVITY_TAG 55 reports -1 once ResetBuddleTag has run.
        assertEquals(-1, Utile.GetBuddleTag(tagged));
    }

    @Test
    public void directoryCopyAndDeleteWorkOnTreesAndThrowOnFailure() throws IOException {
        File source = new File(app.getFilesDir(), "UnityData");
        // The file lies two folders deep, so the copy must recurse.
        new File(source, "Data/Managed").mkdirs();
        Files.write(new File(source, "Data/Managed/a.bytes").toPath(), new byte[]{1, 2, 3});
        File target = new File(app.getFilesDir(), "UnityData_NEW");

        DirectoryUtil.CopyDirectory(source, target);
        // A length of 3 shows the file's bytes were copied and not just its name.
        assertEquals(3, new File(target, "Data/Managed/a.bytes").length());
        DirectoryUtil.DeleteDirectory(target);
        assertFalse(target.exists());
        // Deleting a folder that is already gone must not throw.
        DirectoryUtil.DeleteDirectory(target);

        try {
            // A missing source must raise IOException.
            DirectoryUtil.CopyDirectory(new File(app.getFilesDir(), "missing"), target);
            fail("copying a missing folder must throw");
        } catch (IOException expected) {
        }
    }
}
