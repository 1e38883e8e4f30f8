/*
 * Module of the demo type, made only through parse from a "name:version" value.
 */
package com.bytedance.ttgame.library.module_manager;

public class DemoModule extends Module {
    private DemoModule(String value) {
        super(value);
    }

    public static DemoModule parse(String value) {
        return new DemoModule(value);
    }
}
