package dna.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class function {

    /**
     * Keeps a string in the app's default SharedPreferences.
     */
    public static void savePreverence(Context ctx, String key, String value) {
        // commit writes to disk before it returns, unlike apply.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).commit();
    }

    /**
     * Returns the saved string, or null when the key was never saved.
     */
    public static String getPreverence(Context ctx, String key) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, null);
    }
}
