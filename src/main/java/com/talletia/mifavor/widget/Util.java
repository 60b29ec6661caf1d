package com.talletia.mifavor.widget;

import android.content.Context;
import android.provider.Settings;

public class Util {

    /**
     * Whether the system plays motion effects: off when the animator duration scale is 0
     * ("remove animations" in the accessibility settings).
     */
    public static boolean getDispalyMotionEffect(Context context) {
        return Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f) != 0f;
    }
}
