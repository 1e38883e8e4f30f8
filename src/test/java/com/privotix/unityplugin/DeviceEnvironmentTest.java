/*
 * Tests DeviceEnvironment's choice of persistent data path, its writability probe and its SD card
 * check on a Robolectric activity. The resolved path is cached in a static field, so newProcess
 * clears it by reflection before each lookup that must resolve again. The order checked is the
 * path saved in the DeviceSettings preferences, then the external files dir, then the internal
 * files dir, each taken only if it passes the writability probe.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DeviceEnvironmentTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Each test gets a new activity, registered through
        // ActivityInstanceManager.SetupEnvironment before any DeviceEnvironment call.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityInstanceManager.SetupEnvironment(activity);
    }

    /** The resolved path is cached for the process's life: a new process starts with none. */
    static void newProcess() throws Exception {
        // The field is reset to an empty string, and the later lookups show that an empty value
        // makes the path resolve again.
        Field cache = DeviceEnvironment.class.getDeclaredField("mPersistentDataPath");
        cache.setAccessible(true);
        cache.set(null, "");
    }

    @Test
    public void persistentPathIsTheSavedPathThenExternalFilesThenFilesDir() throws Exception {
        SharedPreferences settings = activity.getSharedPreferences("DeviceSettings", Context.MODE_PRIVATE);
        File saved = new File(activity.getFilesDir(), "saved");
        assertTrue(saved.mkdirs());
        // commit writes synchronously, so the saved path is stored before the lookup reads it.
        settings.edit().putString("__x__PersistPath_x__KEY__", saved.getPath()).commit();
        newProcess();
        assertEquals(saved.getPath(), DeviceEnvironment.GetPersistentDataPath());
        // The assets path is the persistent path plus /dragon2019/assets/, trailing slash
        // included, so file names are appended to it directly.
        assertEquals(saved.getPath() + "/dragon2019/assets/", DeviceEnvironment.GetPersistentAssetsDataPath());

        // The saved path is no longer writable: the external files dir is taken and saved.
        assertTrue(saved.delete());
        // With the cache cleared, the fallback result is written back under the same preference
        // key, as the next assertion checks.
        newProcess();
        String external = activity.getExternalFilesDir("").getAbsolutePath();
        assertEquals(external, DeviceEnvironment.GetPersistentDataPath());
        assertEquals(external, settings.getString("__x__PersistPath_x__KEY__", ""));

        // Neither is writable (the external dir stands as a plain file): the files dir.
        File externalDir = new File(external);
        // Putting an ordinary file where the external dir was means no probe file can be made
        // inside it.
        assertTrue(externalDir.delete() && externalDir.createNewFile());
        newProcess();
        assertEquals(activity.getFilesDir().getAbsolutePath(), DeviceEnvironment.GetPersistentDataPath());
    }

    @Test
    public void pathIsWriteableOnlyWhenAProbeFileCanBeMade() {
        assertTrue(DeviceEnvironment.IsPathWriteable(activity.getFilesDir().getPath()));
        // A folder that does not exist fails the probe, as do an empty path and a null one.
        assertFalse(DeviceEnvironment.IsPathWriteable(new File(activity.getFilesDir(), "missing").getPath()));
        assertFalse(DeviceEnvironment.IsPathWriteable(""));
        assertFalse(DeviceEnvironment.IsPathWriteable(null));
    }

    @Test
    public void sdCardStatusIsTrueOnlyWhenMounted() {
        // ShadowEnvironment sets what Environment.getExternalStorageState returns, and only
        // MEDIA_MOUNTED gives true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(DeviceEnvironment.checkSDCardStatus());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(DeviceEnvironment.checkSDCardStatus());
    }
}
