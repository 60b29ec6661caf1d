/*
 * Stores and reads string values in one private shared-preferences file; both methods open it by
 * PREFERENCE_NAME, so changing that name leaves earlier values unread.
 */
package lib.zte.router.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small string settings of the SDK, kept in the app's shared preferences.
 */
public class PreferencesUtils {

    public static String PREFERENCE_NAME = "zte_router_sdk";

    public static boolean putString(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously and returns whether the write succeeded.
        return settings.edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return settings.getString(key, defaultValue);
    }
}
