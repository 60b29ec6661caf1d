/*
 * Replaces the Material button that MaterialComponentsViewInflater would create with a plain
 * AppCompatButton, while other widgets follow the parent inflater; @Keep preserves the class under
 * code shrinking.
 */
package com.talletia.mifavor;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;

import com.google.android.material.theme.MaterialComponentsViewInflater;

@Keep
public class MifavorComponentsViewInflater extends MaterialComponentsViewInflater {
    @NonNull
    @Override
    public AppCompatButton createButton(Context context, AttributeSet attrs) {
        return new AppCompatButton(context, attrs);
    }
}
