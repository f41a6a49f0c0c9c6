/*
 * Boolean flags in a private SharedPreferences file named after the package. A key that was never
 * written reads false. apply makes a write visible to reads at once and saves it to disk in the
 * background.
 */
package settings.prefs.local.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags kept in the app's SharedPreferences. An unset key reads false.
 */
public class PrefHelper {

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key) {
        return getPrefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }
}
