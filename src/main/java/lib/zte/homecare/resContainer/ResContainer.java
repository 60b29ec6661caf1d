package lib.zte.homecare.resContainer;

import android.content.Context;

/**
 * Looks up the app's resources by name: raw files and strings.
 */
public class ResContainer {

    private static ResContainer instance;

    public static synchronized ResContainer getInstence() {
        if (instance == null) {
            instance = new ResContainer();
        }
        return instance;
    }

    /** The id of raw/<name>, or 0 when there is none. */
    public int getRawID(Context context, String name) {
        if (context == null || name == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    /** The string named name, or "" when there is none. */
    public String getString(Context context, String name) {
        if (context == null || name == null) {
            return "";
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
