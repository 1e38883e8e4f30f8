/*
 * Parses the same way as Module; the subclass only gives library entries a type of their own.
 */
package com.bytedance.ttgame.library.module_manager;

/**
 * A library the app bundles, read from the metadata value of __gsdk_manifest_library__<name>
 * ("name:version", as a Module's).
 */
public class Library extends Module {
    private Library(String value) {
        super(value);
    }

    public static Library parse(String value) {
        return new Library(value);
    }
}
