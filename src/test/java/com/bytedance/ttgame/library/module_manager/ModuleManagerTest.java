/*
 * Robolectric tests of the ModuleManager singleton. The first test checks that libraries and
 * components are read from the application's manifest meta-data once setAppContext is called. The
 * second checks that services are found by variant, and that only getPublicService hands out the
 * proxy wrapper rather than the object inside it.
 */
package com.bytedance.ttgame.library.module_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleManagerTest {

    @Test
    public void librariesAndComponentsComeFromManifestMetaData() {
        ModuleManager mm = ModuleManager.INSTANCE;
        // Before appContext is set nothing can be loaded.
        assertNull(mm.getLibrary("crash"));
        assertTrue(mm.getAllComponents().isEmpty());

        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // A library key gives crash as name and 2.1.0 as version, taken from the value split at
        // its colon.
        metaData.putString("__gsdk_manifest_library__crash", "crash:2.1.0");
        // Both component keys name account, one as api and one as impl, so they fill the same
        // component's apis and impls maps.
        metaData.putString("__gsdk_manifest_component__account__api__account_api", "account_api:1.0");
        metaData.putString("__gsdk_manifest_component__account__impl__account_impl", "account_impl:1.1");
        // A key with neither prefix must be ignored, which the later counts of one library and two
        // modules confirm.
        metaData.putString("unrelated", "x");
        // The meta-data is placed on the shadow package info before setAppContext, so the manager
        // sees it when given the context.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        mm.setAppContext(app);

        Library crash = mm.getLibrary("crash");
        assertEquals("crash", crash.getName());
        assertEquals("2.1.0", crash.getVersion());
        assertFalse(mm.hasLibrary("push"));
        assertEquals(1, mm.getAllLibraries().size());

        Component account = mm.getComponent("account");
        assertEquals("1.0", account.getApis().get("account_api").getVersion());
        assertEquals("account_impl", account.getImpls().get("account_impl").getName());
        assertTrue(account.getBridges().isEmpty());
        // The count of two matches the one library plus the one component.
        assertEquals(2, mm.getAllModules().size());
    }

    @Test
    public void servicesAreFoundByVariantAndProxiesUnwrapped() {
        ModuleManager mm = ModuleManager.INSTANCE;
        // Without a variant the lookup gives DefaultService, whose region is global.
        TestModuleService global = mm.getService(TestModuleService.class);
        assertEquals("global", global.region());

        // The cn variant is found through the ServiceVariant annotation on CnService; getService
        // returns the object itself, the same one the proxy holds.
        TestModuleService cn = mm.getService(TestModuleService.class, "cn");
        assertTrue(cn instanceof TestModuleService.CnService);
        // The public lookup hands out the wrapper itself.
        TestModuleService publicCn = mm.getPublicService(TestModuleService.class, "cn");
        assertTrue(publicCn instanceof TestModuleService.Proxy__CnService);
        assertSame(cn, ((TestModuleService.Proxy__CnService) publicCn).getProxy());

        // An unknown variant gives null rather than falling back to the default.
        assertNull(mm.getService(TestModuleService.class, "jp"));
        // The lookup by class name with variant default gives the default service, and an unknown
        // class name gives null.
        assertEquals("global", ((TestModuleService) mm.getService(TestModuleService.class.getName(), true, "default")).region());
        assertNull(mm.getService("com.example.NoSuchApi", true, "default"));
    }
}
