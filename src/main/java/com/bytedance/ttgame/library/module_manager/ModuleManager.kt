/*
 * Registry that turns key/value metadata into Library and Component descriptions and looks up
 * IModuleApi service instances. Setting appContext registers two loaders, and the first one that
 * returns entries fills a shared metadata map that every lookup reads lazily. Libraries and
 * components are parsed on first request and cached in concurrent maps, with double-checked
 * locking on each cache. Service lookups ask InstanceProvider for all instances of an API class
 * and take the first whose ServiceVariant matches. Internal callers get classes named Proxy__
 * unwrapped through a reflective getProxy call. Until appContext is set, library and component
 * lookups log an error and return nothing.
 */
package com.bytedance.ttgame.library.module_manager

import android.content.Context

import com.bytedance.ttgame.framework.module.spi.IModuleApi
import com.bytedance.ttgame.library.api_common.annotations.ServiceVariant
import com.bytedance.ttgame.library.module_manager.internal.AndroidManifestMetaDataLoader
import com.bytedance.ttgame.library.module_manager.internal.AssetSingleFileMetaDataLoader
import com.bytedance.ttgame.library.module_manager.internal.InstanceProvider
import com.bytedance.ttgame.library.module_manager.internal.Logger
import com.bytedance.ttgame.library.module_manager.internal.MetaData
import com.bytedance.ttgame.library.module_manager.internal.MetaDataLoader

import java.util.concurrent.ConcurrentHashMap

object ModuleManager {

    /**
     * Besides switching the Logger level, this flag gates the verbose service-lookup logs and
     * stack-trace printing below.
     */
    var isDebug: Boolean = false
        set(value) {
            field = value
            if (value) {
                Logger.setLevel(Logger.LEVEL.VERBOSE)
            } else {
                Logger.setLevel(Logger.LEVEL.IMPORTANT)
            }
        }

    /**
     * Only the first non-null assignment counts; later assignments, including null, are ignored,
     * so loaders are never added twice. The stored value is the application context, not the one
     * passed in.
     */
    var appContext: Context? = null
        set(value) {
            if (field == null && value != null) {
                field = value.applicationContext
                metaDataLoaders.add(
                    AssetSingleFileMetaDataLoader(
                        value.applicationContext
                    )
                )
                metaDataLoaders.add(
                    AndroidManifestMetaDataLoader(
                        value.applicationContext
                    )
                )
            }
        }

    /**
     * Order matters: the asset loader is tried before the manifest loader, and metaDataMap keeps
     * the entries of the first loader that yields any.
     */
    private val metaDataLoaders = mutableListOf<MetaDataLoader>()

    /**
     * A name is cached only after it is successfully built; a library with no metadata is never
     * cached and is looked up again on each call.
     */
    private val libraries = ConcurrentHashMap<String, Library>()
    private val components = ConcurrentHashMap<String, Component>()

    /**
     * Holds a function value, called as metaDataMap(), that closes over a private map. If every
     * loader returns nothing, or no loader is registered yet, the map stays empty and loading is
     * retried on the next call.
     */
    private val metaDataMap = mutableMapOf<String, MetaData>().let { map ->
        fun(): MutableMap<String, MetaData> {
            synchronized(map) { // getLibrary and getComponent hold different locks, so loading is serialized here
                if (map.isEmpty()) { // 只在第一次调用加载，以后不变
                    for (each in metaDataLoaders) {
                        // Once a loader has filled the map, this check skips every later loader,
                        // so entries from two sources are never merged.
                        if (map.isEmpty()) {
                            for (loadedMetaData in each.load()) {
                                map[loadedMetaData.key] = loadedMetaData
                            }
                        }
                    }
                }
            }
            return map
        }
    }

    /**
     * Lookup key is the library prefix plus the name, for example "foo" reads
     * "__gsdk_manifest_library__foo"; returns null when that entry is absent.
     */
    fun getLibrary(libraryName: String): Library? {
        if (appContext == null) {
            Logger.logError("没有设置 context，因此无法装载 library $libraryName")
            return null
        }
        if (!libraries.containsKey(libraryName)) {
            synchronized(libraries) {
                if (!libraries.containsKey(libraryName)) {
                    val metaDataKey = "__gsdk_manifest_library__$libraryName"
                    val metaData = metaDataMap()[metaDataKey]
                    if (metaData != null) {
                        libraries[libraryName] = Library.parse(metaData.value)
                        return libraries[libraryName]
                    }
                }
            }
        }
        return libraries[libraryName]
    }

