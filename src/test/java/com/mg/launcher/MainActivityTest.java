/*
 * Checks what MainActivity sets up at start: the page loaded from the app's assets with JavaScript
 * on, and a reachable bridge whose deviceInfo reports the running SDK and no emulator system yet.
 */
package com.mg.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends BridgeTestBase {
    @Test
    public void startsThePageWithTheBridge() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(true, web.getSettings().getJavaScriptEnabled());
        JSONObject info = new JSONObject(bridge.deviceInfo());
        assertEquals(android.os.Build.VERSION.SDK_INT, info.getInt("sdk"));
        assertFalse(info.getBoolean("engine"));
    }
}
