/*
 * Puts a component's name together with four maps of its modules, one map per module type.
 */
package com.bytedance.ttgame.library.module_manager;

import java.util.Map;

/**
 * A component and its modules by type, each map keyed by module name.
 */
public class Component {
    private final String name;
    private final Map<String, ApiModule> apis;
    private final Map<String, ImplModule> impls;
    private final Map<String, BridgeModule> bridges;
    private final Map<String, DemoModule> demos;

    /**
     * The maps are stored, not copied, so the getters return the caller's own maps and a change
     * through either side shows in both.
     */
    public Component(String name, Map<String, ApiModule> apis, Map<String, ImplModule> impls,
                     Map<String, BridgeModule> bridges, Map<String, DemoModule> demos) {
        this.name = name;
        this.apis = apis;
        this.impls = impls;
        this.bridges = bridges;
        this.demos = demos;
    }

    public String getName() {
        return name;
    }

    public Map<String, ApiModule> getApis() {
        return apis;
    }

    public Map<String, ImplModule> getImpls() {
        return impls;
    }

    public Map<String, BridgeModule> getBridges() {
        return bridges;
    }

    public Map<String, DemoModule> getDemos() {
        return demos;
    }
}
