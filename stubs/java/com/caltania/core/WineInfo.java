/*
 * Stand-in for the bundled emulator's Wine version info. A container that names no Wine build runs
 * the one shipped in the system, the main version; one that names a build installed under
 * opt/installed-wine does not.
 */
package com.caltania.core;

public final class WineInfo {
    private WineInfo() {}

    public static boolean isMainWineVersion(String wineVersion) {
        return wineVersion == null || wineVersion.isEmpty();
    }
}
