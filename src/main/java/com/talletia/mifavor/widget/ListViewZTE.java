/*
 * A ListView whose width follows its widest item: onMeasure measures every adapter item through
 * getMaxChildWidth, adds horizontal padding, clamps the sum between minWidth and maxWidth, and
 * hands it to the superclass as an exact width. The bounds default to 112dp and 320dp, and the
 * mfvMinWidth and mfvMaxWidth attributes read in the constructor can override them.
 */
package com.talletia.mifavor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.talletia.extres.R;

public class ListViewZTE extends android.widget.ListView {
    public ListViewZTE(Context context) {
        this(context, null);
    }

    public ListViewZTE(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public ListViewZTE(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ListViewZTE(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                new int[] { R.attr.mfvMinWidth, R.attr.mfvMaxWidth }, defStyleAttr, defStyleRes);
        // minWidth and maxWidth already hold their dp defaults here, because field initializers
        // run right after the super call; an absent attribute keeps the default.
        minWidth = a.getDimensionPixelSize(0, minWidth);
        maxWidth = a.getDimensionPixelSize(1, maxWidth);
        a.recycle();
    }

    /**
     * Measures every adapter item unconstrained, reusing one view as the convert view, and returns
     * the widest; 0 for an empty or missing adapter. This runs on each measure pass.
     */
    public final int getMaxChildWidth() {
        int maxWidth = 0;
        View itemView = null;
        if (getAdapter() == null) {
            return 0;
        }
        for (int i = 0; i < getAdapter().getCount(); i++) {
            // The previous item view goes back in as the convert view, so the adapter may reuse
            // it; only its measured width is kept.
            itemView = getAdapter().getView(i, itemView, this);
            itemView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            if (itemView.getMeasuredWidth() > maxWidth) {
                maxWidth = itemView.getMeasuredWidth();
            }
        }
        return maxWidth;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getMaxChildWidth() + getPaddingLeft() + getPaddingRight();
        // The maximum is checked first. For example, a widest item of 50px plus 8px padding on
        // each side gives 66, and with minWidth at 224px that becomes 224.
        if(width > maxWidth) {
            width = maxWidth;
        } else if(width < minWidth) {
            width = minWidth;
        }
        // The parent's width spec is discarded, so the list asks for exactly the clamped width.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    public int minWidth = Utils.dpToPx(getContext(), 112);

    public int maxWidth = Utils.dpToPx(getContext(), 320);
}
