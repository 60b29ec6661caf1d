/*
 * Switch preference that stretches the widget frame to the row's full height. When it has an
 * intent, fragment or click listener, it shows an entrance indicator and clicking does not toggle
 * the switch.
 */
package com.talletia.mifavor.androidx.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreference;

import com.talletia.extres.R;

public class SwitchPreferenceZTE extends SwitchPreference {


    public SwitchPreferenceZTE(Context context, AttributeSet attrs, int defStyleAttr,
                            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

    }

    public SwitchPreferenceZTE(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public SwitchPreferenceZTE(Context context, AttributeSet attrs) {
        // Two-argument and context-only construction both resolve the style through
        // switchPreferenceStyleMFS.
        this(context, attrs, R.attr.switchPreferenceStyleMFS);
    }

    public SwitchPreferenceZTE(Context context) {
        this(context, null);

    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View widgetFrame = holder.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null) {
            ViewGroup.LayoutParams params = widgetFrame.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            widgetFrame.setLayoutParams(params);
        }

        View indicator = holder.findViewById(R.id.entrance_indicator);
        if(indicator != null) {
            indicator.setVisibility(hasEntrance() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick() {
        // With an entrance, the superclass toggle is skipped, so a click opens the entrance
        // instead of changing the checked state.
        if (!hasEntrance()) {
            super.onClick();
        }

    }

    public final boolean hasEntrance(){
        // An intent, a fragment or a click listener each counts as an entrance; the same check
        // drives the indicator in onBindViewHolder.
        return getIntent() != null || getFragment() != null || getOnPreferenceClickListener() != null;
    }
}
