package com.bytedance.ttgame.framework.module.spi;

/**
 * Marker for the service interfaces that modules publish through ModuleManager.getService.
 */
public interface IModuleApi {
}
