/*
 * Caches, for each interface class, the list of implementations that ServiceLoader finds, in a
 * static concurrent map.
 */
package com.bytedance.ttgame.library.module_manager.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of service implementations: the providers that java.util.ServiceLoader finds for
 * an interface (META-INF/services), loaded once and kept unless forceLoad asks for a new load.
 */
public class InstanceProvider {
    private static final Map<Class<?>, List<Object>> sServices = new ConcurrentHashMap<>();

    public static List<Object> getService(Class<?> clazz, Boolean forceLoad) {
        List<Object> services = sServices.get(clazz);
        // A load happens when nothing is cached for clazz or when forceLoad is true; each new load
        // replaces the cached list.
        if (services == null || forceLoad) {
            services = new ArrayList<>();
            // The interface's own class loader is used to find the providers.
            for (Object service : ServiceLoader.load(clazz, clazz.getClassLoader())) {
                services.add(service);
            }
            sServices.put(clazz, services);
        }
        return services;
    }
}
