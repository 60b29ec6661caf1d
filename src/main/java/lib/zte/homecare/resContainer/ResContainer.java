package lib.zte.homecare.resContainer;

import android.content.Context;

/**
 * Looks up the app's resources by name, so the SDK needs no R class of the app.
 */
public class ResContainer {
    private static final ResContainer instance = new ResContainer();

    public static ResContainer getInstence() {
        return instance;
    }

    public int getRawID(Context context, String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    public String getString(Context context, String name) {
        if (context == null) {
            return "";
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
