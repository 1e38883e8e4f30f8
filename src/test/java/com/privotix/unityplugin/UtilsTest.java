/*
 * Robolectric tests for Utils. jsonToMap must turn each top-level JSON value into a map entry, and
 * CopyAsset must refuse an asset that is not there.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void jsonToMapKeepsEachTopLevelValue() throws Exception {
        // The shape HttpVerify, HttpsVerify and ScreenshotManager read.
        Map<String, Object> map = Utils.jsonToMap(new JSONObject("{\"connectTimeout\":\"5000\",\"charsetName\":\"UTF-8\",\"retry\":2}"));
        assertEquals(3, map.size());
        assertEquals("5000", map.get("connectTimeout"));
        assertEquals("UTF-8", map.get("charsetName"));
        // Values keep their JSON types: the quoted "5000" stays a String, while 2 comes back as an
        // Integer equal to 2.
        assertEquals(2, map.get("retry"));
    }

    @Test
    public void copyAssetFailsWithoutTheAssetAndWritesNothing() {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lua");
        // The test assets hold no lua/logic.unity3d, so CopyAsset returns false and must leave no
        // file behind in dir.
        assertFalse(Utils.CopyAsset(RuntimeEnvironment.getApplication().getAssets(), "lua/logic.unity3d", dir.getPath() + "/", "logic.unity3d"));
        assertFalse(new File(dir, "logic.unity3d").exists());
    }
}
