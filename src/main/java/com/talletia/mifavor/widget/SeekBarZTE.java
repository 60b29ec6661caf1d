/*
 * A SeekBar whose thumb and track pick their images from three exclusive states: disabled, enabled
 * and pressed, and enabled and not pressed. The constructor builds the thumb with SetThumbDrawable
 * and sets a progress drawable from a resource. It then shifts the thumb offset so that the wider
 * pressed thumb stays centred. SetColor replaces that progress drawable with a two-layer one made
 * of tinted copies. SetThumbDrawableColor tints the bitmaps that SetThumbDrawable last stored in
 * the three thumb fields, and those are the same objects the thumb draws.
 */
package com.talletia.mifavor.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimatedStateListDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

import com.talletia.extres.R;

public class SeekBarZTE extends SeekBar {
    @NonNull
    public LayerDrawable m_pSeekBarDrawableProgress;
    /**
     * The three sets do not overlap: not enabled; enabled and pressed; enabled and not pressed. So
     * exactly one entry of each state list matches any view state, whatever the order in which
     * they are added.
     */
    public static final int[] s_StateSet_Disabled = new int[] { -android.R.attr.state_enabled};
    public static final int[] s_StateSet_Selected = new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed};
    public static final int[] s_StateSet_Enabled = new int[] {android.R.attr.state_enabled, -android.R.attr.state_pressed};
    @NonNull 
    public BitmapDrawable m_pSeekBarDrawableThumbSelected;
    @NonNull
    public BitmapDrawable m_pSeekBarDrawableThumb;
    @NonNull
    public BitmapDrawable m_pSeekBarDrawableThumbDisable;
      
    public SeekBarZTE(Context ctx)
    {
        // Chains to the three-argument constructor with the platform seekBarStyle as the default
        // style.
        this(ctx, null);
    }

    public SeekBarZTE(Context ctx, AttributeSet AttrSet) 
    {
        this(ctx, AttrSet, android.R.attr.seekBarStyle);       
    }
    public SeekBarZTE(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        m_pSeekBarDrawableThumbSelected = (BitmapDrawable) getResources().getDrawable(R.drawable.seekbar_thumb_pressed);
        m_pSeekBarDrawableThumb = (BitmapDrawable) getResources().getDrawable(R.drawable.seekbar_thumb_unpressed);
        m_pSeekBarDrawableThumbDisable = (BitmapDrawable) getResources().getDrawable(R.drawable.progressbar_slider_disabled_light);
        TypedArray typedArray =context.obtainStyledAttributes(attrs, R.styleable.SeekBar);
        // The -1 default marks that the layout gave no thumbOffset, because a real pixel size from
        // the attribute cannot be negative.
        int thumbOffset = typedArray.getDimensionPixelSize(R.styleable.SeekBar_android_thumbOffset, -1);
        typedArray.recycle();
        boolean bPropSet = (thumbOffset != -1);
        // This reloads the three thumb fields from the same resources and puts them into one state
        // list, so the width check below measures the bitmaps the thumb really draws.
        SetThumbDrawable(R.drawable.seekbar_thumb_pressed, R.drawable.seekbar_thumb_unpressed, R.drawable.progressbar_slider_disabled_light);
        setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress_progressdrawable_anim));
        // The offset is only computed when there is no tick mark and the layout gave no offset of
        // its own.
        if (getTickMark() == null && !bPropSet)
        {
            // Half the width difference between the pressed and unpressed thumbs. For example, 48
            // and 32 pixels give (48 - 32) / 2.0 = 8.0, which rounds to an offset of 8.
            int iThumbOffset = Math.round((m_pSeekBarDrawableThumbSelected.getIntrinsicWidth() - m_pSeekBarDrawableThumb.getIntrinsicWidth())/2.0f);
            setThumbOffset(iThumbOffset);
        }
    }

    @SuppressLint("NewApi")
    public void SetColor(int iColorMain){
        // One-argument form: the track background falls back to the colour resource, and only the
        // fill colour is given.
        int iColorBg = getResources().getColor(R.color.mfv_common_pb_bg);
        SetColor(iColorMain, iColorBg);
    }

    public void SetColor(int iColorMain, int iColorBg) {
        Resources res = mContext.getResources();
        AnimatedStateListDrawable pSeekBarDrawable = new AnimatedStateListDrawable();
        AnimatedStateListDrawable pSeekBarProgressDrawable = new AnimatedStateListDrawable();
        // newDrawable().mutate() makes a private copy, so the tint below does not change other
        // drawables loaded from the same resource.
        Drawable pSeekBarPressedBg = res.getDrawable(R.drawable.seekbar_background_pressed).getConstantState().newDrawable().mutate();
        pSeekBarPressedBg.setTint(iColorBg);
        Drawable pSeekBarUnpressedBg = res.getDrawable(R.drawable.seekbar_background_unpressed).getConstantState().newDrawable().mutate();
        pSeekBarUnpressedBg.setTint(iColorBg);
        Drawable pSeekBarDisableBg = res.getDrawable(R.drawable.seekbar_background_unpressed).getConstantState().newDrawable().mutate();
        pSeekBarDisableBg.setTint(iColorBg);
        // Out of 255, this leaves both disabled layers at roughly 12% opacity.
        int alpha = 31;
        pSeekBarDisableBg.setAlpha(alpha);
        Drawable pSeekBarPressedProgress = res.getDrawable(R.drawable.seekbar_progress_pressed_shape).getConstantState().newDrawable().mutate();
        pSeekBarPressedProgress.setTint(iColorMain);
        Drawable pSeekBarUnpressedProgress = res.getDrawable(R.drawable.seekbar_progress_unpressed_shape).getConstantState().newDrawable().mutate();
        pSeekBarUnpressedProgress.setTint(iColorMain);
        Drawable pSeekBarDisableProgress = res.getDrawable(R.drawable.seekbar_progress_unpressed_shape).getConstantState().newDrawable().mutate();
        pSeekBarDisableProgress.setTint(iColorMain);
        pSeekBarDisableProgress.setAlpha(alpha);
        pSeekBarDrawable.addState(s_StateSet_Disabled, pSeekBarDisableBg, 0);
        pSeekBarDrawable.addState(s_StateSet_Selected, pSeekBarPressedBg, 0);
        pSeekBarDrawable.addState(s_StateSet_Enabled, pSeekBarUnpressedBg, 0);
        pSeekBarProgressDrawable.addState(s_StateSet_Disabled, pSeekBarDisableProgress, 0);
        pSeekBarProgressDrawable.addState(s_StateSet_Selected, pSeekBarPressedProgress, 0);
        pSeekBarProgressDrawable.addState(s_StateSet_Enabled, pSeekBarUnpressedProgress, 0);
        Drawable[] layers = new Drawable[2];
        layers[0] = pSeekBarDrawable;
        layers[1] = pSeekBarProgressDrawable;
        m_pSeekBarDrawableProgress = new LayerDrawable(layers);
        // These ids let ProgressBar find the layer to clip by progress level and the one drawn
        // behind it.
        m_pSeekBarDrawableProgress.setId(0, android.R.id.background);
        m_pSeekBarDrawableProgress.setId(1, android.R.id.progress);
        // 23: CENTER_VERTICAL + FILL_HORIZONTAL
        m_pSeekBarDrawableProgress.setLayerGravity(0, 23);
        m_pSeekBarDrawableProgress.setLayerGravity(1, 23);
        // Replaces the progress drawable that the constructor set, so the drawable state is
        // applied to the new layers.
        setProgressDrawable(m_pSeekBarDrawableProgress);
    }

    public void SetThumbDrawable(int iSelected, int iEnable, int iDisable){
        AnimatedStateListDrawable pSeekBarDrawableThumb = new AnimatedStateListDrawable();
        ((DrawableContainer.DrawableContainerState)pSeekBarDrawableThumb.getConstantState()).setConstantSize(true);
        m_pSeekBarDrawableThumbDisable = (BitmapDrawable) getResources().getDrawable(iDisable);
        // With CENTER gravity, a smaller bitmap is drawn at its own size in the middle of the
        // shared bounds and is not stretched.
        m_pSeekBarDrawableThumbDisable.setGravity(Gravity.CENTER);
        pSeekBarDrawableThumb.addState(s_StateSet_Disabled, m_pSeekBarDrawableThumbDisable, 0);
        m_pSeekBarDrawableThumbSelected = (BitmapDrawable) getResources().getDrawable(iSelected);
        m_pSeekBarDrawableThumbSelected.setGravity(Gravity.CENTER);
        pSeekBarDrawableThumb.addState(s_StateSet_Selected, m_pSeekBarDrawableThumbSelected, 0);
        m_pSeekBarDrawableThumb = (BitmapDrawable) getResources().getDrawable(iEnable);
        m_pSeekBarDrawableThumb.setGravity(Gravity.CENTER);
        pSeekBarDrawableThumb.addState(s_StateSet_Enabled, m_pSeekBarDrawableThumb, 0);

        setThumb(pSeekBarDrawableThumb);
    }

    public void SetThumbDrawableColor(int selectedColor, int enableColor, int disableColor) {
        // mutate() keeps the tint on this drawable's own state and not on the shared resource
        // state; the thumb built by SetThumbDrawable holds these same objects, so the colours show
        // on it.
        m_pSeekBarDrawableThumbSelected.mutate().setTint(selectedColor);
        m_pSeekBarDrawableThumb.mutate().setTint(enableColor);
        m_pSeekBarDrawableThumbDisable.mutate().setTint(disableColor);
    }
}
