/*
 * Shows toasts of short or chosen length using the SDK's context, so callers need no Context of
 * their own. The one-argument forms pass Toast.LENGTH_SHORT to the two-argument forms. Those catch
 * and print any exception from creating or showing the toast.
 */
package lib.zte.homecare.utils;

import android.widget.Toast;

import lib.zte.homecare.ZTEHomecareSDK;

/**
 * Toast封装工具类
 *
 */

public class ZTEToastUtil {

    /**
     * @param resId 文字的id
     */
    public static void makeText(int resId) {
        makeText(resId, Toast.LENGTH_SHORT);
    }

    /**
     * @param text 文字
     */
    public static void makeText(CharSequence text) {
        makeText(text, Toast.LENGTH_SHORT);
    }

    /**
     * @param resId    文字的id
     * @param duration 时长
     */
    public static void makeText(int resId, int duration) {
        try {
            Toast.makeText(ZTEHomecareSDK.getContext(), resId, duration).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * @param text     文字
     * @param duration 时长
     */
    public static void makeText(CharSequence text, int duration) {
        try {
            Toast.makeText(ZTEHomecareSDK.getContext(), text, duration).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
