/*
 * Carries the result of one module's init, sent as JSON with the keys module and success.
 */
package com.cynorix.msdk.bean;

import com.google.gson.Gson;

/**
 * OnCallbackModuleInit's message: which module finished its init, and whether it succeeded.
 */
public class ModuleInitResult {
    private final String module;
    private final boolean success;

    public ModuleInitResult(String module, boolean success) {
        this.module = module;
        this.success = success;
    }

    public String toJson() {
        // Gson writes the two fields under their own names, so renaming a field changes the JSON
        // key.
        return new Gson().toJson(this);
    }
}
