/*
 * Module of the api type, made only through parse from a "name:version" value.
 */
package com.bytedance.ttgame.library.module_manager;

public class ApiModule extends Module {
    private ApiModule(String value) {
        super(value);
    }

    public static ApiModule parse(String value) {
        return new ApiModule(value);
    }
}
