package cn.com.talletia.commonutils.imagepicker.util;

import android.app.Activity;
import android.util.TypedValue;

public class Utils {

    public static final int COLUMNS = 4;

    /**
     * Width of one cell of the four-column image grid, after 4dp gaps between the columns.
     */
    public static int getImageItemWidth(Activity activity) {
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, activity.getResources().getDisplayMetrics());
        return (screenWidth - gap * (COLUMNS - 1)) / COLUMNS;
    }
}
