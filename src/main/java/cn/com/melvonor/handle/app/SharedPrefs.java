/*
 * Wraps the app's default SharedPreferences with one shared editor. Its static fields are set on
 * first use, so AppContext.getInstance must already be non-null at that point. A missing key reads
 * as an empty string.
 */
package cn.com.melvonor.handle.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefs {
    private static SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance());
    private static SharedPreferences.Editor editor = prefs.edit();


    public static String getString(String name) {
        return prefs.getString(name, "");
    }

    public static void putString(String name, String value) {
        editor.putString(name, value);
        editor.commit();
    }
}
