/*
 * Tests FileUtile's reads of apk assets, its folder delete, and its asynchronous unzip, which
 * reports to a Unity object and method through UnityMessages when done. The asset manager is a
 * static set through SetAssetManager, so each test sets it first. The unzip runs off the main
 * thread and its result reaches Unity only when the main looper runs. awaitUnity, and the loop in
 * the back-to-back test, drive the looper by hand while polling the recorded messages.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.unity3d.player.UnityMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FileUtileTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Runs the main looper until the unzip thread's message has reached Unity. */
    private static String awaitUnity(String method) throws InterruptedException {
        // Polling gives up after 10 seconds, and the caller then gets null.
        long end = System.currentTimeMillis() + 10000;
        while (UnityMessages.last("ResManager", method) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // idle runs whatever the unzip thread has posted to the main looper so far.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return UnityMessages.last("ResManager", method);
    }

    @Test
    public void unzipResToFolderUnpacksTheAssetZipAndTellsUnity() throws Exception {
        FileUtile.SetAssetManager(TestAssets.of("res/ui.zip",
                TestAssets.zip("ui/", "", "ui/atlas/main.txt", "atlas", "ui/font.txt", "font")));
        File folder = new File(activity.getFilesDir(), "res");

        FileUtile.UnzipResToFolder(activity, "res/ui.zip", folder.getPath(), "ResManager", "OnUnzipped");

        // An empty message means success.
        assertEquals("", awaitUnity("OnUnzipped"));
        assertEquals("atlas", new String(Files.readAllBytes(new File(folder, "ui/atlas/main.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("font", new String(Files.readAllBytes(new File(folder, "ui/font.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void unzipTellsUnityTheFailureWhenTheAssetIsMissingOrCorruptOrNoAssetManagerIsSet() throws Exception {
        byte[] big = new byte[20000];
        // Seeded random bytes barely compress, so the zip is about 20000 bytes long, and cutting
        // it in half ends it inside the entry's data with no central directory.
        new Random(1).nextBytes(big);
        byte[] zip = TestAssets.zip("big.bytes", big);
        FileUtile.SetAssetManager(TestAssets.of("other.zip", TestAssets.zip("a.txt", "a"),
                "cut.zip", Arrays.copyOf(zip, zip.length / 2)));
        FileUtile.UnzipResToFolder(activity, "missing.zip", activity.getFilesDir().getPath(), "ResManager", "OnMissing");
        // A missing asset and a truncated zip both report 3.
        assertEquals("3", awaitUnity("OnMissing"));
        FileUtile.UnzipResToFolder(activity, "cut.zip", activity.getFilesDir().getPath(), "ResManager", "OnCut");
        assertEquals("3", awaitUnity("OnCut"));

        // With no asset manager the report is 1 and nothing is written, even though other.zip
        // exists.
        FileUtile.SetAssetManager(null);
        FileUtile.UnzipResToFolder(activity, "other.zip", activity.getFilesDir().getPath(), "ResManager", "OnNoManager");
        assertEquals("1", awaitUnity("OnNoManager"));
        assertFalse(new File(activity.getFilesDir(), "a.txt").exists());
    }

    @Test
    public void twoUnzipsBackToBackEachTellTheirOwnTargetAndTheDialogStaysUntilTheLast() throws Exception {
        FileUtile.SetAssetManager(TestAssets.of("a.zip", TestAssets.zip("a.txt", "a"), "b.zip", TestAssets.zip("b.txt", "b")));
        FileUtile.UnzipResToFolder(activity, "a.zip", activity.getFilesDir().getPath(), "ResManager", "OnA");
        FileUtile.UnzipResToFolder(activity, "b.zip", activity.getFilesDir().getPath(), "ResManager", "OnB");
        // The dialog checked is the latest one shown after both calls.
        Dialog dialog = ShadowDialog.getLatestDialog();
        long end = System.currentTimeMillis() + 10000;
        for (int told = 1; told <= 2; told++) {
            while (UnityMessages.sent().size() < told && System.currentTimeMillis() < end) {
                Thread.sleep(10);
                // runOneTask runs one main-looper task at a time, so the dialog can be checked
                // right after the first message and again after the second.
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // The dialog is still up after the first message and gone after the second.
            assertEquals(told == 1, dialog.isShowing());
        }
        assertEquals("", UnityMessages.last("ResManager", "OnA"));
        assertEquals("", UnityMessages.last("ResManager", "OnB"));
    }

    @Test
    public void assetReadsGiveSizeExistenceAndBytesAndTreatEmptyAsMissing() throws Exception {
        FileUtile.SetAssetManager(activity.getAssets());
        // The expected bytes come from the project's src/main/assets, the files the activity's
        // asset manager serves under Robolectric.
        byte[] versionXml = Files.readAllBytes(new File("src/main/assets/version/android/version.xml").toPath());
        assertEquals(versionXml.length, FileUtile.GetFileSize("version/android/version.xml"));
        assertTrue(FileUtile.IsFileExist("version/android/version.xml"));
        assertArrayEquals(versionXml, FileUtile.ReadFile("version/android/version.xml"));

        // A zero-length asset counts as missing: IsFileExist is false and ReadFile gives null,
        // just as for an absent asset, whose size reads as 0.
        FileUtile.SetAssetManager(TestAssets.of("empty.bytes", ""));
        assertFalse(FileUtile.IsFileExist("empty.bytes"));
        assertNull(FileUtile.ReadFile("empty.bytes"));
        assertEquals(0, FileUtile.GetFileSize("missing.bytes"));
        assertFalse(FileUtile.IsFileExist("missing.bytes"));
        assertNull(FileUtile.ReadFile("missing.bytes"));

        FileUtile.SetAssetManager(null);
        // ReadFile gives null when no asset manager is set.
        assertNull(FileUtile.ReadFile("version/android/version.xml"));
    }

    @Test
    public void deleteFolderRemovesTheTreeAndIgnoresAMissingOne() throws Exception {
        File folder = new File(activity.getFilesDir(), "dragon2019/assets/lua");
        assertTrue(folder.mkdirs());
        assertTrue(new File(folder, "logic.unity3d").createNewFile());

        FileUtile.DeleteFolder(new File(activity.getFilesDir(), "dragon2019").getPath());
        assertFalse(new File(activity.getFilesDir(), "dragon2019").exists());
        // Deleting a folder that is already gone must not throw.
        FileUtile.DeleteFolder(new File(activity.getFilesDir(), "dragon2019").getPath());
    }
}