    fun hasLibrary(libraryName: String): Boolean {
        return getLibrary(libraryName) != null
    }

    fun getAllLibraries(): List<Library> {
        if (appContext == null) {
            Logger.logError("没有设置 context，因此无法装载 libraries.")
            return listOf()
        }
        val ret = mutableListOf<Library>()
        // Every name produced here has an entry, so the getLibrary call below cannot return null
        // and the !! holds.
        metaDataMap().keys.filter {
            it.startsWith("__gsdk_manifest_library__", false)
        }.map {
            it.removePrefix("__gsdk_manifest_library__")
        }.forEach {
            ret.add(getLibrary(it)!!)
        }
        return ret
    }

    /**
     * Unlike getLibrary, this always caches a Component for the name, even when no key matches;
     * then its four maps are empty. So hasComponent returns true for any name once appContext is
     * set.
     */
    fun getComponent(componentName: String): Component? {
        if (appContext == null) {
            Logger.logError("没有设置 context，因此无法装载 component $componentName")
            return null
        }
        if (!components.containsKey(componentName)) {
            synchronized(components) {
                if (!components.containsKey(componentName)) {
                    // parse metadata->components
                    val apis: MutableMap<String, ApiModule> = mutableMapOf()
                    val impls: MutableMap<String, ImplModule> = mutableMapOf()
                    val bridges: MutableMap<String, BridgeModule> = mutableMapOf()
                    val demos: MutableMap<String, DemoModule> = mutableMapOf()
                    metaDataMap().keys.filter {
                        // The trailing "__" keeps "shop" from matching keys of a component named
                        // "shopx".
                        it.startsWith("__gsdk_manifest_component__" + componentName + "__", false)
                    }.forEach { metaDataKey ->
                        val parts = metaDataKey.removePrefix("__gsdk_manifest_component__").split("__")
                        val type = parts[1]
                        val name = parts[2]
                        // Types other than these four are silently skipped; a repeated name within
                        // a type keeps the last parsed value.
                        when (type) {
                            "bridge" -> {
                                bridges[name] = BridgeModule.parse(metaDataMap()[metaDataKey]!!.value)
                            }

                            "api" -> {
                                apis[name] = ApiModule.parse(metaDataMap()[metaDataKey]!!.value)
                            }

                            "demo" -> {
                                demos[name] = DemoModule.parse(metaDataMap()[metaDataKey]!!.value)
                            }

                            "impl" -> {
                                impls[name] = ImplModule.parse(metaDataMap()[metaDataKey]!!.value)
                            }
                        }
                    }
                    components[componentName] = Component(
                        componentName,
                        apis,
                        impls,
                        bridges,
                        demos
                    )
                }
            }
        }
        return components[componentName]
    }

    fun hasComponent(componentName: String): Boolean {
        return getComponent(componentName) != null
    }

    fun getAllComponents(): List<Component> {
        if (appContext == null) {
            Logger.logError("没有设置 context，因此无法装载 components.")
            return listOf()
        }
        val ret = mutableListOf<Component>()
        metaDataMap().keys.filter {
            it.startsWith("__gsdk_manifest_component__", false)
        }.map {
            // The first segment is the component name; toSet drops the repeats that come from one
            // component having several module keys.
            it.removePrefix("__gsdk_manifest_component__").split("__")[0]
        }.toSet().forEach {
            ret.add(getComponent(it)!!)
        }
        return ret
    }

    /**
     * Flattens each component in the order apis, impls, bridges, demos; empty when appContext is
     * unset, because getAllComponents is.
     */
    fun getAllModules(): List<Module> {
        return mutableListOf<Module>().apply {
            getAllComponents().forEach {
                addAll(it.apis.values)
                addAll(it.impls.values)
                addAll(it.bridges.values)
                addAll(it.demos.values)
            }
        }
    }

