/*
 * Gives an EditText a tinted underline background that uses one colour when focused and another
 * when not, built from two drawable resources. setError swaps the focused colour for an error
 * colour instead of showing the standard error popup.
 */
package com.talletia.mifavor.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import com.talletia.extres.R;

public class EditTextZTE extends EditText {

    public static final int[] STATE_FOCUSED = new int[] { android.R.attr.state_focused };
    /**
     * A negative attribute id matches when the state is absent, so these two sets separate focused
     * from unfocused.
     */
    public static final int[] STATE_UNFOCUSED = new int[] {-android.R.attr.state_focused };

    public EditTextZTE(Context context) {
        this(context, null);
    }

    public EditTextZTE(Context context, AttributeSet attrs) {
        // Falls back to the platform editTextStyle, so unstyled instances get the normal EditText
        // attributes before SetColor replaces the background.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public EditTextZTE(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context,attrs,defStyleAttr,0);
    }

    public EditTextZTE(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context,attrs,defStyleAttr,defStyleRes);
        // Starts with the focus colour for the focused state and the plain colour otherwise, the
        // same pair that setError restores on a null error.
        int color = context.getResources().getColor(R.color.mfv_common_tf_fc);
        int defColor = context.getResources().getColor(R.color.mfv_common_tf);
        Log.e("EditTextZTE","color ="+color);
        SetColor(color,defColor);
    }
    public void SetColor(int color) {
        SetColor(color,getResources().getColor(R.color.mfv_common_tf));
    }

    public void SetColor(int color,int defColor) {
        StateListDrawable d = new StateListDrawable();

        // mutate gives these drawables their own state, so the tints below do not alter other
        // users of the same resources.
        Drawable drawable = getResources().getDrawable(R.drawable.textfield_default).mutate();
        Drawable drawable_focused = getResources().getDrawable(R.drawable.textfield_actived).mutate();

        // SRC_IN paints the tint colour only where the drawable has pixels, which keeps its shape.
        drawable.setTintMode(PorterDuff.Mode.SRC_IN);
        drawable_focused.setTintMode(PorterDuff.Mode.SRC_IN);

        drawable.setTint(defColor);
        d.addState(STATE_UNFOCUSED, drawable);
        drawable_focused.setTint(color);
        drawable_focused.setAlpha(0xFF);
        d.addState(STATE_FOCUSED, drawable_focused);

        Drawable background = getBackground();
        // An inset background keeps its insets: only its inner drawable is replaced by the new
        // state list.
        if(background instanceof  InsetDrawable){
            InsetDrawable insetDrawable = (InsetDrawable)background;
            insetDrawable.setDrawable(d);
            setBackgroundDrawable(insetDrawable);
        }else {
            setBackgroundDrawable(d);
        }
    }
    @Override
    public void setError(CharSequence error, Drawable icon) {
        // The error text and icon are dropped and only the focused tint changes: to the error
        // colour, or back to the focus colour when a null error clears it.
        super.setError(null,null);
        SetColor(getResources().getColor(error == null ? R.color.mfv_common_tf_fc : R.color.mfv_common_tf_wrong),getResources().getColor(R.color.mfv_common_tf));
    }


}
