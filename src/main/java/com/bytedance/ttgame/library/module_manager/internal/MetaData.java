/*
 * Immutable key and value pair made by the MetaDataLoader implementations.
 */
package com.bytedance.ttgame.library.module_manager.internal;

/**
 * One metadata entry: a key such as __gsdk_manifest_library__<name> and its value.
 */
public class MetaData {
    private final String key;
    private final String value;

    public MetaData(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
