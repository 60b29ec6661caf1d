package com.talletia.mifavor.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.provider.Settings;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.talletia.extres.R;

import java.util.Arrays;

/**
 * This class correct font size by font_scale.
 */
public class FontScale {
    public static final String TAG = "FontScale";

    public static final int TYPE_NONE = 0;

    public static final int TYPE_1 = 1;

    public static final int TYPE_2 = 2;

    public static final int TYPE_3 = 3;

    public static final int TYPE_4 = 4;

    public static final int TYPE_5 = 5;

    //When font scale is 0.85f, 1.0f, 1.15f, 1.30f, the scale is 0.833f, 1.0f, 1.166f, 1.333f.
    public static final Float[] SCALE_VALUES = new Float[] {0.85f, 1.0f, 1.15f, 1.3f};
    //Scales per scale type (row) and font_scale index in SCALE_VALUES (column).
    public static final float[][] SCALE_TABLE = {
            {0.833f, 1.0f, 1.166f, 1.333f},
            {0.857f, 1.0f, 1.142f, 1.285f},
            {0.947f, 1.0f, 1.053f, 1.105f},
            {0.875f, 1.0f, 1.250f, 1.500f},
            {0.941f, 1.0f, 1.059f, 1.117f}};

    public int scaleType = 0;
    public float textSize; //unit: sp
    public Context context;
    public TextView textView;

    /**
     * Constructor, text size default 0.0f.
     */
    public FontScale() {
        this(0.0f);
    }

    public FontScale(float textSize) {
        this.textSize = textSize;
    }

    /**
     * Initialize FontScale object and set attrs.
     */
    public void init(TextView textView, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this.textView = textView;
        context = textView.getContext();
        Resources.Theme theme = context.getTheme();
        // Index 0 reads the size; index 1 reads numStars, which carries the scale type.
        int[] attrId = new int[] {android.R.attr.textSize, android.R.attr.numStars};

        TypedArray a = theme.obtainStyledAttributes(
                attrs, R.styleable.TextViewAppearance, defStyleAttr, defStyleRes);
        int appearanceId = a.getResourceId(R.styleable.TextViewAppearance_android_textAppearance, -1);
        a.recycle();
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

        // The appearance is read first so values set directly on the view or its style override
        // it.
        if (appearanceId != -1) {
            TypedArray taArr = theme.obtainStyledAttributes(appearanceId, attrId);
            if (taArr.hasValue(0)) {
                // Pixels become sp by dividing by scaledDensity, e.g. 42 px / 3.0 = 14 sp. The
                // pixel size is rounded first.
                textSize = (float)taArr.getDimensionPixelSize(0, 0) / scaledDensity;
            }
            scaleType = taArr.getInt(1, scaleType);
            taArr.recycle();
        }

        a = theme.obtainStyledAttributes(attrs, attrId, defStyleAttr, defStyleRes);
        if (a.hasValue(0)) {
            textSize = (float)a.getDimensionPixelSize(0, 0) / scaledDensity;
        }
        scaleType = a.getInt(1, scaleType);
        a.recycle();
        applyScale();
    }

    /**
     * Set scale of TextView due to change font_scale.
     */
    public final void applyScale() {
        // init must have run first, since textView and context are only set there. TYPE_NONE
        // leaves the view's size untouched.
        if (scaleType != TYPE_NONE) {
            // setTextSize(float) takes sp, and the system multiplies by font_scale again. That is
            // why getScaledTextSize divides by it first.
            textView.setTextSize(getScaledTextSize());
        }
    }

    /**
     * Get scaled text size by font_scale.
     */
    public float getScaledTextSize() {
        if (scaleType == TYPE_NONE) {
            return textSize;
        }
        float ts = textSize;
        float fontScale = Settings.System.getFloat(context.getContentResolver(),
                Settings.System.FONT_SCALE, 1.0f);
        // Exact float match. Any font_scale not in SCALE_VALUES leaves the size as is, so ordinary
        // system scaling applies.
        int scaleIndex = Arrays.asList(SCALE_VALUES).indexOf(fontScale);
        if (scaleIndex >= 0) {
            // E.g. 14 sp, TYPE_1, font_scale 1.15: 14 / 1.15 * 1.166 = 14.19 sp. The system then
            // multiplies by 1.15, giving 16.32 sp, which equals 14 * 1.166.
            ts /= fontScale;
            ts *= SCALE_TABLE[scaleType - 1][scaleIndex];
        }
        return ts;
    }

    /**
     * Get scale type, 0 ~ 5. 0 means not scale.
     * @return scale type.
     */
    public int getScaleType() {
        return scaleType;
    }

    /**
     * Set font scale type, make text size scale when font scale changed.
     * @param type scale type, range 0~5, 0 means unscale.
     */
    public void setScaleType(int type) {
        scaleType = type;
        applyScale();
    }

    /**
     * Get text size in sp.
     * @return text size value.
     */
    public float getTextSize() {
        return textSize;
    }

    /**
     * set text size of TextView, unit sp.
     * @param textSize Text size, unit sp.
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
        applyScale();
    }

    /**
     * Set textSize and scaleType.
     * @param scaleType Scale type.
     * @param textSize Text size, unit sp.
     */
    public void update(int scaleType, float textSize) {
        this.scaleType = scaleType;
        this.textSize = textSize;
        applyScale();
    }

    /**
     * Set text appearance.
     */
    public void setTextAppearance(@StyleRes int appearanceId) {
        // Only the size is read here. scaleType stays as it was.
        Resources.Theme theme = context.getTheme();
        int[] attrId = new int[] {
                android.R.attr.textSize
        };
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        TypedArray taArr = theme.obtainStyledAttributes(appearanceId, attrId);
        // textSize define in android.R.attr.textSize, should be Dimension.
        if (taArr.hasValue(0)) {
            textSize = (float)taArr.getDimensionPixelSize(0, 0) / scaledDensity;
        }
        taArr.recycle();
        applyScale();
    }
}
