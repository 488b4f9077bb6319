/*
 * Stand-in for the bundled emulator's GPU probe (the device is not rebuilt here): it answers from
 * what Build reports of the SoC instead of asking a GL context. A Qualcomm SoC reports the
 * Qualcomm GL vendor; the Adreno model id, which only the GL renderer string gives, is 0.
 */
package com.caltania.core;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public final class GPUHelper {
    private GPUHelper() {}

    public static int getAdrenoModelId(Context ctx) {
        return 0;
    }

    public static String glGetVendor(Context ctx) {
        String soc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MANUFACTURER : Build.HARDWARE;
        String lower = String.valueOf(soc).toLowerCase(Locale.ENGLISH);
        return lower.equals("qti") || lower.contains("qualcomm") ? "Qualcomm" : soc;
    }
}
