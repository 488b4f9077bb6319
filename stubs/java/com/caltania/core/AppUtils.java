/* Stand-in for the bundled emulator's app helpers: the public Downloads folder's path. */
package com.caltania.core;

import android.os.Environment;

public final class AppUtils {
    private AppUtils() {}

    public static final String DIRECTORY_DOWNLOADS =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
}
