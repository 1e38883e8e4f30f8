/*
 * A fixture for service lookup: a default implementation, a cn variant marked with ServiceVariant,
 * and a Proxy__ wrapper around a cn instance, which ModuleManagerTest expects getPublicService to
 * return and getService to see through.
 */
package com.bytedance.ttgame.library.module_manager;

import com.bytedance.ttgame.framework.module.spi.IModuleApi;
import com.bytedance.ttgame.library.api_common.annotations.ServiceVariant;

/** A game module's service, with a default implementation and a "cn" one behind a proxy. */
public interface TestModuleService extends IModuleApi {
    String region();

    class DefaultService implements TestModuleService {
        public String region() {
            return "global";
        }
    }

    @ServiceVariant(variant = "cn")
    class CnService implements TestModuleService {
        public String region() {
            return "cn";
        }
    }

    class Proxy__CnService implements TestModuleService {
        /**
         * The proxy makes its own CnService, and getProxy exposes it so the test can compare it
         * with what getService returned.
         */
        private final CnService proxy = new CnService();

        public CnService getProxy() {
            return proxy;
        }

        public String region() {
            return proxy.region();
        }
    }
}
