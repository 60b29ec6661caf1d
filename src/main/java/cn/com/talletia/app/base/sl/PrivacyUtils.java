package cn.com.talletia.app.base.sl;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The privacy policy the user accepted last, by its link; empty before any.
 */
public class PrivacyUtils {
    private static final String KEY_PRIVACY_LINK = "privacy_link";

    public static void savePrivacyLink(Context context, String link) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_PRIVACY_LINK, link).apply();
    }

    public static String getPrivacyLink(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PRIVACY_LINK, "");
    }
}
