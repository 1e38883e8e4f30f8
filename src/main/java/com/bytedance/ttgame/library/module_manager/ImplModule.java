/*
 * Module of the impl type, made only through parse from a "name:version" value.
 */
package com.bytedance.ttgame.library.module_manager;

public class ImplModule extends Module {
    private ImplModule(String value) {
        super(value);
    }

    public static ImplModule parse(String value) {
        return new ImplModule(value);
    }
}
