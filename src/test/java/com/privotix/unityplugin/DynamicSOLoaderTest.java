/*
 * Tests how DynamicSOLoader moves native libraries between the apk assets, the persistent assets
 * folder and the app's library folder. launch builds an activity whose assets come from
 * TestAssets, points FileUtile at them, clears the cached persistent path and creates the
 * persistent assets folder. setUp gives an apk holding one arm64-v8a library and picks
 * architecture 3, under which every path here resolves to arm64-v8a. A copy into the library
 * folder is skipped while the source's MD5 matches the one stored by the last copy, and the tests
 * read that stored value through Utile.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.AssetManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DynamicSOLoaderTest {
    private Activity activity;
    private String assetsPath;

    /** The game's activity as the launcher sets it up, its apk holding the given assets. */
    private void launch(AssetManager apkAssets) throws Exception {
        // The asset manager goes into a static before the activity is built, so the activity is
        // created serving it.
        TestAssets.AssetsActivity.assets = apkAssets;
        activity = Robolectric.buildActivity(TestAssets.AssetsActivity.class).setup().get();
        ActivityInstanceManager.SetupEnvironment(activity);
        FileUtile.SetAssetManager(activity.getAssets());
        // Clearing the cached path makes GetPersistentAssetsDataPath resolve against this activity
        // and not against an earlier test's activity.
        DeviceEnvironmentTest.newProcess();
        assetsPath = DeviceEnvironment.GetPersistentAssetsDataPath();
        new File(assetsPath).mkdirs();
    }

    @Before
    public void setUp() throws Exception {
        launch(TestAssets.of("comlibs/arm64-v8a/libapk.bytes", "apk-so"));
        // With architecture 3, libraries are looked up under comlibs/arm64-v8a, where setUp's apk
        // asset and the tests' files are placed.
        DynamicSOLoader.SetCPUArchitecture(3);
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void cpuArchitectureNamesTheLibraryFolder() {
        assertTrue(DynamicSOLoader.SetCPUArchitecture(1));
        assertEquals(1, DynamicSOLoader.GetCPUArchitecture());
        assertEquals("/x86/", DynamicSOLoader.GetPrefixFolderNameByPlatform());
        assertTrue(DynamicSOLoader.SetCPUArchitecture(2));
        assertEquals("/armeabi-v7a/", DynamicSOLoader.GetPrefixFolderNameByPlatform());
        // A value outside the known architectures is refused and leaves the previous one, 2, in
        // place.
        assertFalse(DynamicSOLoader.SetCPUArchitecture(4));
        assertEquals(2, DynamicSOLoader.GetCPUArchitecture());
    }

    @Test
    public void copySOToApplibCopiesFromTheReadWriteFolderOnceItsMD5Changes() throws Exception {
        File source = new File(assetsPath + "comlibs/arm64-v8a/librw.bytes");
        write(source, "so-v1");
        // GetApplibPath gives the file in the library folder that CopySOToApplib writes for this
        // name.
        String applib = DynamicSOLoader.GetApplibPath(activity, "librw");

        assertTrue(DynamicSOLoader.CopySOToApplib("librw", activity));
        assertEquals("so-v1", read(applib));
        // The source's MD5, lower-cased, is stored by Utile under a key made of the MD5 of the
        // target path followed by _lastCopyFileMD5.
        assertEquals(Utile.FileMD5(source.getPath(), null).toLowerCase(),
                Utile.readFromFile(activity, Utile.MD5(applib) + "_lastCopyFileMD5"));

        // Same source as last copied: the copy is skipped, whatever the target holds.
        write(new File(applib), "so-XX");
        // A skipped copy still reports true.
        assertTrue(DynamicSOLoader.CopySOToApplib("librw", activity));
        assertEquals("so-XX", read(applib));

        write(source, "so-v2");
        // The changed source has a new MD5, so the copy runs again and overwrites the altered
        // target.
        assertTrue(DynamicSOLoader.CopySOToApplib("librw", activity));
        assertEquals("so-v2", read(applib));
    }

    @Test
    public void copySOToApplibFallsBackToTheApkAssetAndFailsWithNeither() throws Exception {
        // There is no libapk.bytes in the persistent folder, so the copy is taken from the apk's
        // comlibs asset.
        assertTrue(DynamicSOLoader.CopySOToApplib("libapk", activity));
        assertEquals("apk-so", read(DynamicSOLoader.GetApplibPath("libapk")));
        // The apk fallback leaves m_iCopySoToApplibErrorCode at 10. With no source anywhere it
        // reads 100 and the call returns false.
        assertEquals(10, DynamicSOLoader.m_iCopySoToApplibErrorCode);

        assertFalse(DynamicSOLoader.CopySOToApplib("libnone", activity));
        assertEquals(100, DynamicSOLoader.m_iCopySoToApplibErrorCode);
    }

    @Test
    public void copySOToReadWriteCopiesTheApkAssetIntoThePersistentPath() throws Exception {
        // The comlibs folders stand there once CheckIfCopyUnityIL2CPPAssets has run.
        assertTrue(new File(assetsPath + "comlibs/arm64-v8a").mkdirs());

        // The apk asset lands as comlibs/arm64-v8a/libapk.bytes under the persistent assets path,
        // and a name the apk lacks gives false.
        assertTrue(DynamicSOLoader.CopySOToReadWrite("libapk", activity));
        assertEquals("apk-so", read(assetsPath + "comlibs/arm64-v8a/libapk.bytes"));
        assertFalse(DynamicSOLoader.CopySOToReadWrite("libnone", activity));
    }

    @Test
    public void loadSOCopiesTriesToLoadAndDeletesTheApplibCopy() throws Exception {
        // Text that is not an ELF file cannot load, and LoadSO returns without throwing.
        write(new File(assetsPath + "comlibs/arm64-v8a/libload.bytes"), "not an elf");
        String applib = DynamicSOLoader.GetApplibPath(activity, "libload");

        // On the JVM the file does not load; the copy is made and removed all the same.
        DynamicSOLoader.LoadSO("libload", activity);
        // The library-folder copy is deleted after the load attempt, but the stored MD5, 32 hex
        // characters, stays for the next copy check.
        assertFalse(new File(applib).exists());
        assertEquals(32, Utile.readFromFile(activity, Utile.MD5(applib) + "_lastCopyFileMD5").length());
    }

    @Test
    public void copyUnityIL2CPPLibResourcesCopiesTheLibrariesIntoThePersistentPath() throws Exception {
        File nativeLibraryDir = new File(activity.getFilesDir(), "lib");
        write(new File(nativeLibraryDir, "liblogic.so"), "logic");
        write(new File(nativeLibraryDir, "libsymbolmap.so"), "symbols");
        // Pointing nativeLibraryDir at this folder makes CopyUnityIL2CPPLibResources read the two
        // files written above.
        activity.getApplicationInfo().nativeLibraryDir = nativeLibraryDir.getPath();

        DynamicSOLoader.CopyUnityIL2CPPLibResources(activity);
        // Without the engine library the architecture is unknown, so the per-architecture file
        // names are empty and each library lands on its folder's name.
        assertEquals("logic", read(assetsPath + "comlibs"));
        // libsymbolmap.so ends up under the UnityData/Managed name in the same way.
        assertEquals("symbols", read(assetsPath + "UnityData/Managed"));
    }

    @Test
    public void checkIfCopyUnityIL2CPPAssetsCopiesTheAssetTreesOnceAndMarksIt() throws Exception {
        // A fresh launch whose apk holds one file from each asset tree the copy covers, plus the
        // top-level init.unity3d.
        launch(TestAssets.of(
                "UnityData/data.unity3d", "data",
                "UnityData/Managed/Metadata/global-metadata.dat", "metadata",
                "comlibs/arm64-v8a/liblogic.bytes", "logic",
                "lua/logic.unity3d", "lua",
                "Document/Document.unity3d", "document",
                "init.unity3d", "init",
                "BytesData/Bytes.unity3d", "bytes"));

        assertTrue(DynamicSOLoader.CheckIfCopyUnityIL2CPPAssets(activity, true));
        assertEquals("data", read(assetsPath + "UnityData/data.unity3d"));
        assertEquals("metadata", read(assetsPath + "UnityData/Managed/Metadata/global-metadata.dat"));
        assertEquals("logic", read(assetsPath + "comlibs/arm64-v8a/liblogic.bytes"));
        assertEquals("lua", read(assetsPath + "lua/logic.unity3d"));
        assertEquals("document", read(assetsPath + "Document/Document.unity3d"));
        assertEquals("init", read(assetsPath + "init.unity3d"));
        assertEquals("bytes", read(assetsPath + "BytesData/Bytes.unity3d"));
        // The _Copy_IL2CPP_ marker in the persistent assets folder records a finished copy.
        assertTrue(new File(assetsPath + "_Copy_IL2CPP_").exists());

        // Once the marker exists, a call with false returns false.
        assertFalse(DynamicSOLoader.CheckIfCopyUnityIL2CPPAssets(activity, false));
    }

    @Test
    public void checkIfCopyUnityIL2CPPAssetsFailsWithoutUnityDataAndLeavesNoMarker() throws Exception {
        // A marker is placed first so the test can show that the failed copy removes it.
        assertTrue(new File(assetsPath + "_Copy_IL2CPP_").createNewFile());

        // setUp's apk has no UnityData tree, so the copy fails.
        assertFalse(DynamicSOLoader.CheckIfCopyUnityIL2CPPAssets(activity, true));
        assertFalse(new File(assetsPath + "_Copy_IL2CPP_").exists());
    }
}