    fun <T : IModuleApi> getService(
        clazz: Class<T>,
        variant: String,
    ): T? {
        return getService(clazz, false, variant)
    }

    /**
     * Internal lookup: unlike getPublicService, a Proxy__ instance is replaced by the object its
     * getProxy method returns.
     */
    @JvmOverloads
    fun <T : IModuleApi> getService(
        clazz: Class<T>,
        forceLoad: Boolean = false,
        variant: String = "default",
    ): T? {
        val findRet = findVariantService(clazz, forceLoad, variant)
        return if (findRet == null) {
            if (isDebug) {
                Logger.logVerbose("Get internal service: ${clazz.name} -> null")
            }
            null
        } else {
            val simpleName = findRet.javaClass.simpleName
            // Proxy detection relies only on the simple class name prefix; getProxy runs again
            // here after getServiceVariant has already called it during matching.
            val ret = if (simpleName.startsWith("Proxy__")) {
                getProxy(findRet)
            } else {
                findRet
            }
            if (isDebug) {
                Logger.logVerbose("Get internal service: ${clazz.name} -> ${ret.javaClass.name}@${ret.hashCode()}")
            }
            ret
        }
    }

    @JvmOverloads
    fun getService(
        className: String,
        forceLoad: Boolean = false,
        variant: String = "default",
    ): IModuleApi? {
        // A class that can't be found or loaded is logged and turned into null.
        return try {
            getService(Class.forName(className) as Class<IModuleApi>, forceLoad, variant)
        } catch (e: Throwable) {
            Logger.logError("API 定义类: $className 找不到，error: ${e.message}")
            if (isDebug) {
                e.printStackTrace()
            }
            null
        }
    }

    /**
     * Returns the instance exactly as the provider gave it, so a Proxy__ wrapper is not unwrapped,
     * and forceLoad is always false.
     */
    @JvmOverloads
    fun <T : IModuleApi> getPublicService(
        clazz: Class<T>,
        variant: String = "default",
    ): T? {
        val findRet = findVariantService(clazz, false, variant)
        if (isDebug) {
            val ret = if (findRet == null) {
                "null"
            } else {
                "${findRet.javaClass.name}@${findRet.hashCode()}"
            }
            Logger.logVerbose("Get public service: ${clazz.name} -> ${ret}")
        }
        return findRet
    }

    /**
     * Returns the first instance, in provider order, whose variant equals the requested one; an
     * instance without a ServiceVariant annotation matches only "default".
     */
    private fun <T : IModuleApi> findVariantService(
        clazz: Class<T>,
        forceLoad: Boolean,
        variant: String,
    ): T? {
        val services = findServiceList(clazz, forceLoad)
        services.forEach {
            val theVariant = getServiceVariant(it)
            if (variant == theVariant) {
                return it
            }
        }
        if (isDebug) {
            Logger.logVerbose("Service ${clazz.name} 的 variant $variant 没找到！")
        }
        return null
    }

    private fun <T : IModuleApi> findServiceList(
        clazz: Class<T>,
        forceLoad: Boolean = false,
    ): List<T> {
        // Unchecked cast: the element type is not verified here, so a mismatch surfaces only where
        // an element is used as T.
        return InstanceProvider.getService(clazz, forceLoad) as List<T>
    }

    private fun <T : IModuleApi> getProxy(proxyService: T): T {
        return getProxyByReflect(proxyService)
    }

    private fun <T : IModuleApi> getProxyByReflect(proxyService: T): T {
        // getDeclaredMethod finds only a no-argument getProxy declared on the exact runtime class,
        // not one inherited from a superclass; a missing method throws NoSuchMethodException.
        return proxyService.javaClass.getDeclaredMethod("getProxy").invoke(proxyService) as T
    }

    // 支持代理对象
    private fun <T : IModuleApi> getServiceVariant(service: T): String {
        val simpleName = service.javaClass.simpleName
        val realClass = if (simpleName.startsWith("Proxy__")) {
            getProxy(service)
        } else {
            service
        }.javaClass
        // The annotation is read from the unwrapped class, so a proxy reports the variant of the
        // object it wraps.
        val variant = realClass.getAnnotation(ServiceVariant::class.java)
        return variant?.variant ?: "default"
    }
}
