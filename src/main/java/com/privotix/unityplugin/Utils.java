/*
 * Two unrelated static helpers: a one-level JSON-to-map conversion, and an asset-to-file copy that
 * SevenZipTask uses to get an archive it can open as a file. CopyAsset reports failure by its
 * return value and logs instead of throwing.
 */
package com.privotix.unityplugin;

import android.content.res.AssetManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * The object's top-level entries; nested objects and arrays stay as JSONObject and JSONArray.
     */
    public static Map<String, Object> jsonToMap(JSONObject jsonObject) throws JSONException {
        // Entry order is not kept, since a HashMap holds the keys.
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // get returns JSONObject.NULL for a JSON null, so such keys map to that object rather
            // than to Java null.
            map.put(key, jsonObject.get(key));
        }
        return map;
    }

    /**
     * Copies the asset to destDir/destName, creating destDir (which may end in "/") and replacing
     * what is there. False when the asset can't be read or the file can't be written.
     */
    public static boolean CopyAsset(AssetManager assetManager, String asset, String destDir, String destName) {
        InputStream in = null;
        OutputStream out = null;
        boolean result = false;
        try {
            in = assetManager.open(asset);
            File dir = new File(destDir);
            // The mkdirs result is ignored; if the folder can't be made, the FileOutputStream
            // constructor throws and the catch turns that into false.
            dir.mkdirs();
            out = new FileOutputStream(new File(dir, destName));
            byte[] buffer = new byte[1024 * 16];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            // Set only after every byte is written and flushed; any throw before this leaves
            // false.
            result = true;
        } catch (Throwable e) {
            Log.e(TAG, "CopyAsset, " + asset + ", Throwable: " + e.toString());
        }

        // Runs after both success and failure; a close error is only logged and does not change
        // result.
        try {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
        } catch (Throwable e) {
            Log.e(TAG, "CopyAsset, close Throwable: " + e.toString());
        }
        return result;
    }
}
