/*
 * Splits a metadata value into a name and a version at its first colon.
 */
package com.bytedance.ttgame.library.module_manager;

/**
 * A module of a component, read from a metadata value of the form "name:version".
 */
public class Module {
    private final String name;
    private final String version;

    protected Module(String value) {
        // "a:1.0" gives name a and version 1.0, "a:b:c" gives a and b:c, and "a" with no colon
        // gives a and an empty version.
        int colon = value.indexOf(':');
        name = colon < 0 ? value : value.substring(0, colon);
        version = colon < 0 ? "" : value.substring(colon + 1);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
