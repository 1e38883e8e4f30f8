/*
 * Packs test files into zip bytes and turns a list of asset names and contents into a temporary
 * apk opened by a fresh AssetManager. AssetsActivity returns whatever manager a test stores in its
 * static field, so code calling getAssets reads those files. A test builds the manager with of and
 * assigns it to AssetsActivity.assets before the activity reads its assets.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.res.AssetManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Assets that the game's build ships (engine data, native libraries as .bytes, the extra dex apk)
 * and this project does not: a test packs small files of its own into an asset-only apk and opens
 * it as the AssetManager the code reads.
 */
final class TestAssets {
    private TestAssets() {
    }

    /** namesAndContents: name, then a String or byte[] content, for each entry. */
    static byte[] zip(Object... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments are read in pairs; an odd count throws ArrayIndexOutOfBoundsException at i
            // + 1.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                Object content = namesAndContents[i + 1];
                zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                // String content is written as UTF-8; content that is neither a String nor a
                // byte[] throws ClassCastException.
                zip.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The assets named, as an apk holds them (under assets/). Robolectric lists an asset folder
     * with everything below it, not only its children; an entry for each folder puts the folder
     * in the list before what it holds, so code that walks the tree finds it made.
     */
    static AssetManager of(Object... namesAndContents) throws IOException {
        // The TreeMap sorts names, so "assets/lib/" precedes "assets/lib/x.bytes", and repeated
        // names collapse, with the last value kept.
        Map<String, Object> entries = new TreeMap<>();
        for (int i = 0; i < namesAndContents.length; i += 2) {
            String name = "assets/" + namesAndContents[i];
            // For "lib/x.bytes" this adds "assets/" and "assets/lib/" with empty content before
            // the file entry itself.
            for (int slash = name.indexOf('/'); slash >= 0; slash = name.indexOf('/', slash + 1)) {
                entries.put(name.substring(0, slash + 1), "");
            }
            entries.put(name, namesAndContents[i + 1]);
        }
        // Rebuilds the flat name and content array in sorted order for zip.
        namesAndContents = new Object[entries.size() * 2];
        int i = 0;
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            namesAndContents[i++] = entry.getKey();
            namesAndContents[i++] = entry.getValue();
        }
        File apk = File.createTempFile("assets", ".apk", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(zip(namesAndContents));
        }
        AssetManager assets = new AssetManager();
        // Registers the apk so that asset reads resolve against its assets/ folder.
        assets.addAssetPath(apk.getPath());
        return assets;
    }

    /** An activity of the game whose apk holds the assets set in {@link #assets}. */
    public static class AssetsActivity extends Activity {
        /**
         * Static and shared by every instance until reassigned; getAssets returns null if no test
         * has set it.
         */
        static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets;
        }
    }
}
