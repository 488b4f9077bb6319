package com.mg.launcher;

import org.junit.Test;

/** The README's start: MainActivity under Robolectric, its bridge answering deviceInfo() as the page asks. */
public class LauncherStart extends BridgeTestBase {
    @Test
    public void start() {
        System.out.println("MGNative.deviceInfo() = " + bridge.deviceInfo());
    }
}
