package com.talletia.mifavor.widget;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * The platform alert dialog under the MiFavor dialog theme chosen by its subclasses.
 */
public class AlertDialog extends android.app.AlertDialog {

    public AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Where the buttons go: 0 below the content, 1 beside it (when the theme has a side layout).
     * The platform keeps this setter to its own package, so it is reached by reflection.
     */
    public void setButtonPanelLayoutHint(int layoutHint) {
        try {
            Method method = android.app.AlertDialog.class.getDeclaredMethod("setButtonPanelLayoutHint", int.class);
            method.setAccessible(true);
            method.invoke(this, layoutHint);
        } catch (ReflectiveOperationException e) {
            Log.w("AlertDialog", "setButtonPanelLayoutHint: " + e);
        }
    }
}
