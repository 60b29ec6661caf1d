package app.network.phone;

import android.content.Context;

/**
 * The test place counts as changed when the device has moved away from the place's coordinates.
 */
public class CunChecker {
    public static boolean isCunChanged(Context context) {
        return LocationValidator.isLocationMismatch(context);
    }
}
