/*
 * Checks the SystemProperties wrapper against Robolectric's overridden properties. Set keys come
 * back as a string, int, long and boolean; an unset key gives "" from get and the supplied default
 * from the typed getters.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class SystemPropertiesTest {

    @Test
    public void gettersReadTheSystemPropertiesAndFallBackToTheDefault() {
        ShadowSystemProperties.override("debug.city.count", "42");
        ShadowSystemProperties.override("debug.city.flag", "true");

        assertEquals("42", SystemProperties.get("debug.city.count"));
        assertEquals(42, SystemProperties.getInt("debug.city.count", 0));
        assertEquals(42L, SystemProperties.getLong("debug.city.count", 0L));
        assertTrue(SystemProperties.getBoolean("debug.city.flag", false));

        assertEquals("", SystemProperties.get("debug.city.missing"));
        assertEquals(-1, SystemProperties.getInt("debug.city.missing", -1));
        assertFalse(SystemProperties.getBoolean("debug.city.missing", false));
    }
}
