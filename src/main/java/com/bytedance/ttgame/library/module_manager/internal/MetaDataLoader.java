/*
 * Common contract of the manifest and asset metadata readers.
 */
package com.bytedance.ttgame.library.module_manager.internal;

import java.util.List;

/**
 * A source of module metadata; an empty list means this source has none.
 */
public interface MetaDataLoader {
    List<MetaData> load();
}
