package cn.com.talletia.app.base.sl;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Flags kept in the app's default preferences.
 */
public class PreferenceUtils {
    public static void setBooleanPreference(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
