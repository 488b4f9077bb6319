/*
 * Stand-in for androidx.preference's PreferenceManager (androidx is not served here): the one
 * call EmulatorHost makes, handed on to the framework's own PreferenceManager.
 */
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceManager {
    private PreferenceManager() {}

    @SuppressWarnings("deprecation")
    public static SharedPreferences getDefaultSharedPreferences(Context ctx) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(ctx);
    }
}
