package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The launcher: data preparation (7z extraction or asset copy), then the hand-over to Unity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    static final String METADATA = "UnityData/Managed/Metadata/global-metadata.dat";
    static final String LOGIC = "comlibs/arm64-v8a/liblogic.bytes";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        newProcessState();
    }

    /** What a new process of the app starts with: no archive found yet, not exiting, no path. */
    static void newProcessState() throws Exception {
        pending.clear();
        Utile.kZ7RESOURCE_COUNT = 0;
        Utile.Z7RESOURCE_NAME = "Resources.dat";
        set(Utile.class, "mIsExiting", false);
        set(DeviceEnvironment.class, "mPersistentDataPath", "");
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Adds the assets to the app's apk, as the game's build ships them. */
    static void ship(Object... namesAndContents) throws IOException {
        for (int i = 0; i < namesAndContents.length; i += 2) {
            namesAndContents[i] = "assets/" + namesAndContents[i];
        }
        File apk = File.createTempFile("assets", ".apk");
        Files.write(apk.toPath(), TestAssets.zip(namesAndContents));
        RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getPath());
    }

    /** A 7z archive holding each named text. */
    static byte[] sevenZip(String... namesAndTexts) throws IOException {
        File file = File.createTempFile("resources", ".7z");
        try (SevenZOutputFile out = new SevenZOutputFile(file)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(namesAndTexts[i]);
                out.putArchiveEntry(entry);
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeArchiveEntry();
            }
        }
        return Files.readAllBytes(file.toPath());
    }

    /** The launcher, started as the intent (null: a tap on the icon) starts it. */
    static ActivityController<MobaGameMainActivityWithExtractor> launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        if (intent == null) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        return Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class, intent).setup();
    }

    /** The next start of the Unity activity, running the main looper and waiting up to the time. */
    static Intent unityStarted(long millis) throws InterruptedException {
        return started(MobaGameUnityActivity.class, millis);
    }

    /** Activities started and not yet taken by started(). */
    private static final List<Intent> pending = new ArrayList<>();

    /** The next start of an activity of that class; null when none comes within the time. */
    static Intent started(Class<?> activity, long millis) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                pending.add(intent);
            }
            for (Intent intent : pending) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                    pending.remove(intent);
                    return intent;
                }
            }
        }
        return null;
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void firstLaunchExtractsTheArchiveWithProgressThenStartsUnity() throws Exception {
        ship("Resources.dat", sevenZip(METADATA, "metadata", LOGIC, "logic"));
        MobaGameMainActivityWithExtractor launcher = launch(null).get();
        assertNotNull(launcher.findViewById(R.id.extrator_parent));

        Intent unity = unityStarted(20_000);
        assertEquals(400, unity.getIntExtra("__ACTIVITY_TAG_", 0));
        assertEquals("100%", ((TextView) launcher.findViewById(R.id.progress_number_label)).getText().toString());
        assertEquals(10000, ((ImageView) launcher.findViewById(R.id.progress_bar)).getDrawable().getLevel());
        String data = DeviceEnvironment.GetPersistentAssetsDataPath();
        assertEquals("metadata", read(data + METADATA));
        assertEquals("logic", read(data + LOGIC));
        assertTrue(new File(data + "_extractor_2019_").exists());
        assertTrue(new File(data + "onceflag.dat").exists());
        assertEquals(read(data + "version/android/realversion.xml"), new String(app.getAssets().open("version/android/realversion.xml").readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("1.0.0", Utile.GetSharedPreferences(launcher, "__LastLaunchVersion__", ""));
    }

    @Test
    public void aMultiPartSetExtractsEveryPart() throws Exception {
        ship("Resources2-1.dat", sevenZip(METADATA, "metadata"), "Resources2-2.dat", sevenZip(LOGIC, "logic"));
        launch(null);

        assertEquals(400, unityStarted(20_000).getIntExtra("__ACTIVITY_TAG_", 0));
        String data = DeviceEnvironment.GetPersistentAssetsDataPath();
        assertEquals("metadata", read(data + METADATA));
        assertEquals("logic", read(data + LOGIC));
    }

    @Test
    public void aSecondLaunchFindsTheFlagsAndStartsUnityAtOnce() throws Exception {
        ship("Resources.dat", sevenZip(METADATA, "metadata", LOGIC, "logic"));
        launch(null);
        assertNotNull(unityStarted(20_000));

        newProcessState();
        MobaGameMainActivityWithExtractor second = launch(null).get();
        Intent unity = shadowOf(app).getNextStartedActivity();
        assertEquals(MobaGameUnityActivity.class.getName(), unity.getComponent().getClassName());
        assertNull(second.findViewById(R.id.extrator_parent));
    }

    @Test
    public void aCorruptArchiveShowsTheNoSpacePromptAndStartsNothing() throws Exception {
        ship("Resources.dat", "not a 7z archive".getBytes(StandardCharsets.UTF_8));
        launch(null);
        for (long end = System.currentTimeMillis() + 10_000; ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.SpaceTips), ((TextView) prompt.findViewById(R.id.tvContent)).getText().toString());
        assertEquals(app.getString(R.string.SpaceTips), ShadowToast.getTextOfLatestToast());
        assertNull(unityStarted(1_000));
        assertFalse(new File(DeviceEnvironment.GetPersistentAssetsDataPath() + "_extractor_2019_").exists());

        prompt.findViewById(R.id.btnPositive).performClick();
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void withoutArchivesTheLauncherCopiesTheDataThenStartsUnity() throws Exception {
        MobaGameMainActivityWithExtractor launcher = launch(null).get();

        assertEquals(400, unityStarted(5_000).getIntExtra("__ACTIVITY_TAG_", 0));
        String data = DeviceEnvironment.GetPersistentAssetsDataPath();
        assertTrue(new File(data + "UnityData/placeholder.txt").exists());
        assertTrue(new File(data + "_Copy_XML_V1_").exists());
        assertTrue(new File(data + "version/android/realversion.xml").exists());
        assertEquals("1.0.0", Utile.GetSharedPreferences(launcher, "__LastLaunchVersion__", ""));
    }

    @Test
    public void anArchivePackedAsANativeLibraryIsExtractedThenUnityStarts() throws Exception {
        File lib = new File(app.getFilesDir(), "lib");
        lib.mkdirs();
        Files.write(new File(lib, "libResources.so").toPath(), sevenZip(METADATA, "metadata"));
        app.getApplicationInfo().nativeLibraryDir = lib.getPath();
        launch(null);

        assertEquals(400, unityStarted(20_000).getIntExtra("__ACTIVITY_TAG_", 0));
        assertEquals("metadata", read(DeviceEnvironment.GetPersistentAssetsDataPath() + METADATA));
    }

    @Test
    public void aDeepLinkReachesTheUnityActivityOnce() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("renmeriocity://event?id=7")).addCategory(Intent.CATEGORY_BROWSABLE);
        view.setComponent(app.getPackageManager().resolveActivity(view, 0).activityInfo.getComponentName());
        launch(view);
        Intent unity = unityStarted(5_000);
        assertEquals("renmeriocity://event?id=7", unity.getStringExtra("__DEEP_LINK_TAG_"));

        Robolectric.buildActivity(MobaGameUnityActivity.class, unity).setup();
        assertEquals("renmeriocity://event?id=7", MobaGameUnityActivity.GetDeepLinkUrl());
        assertEquals("renmeriocity://event?id=7", MobaGameUnityActivity.getDeepLinkURI());
        assertEquals("", MobaGameUnityActivity.getDeepLinkURI());
    }

    @Test
    public void pushTagsArmAndRemovePushesAndTag600EndsTheProcess() throws Exception {
        ActivityController<MobaGameMainActivityWithExtractor> launcher = launch(null);
        assertNotNull(unityStarted(5_000));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);

        for (String name : new String[] {"a", "b"}) {
            launcher.newIntent(tag(30001).putExtra("name", name).putExtra("delay", "60").putExtra("title", "t").putExtra("body", "b"));
            assertEquals(700, unityStarted(1_000).getIntExtra("__ACTIVITY_TAG_", 0));
        }
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        launcher.newIntent(tag(30002).putExtra("PushName", "a"));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        launcher.newIntent(tag(30003));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        launcher.newIntent(tag(600));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    private Intent tag(int tag) {
        return new Intent(app, MobaGameMainActivityWithExtractor.class).putExtra("__ACTIVITY_TAG_", tag);
    }
}
