/*
 * Reads the asset gsdk_module_metadata.json fully into memory, parses it as one JSON object and
 * turns each of its keys and values into a MetaData.
 */
package com.bytedance.ttgame.library.module_manager.internal;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads all metadata from one asset file: a JSON object whose keys are the metadata keys.
 * A missing or unreadable file yields no entries.
 */
public class AssetSingleFileMetaDataLoader implements MetaDataLoader {
    private static final String ASSET_NAME = "gsdk_module_metadata.json";

    private final Context context;

    public AssetSingleFileMetaDataLoader(Context context) {
        this.context = context;
    }

    @Override
    public List<MetaData> load() {
        List<MetaData> ret = new ArrayList<>();
        try (InputStream in = context.getAssets().open(ASSET_NAME)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Copies the stream in 4096-byte chunks until read returns -1 at the end.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // The bytes are decoded as UTF-8 before parsing.
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                ret.add(new MetaData(key, json.getString(key)));
            }
        } catch (Exception e) {
            Logger.logVerbose("no metadata asset " + ASSET_NAME + ": " + e);
        }
        return ret;
    }
}
