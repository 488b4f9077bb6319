/*
 * Checks the static MgPrefs helpers against a Robolectric application: a boolean debug flag and
 * text values kept under string keys in one shared-preferences file. Each test starts from empty
 * preferences, which the first assertion and the final getAll check rely on.
 */
package com.mg.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MgPrefsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void keepsTheDebugFlagAndTexts() {
        assertFalse(MgPrefs.debug(ctx));
        MgPrefs.setDebug(ctx, true);
        MgPrefs.set(ctx, MgPrefs.TWEAKS, "{\"dxwrapper\":\"wined3d\"}");
        // A null value still stores the key, as the raw-file check below proves, yet it reads back
        // as empty text rather than null.
        MgPrefs.set(ctx, "nota", null);
        assertTrue(MgPrefs.debug(ctx));
        assertEquals("{\"dxwrapper\":\"wined3d\"}", MgPrefs.get(ctx, MgPrefs.TWEAKS));
        assertEquals("", MgPrefs.get(ctx, "nota"));
        assertTrue(ctx.getSharedPreferences(MgPrefs.FILE, 0).contains("nota"));
        // An absent key also reads as empty, so get alone cannot tell absent from stored-null;
        // only contains on the raw preferences can.
        assertEquals("", MgPrefs.get(ctx, "missing"));
    }

    @Test
    public void nullOrEmptyKeysReadEmptyAndWriteNothing() {
        MgPrefs.set(ctx, null, "x");
        MgPrefs.set(ctx, "", "x");
        assertEquals("", MgPrefs.get(ctx, null));
        assertEquals("", MgPrefs.get(ctx, ""));
        // An empty getAll proves that neither the null key nor the empty key wrote anything to the
        // file.
        assertTrue(MgPrefs.of(ctx).getAll().isEmpty());
    }
}
