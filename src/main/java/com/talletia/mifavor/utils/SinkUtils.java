/*
 * Static helpers for sizing text and title views: text width and height are measured with the
 * shared measurePaint after its text size is set, and title width is read from a portrait or
 * landscape dimension resource chosen by orientation.
 */
package com.talletia.mifavor.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.Log;

import androidx.annotation.NonNull;

import com.talletia.extres.R;

public class SinkUtils {
    public static final String TAG = "SinkUtils";
    public static final boolean DEBUG = false;
    // Shared paint used only for text measurement
    public static final Paint measurePaint = new Paint();

    public static int calculateDesiredTextWidth(@NonNull String text, float textSize) {
        Paint paint = measurePaint;
        paint.setTextSize(textSize);
        // The float width is truncated, so 12.9 px gives 12.
        return (int) paint.measureText(text);
    }

    public static int calculateTextHeight(float textSize) {
        Paint paint = measurePaint;
        paint.setTextSize(textSize);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Height spans the font's full top-to-bottom extent, rounded up, so 17.2 px gives 18.
        return (int) Math.ceil(fontMetrics.bottom - fontMetrics.top);
    }

    public static int calculateTitleViewWidth(Context context) {
        if (context == null) {
            Log.w(TAG, "calculateTitleViewWidth, context is null !!!");
            // A null context yields a width of 0 instead of failing.
            return 0;
        }
        Resources resources = context.getResources();
        // Any orientation other than landscape, including square or undefined, uses the portrait
        // dimension.
        if (!SinkUtils.isLandscape(resources)) {
            return resources.getDimensionPixelSize(R.dimen.mfvc_appbar_primary_title_width);
        } else {
            return resources.getDimensionPixelSize(R.dimen.mfvc_appbar_primary_title_width_landscape);
        }
    }

    public static boolean isLandscape(@NonNull Resources resources) {
        return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
