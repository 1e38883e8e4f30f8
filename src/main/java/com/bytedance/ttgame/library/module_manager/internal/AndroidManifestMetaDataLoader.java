/*
 * Reads the application's manifest meta-data through the package manager and keeps, as MetaData
 * pairs, only the entries whose keys start with the gsdk prefix.
 */
package com.bytedance.ttgame.library.module_manager.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the metadata entries from the application's meta-data in the manifest.
 */
public class AndroidManifestMetaDataLoader implements MetaDataLoader {
    private static final String PREFIX = "__gsdk_manifest_";

    private final Context context;

    public AndroidManifestMetaDataLoader(Context context) {
        this.context = context;
    }

    @Override
    public List<MetaData> load() {
        List<MetaData> ret = new ArrayList<>();
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                for (String key : metaData.keySet()) {
                    if (key.startsWith(PREFIX)) {
                        // String.valueOf turns values that are not strings, such as integers or
                        // booleans, into text.
                        ret.add(new MetaData(key, String.valueOf(metaData.get(key))));
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the error is logged and an empty list is returned.
            Logger.logError("manifest metadata: " + e);
        }
        return ret;
    }
}
