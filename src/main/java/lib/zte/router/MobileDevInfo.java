package lib.zte.router;

import android.content.Context;

import java.util.UUID;

import lib.zte.router.util.PreferencesUtils;

/**
 * This phone as the router sees it: a UUID made once and kept in the preferences (the phone's
 * MQTT topic).
 */
public class MobileDevInfo {

    public static final String KEY_UUID = "mobile_uuid";

    public String uuid;

    public MobileDevInfo(Context context) {
        uuid = PreferencesUtils.getString(context, KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString().replace("-", "");
            PreferencesUtils.putString(context, KEY_UUID, uuid);
        }
    }

    public String getUUID() {
        return uuid;
    }
}
