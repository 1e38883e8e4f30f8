/*
 * Module of the bridge type, made only through parse from a "name:version" value.
 */
package com.bytedance.ttgame.library.module_manager;

public class BridgeModule extends Module {
    private BridgeModule(String value) {
        super(value);
    }

    public static BridgeModule parse(String value) {
        return new BridgeModule(value);
    }
}
