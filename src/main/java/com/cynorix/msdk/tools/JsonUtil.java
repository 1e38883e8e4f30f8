/*
 * Copies a JSON object's top-level entries into a new HashMap in one pass over its keys.
 */
package com.cynorix.msdk.tools;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class JsonUtil {

    /**
     * The object's top-level keys and values; nested objects stay JSONObjects.
     */
    public static HashMap<String, Object> jsonToHashMap(JSONObject json) {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt returns the stored value as it is, so an explicit JSON null comes through as
            // JSONObject.NULL rather than Java null.
            map.put(key, json.opt(key));
        }
        return map;
    }
}
