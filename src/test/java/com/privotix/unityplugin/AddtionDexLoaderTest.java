/*
 * Checks AddtionDexLoader.Load, which copies a named apk asset into the app's data folder, records
 * its MD5 and then tries a dex merge. Each call runs Load against a context whose assets are built
 * for that call. The test then reads the copied file to see whether Load copied the new content or
 * kept the old.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AddtionDexLoaderTest {
    private static final String MD5_A = "0123456789abcdef0123456789abcdef";
    private static final String MD5_B = "fedcba9876543210fedcba9876543210";

    private final Application app = RuntimeEnvironment.getApplication();
    private final File output = new File(app.getApplicationInfo().dataDir, "AdditionDex.apk");

    /** The app as Load sees it, its apk holding the given assets. */
    private Context appWith(final AssetManager assets) {
        // getApplicationContext returns the wrapper itself, so Load still sees the assets given
        // here when it goes through the app context.
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    private void load(Object... assets) throws IOException {
        // TestAssets.of takes alternating names and contents.
        AddtionDexLoader.Load(appWith(TestAssets.of(assets)), "AdditionDex.apk");
    }

    private String output() throws IOException {
        return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void loadCopiesTheApkAndRecordsTheMergeFailure() throws IOException {
        // The MD5 asset is uppercase with a trailing newline; the stored value is expected
        // lowercase and trimmed.
        load("AdditionDex.apk", "dex-1", "AdditionDex.apk.md5", MD5_A.toUpperCase() + "\n");

        assertEquals("dex-1", output());
        assertEquals(MD5_A, Utile.readFromFile(app, "lastOutputApkFileMD5"));
        // The app's class loader on the JVM has no dex path list: the merge fails and the failure
        // is stored, so later loads take the parent-swap way.
        assertFalse(AddtionDexLoader.getNewMechanismError(app).isEmpty());
    }

    @Test
    public void theApkIsCopiedWhenItsMD5ChangesOrWithoutMD5WhenItsSizeChanges() throws IOException {
        load("AdditionDex.apk", "dex-1", "AdditionDex.apk.md5", MD5_A);
        // The MD5 matches the last copy, so the new content is not copied.
        load("AdditionDex.apk", "dex-2", "AdditionDex.apk.md5", MD5_A);
        assertEquals("dex-1", output());
        load("AdditionDex.apk", "dex-2", "AdditionDex.apk.md5", MD5_B);
        assertEquals("dex-2", output());

        // Text that is not an MD5 is not used as one, so size decides: dex-3 and dex-2 are both
        // five bytes, and nothing is copied.
        load("AdditionDex.apk", "dex-3", "AdditionDex.apk.md5", "not an md5");
        assertEquals("dex-2", output());
        // With no MD5 asset at all, dex-33 is six bytes against five, so it is copied.
        load("AdditionDex.apk", "dex-33");
        assertEquals("dex-33", output());

        // Without the asset nothing is done.
        load("Other.apk", "dex-4");
        assertEquals("dex-33", output());
    }
}
