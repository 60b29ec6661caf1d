/*
 * All four constructors chain to the last one, which lets TextView apply its attributes and style
 * first and only then hands the view, its attributes and both style ids to fontScale.init.
 */
package com.talletia.mifavor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text size follows the MiFavor font scale table (see FontScale).
 */
public class TextViewZTE extends TextView {

    public final FontScale fontScale = new FontScale();

    public TextViewZTE(Context context) {
        this(context, null);
    }

    public TextViewZTE(Context context, AttributeSet attrs) {
        // The platform textViewStyle is the default style attribute, so the view starts out styled
        // as a plain TextView.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextViewZTE(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TextViewZTE(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // This runs after super, so fontScale.init sees a text view that is already fully
        // constructed.
        fontScale.init(this, attrs, defStyleAttr, defStyleRes);
    }
}
