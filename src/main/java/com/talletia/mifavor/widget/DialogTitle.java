/*
 * Lets a dialog title that does not fit on its line grow to two lines at the primary font size,
 * and sets the title's text colour on request.
 */
package com.talletia.mifavor.widget;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.talletia.extres.R;

public class DialogTitle extends TextViewZTE {

    public DialogTitle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public DialogTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DialogTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogTitle(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Layout layout = getLayout();
        if (layout != null) {
            int lineCount = layout.getLineCount();
            if (lineCount > 0) {
                // Only the last line is checked; a count above zero means its text was cut off
                // with an ellipsis.
                int ellipsisCount = layout.getEllipsisCount(lineCount - 1);
                if (ellipsisCount > 0) {
                    setSingleLine(false);
                    setMaxLines(2);
                    float textSize = getResources().getDimension(R.dimen.mfvc_primary_font_size);
                    // A zero dimension leaves the current text size in place; getDimension returns
                    // pixels, hence COMPLEX_UNIT_PX.
                    if (textSize != 0) {
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                    // Re-measures with the new line limit and size; if the text still ellipsizes,
                    // the same switch runs again on the next pass.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }

    public void setDialogTitleColor(int color) {
        setTextColor(color);
    }
}
