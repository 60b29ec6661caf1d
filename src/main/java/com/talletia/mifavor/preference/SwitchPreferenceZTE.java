/*
 * Extends SwitchPreference so that it can act as an entry to somewhere else instead of a toggle.
 * hasEntrance is true when an intent, a fragment or a click listener is attached. In that case
 * onBindView shows the entrance indicator and onClick skips the switch toggle. The widget frame is
 * also stretched to the full row height.
 */
package com.talletia.mifavor.preference;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.talletia.extres.R;

public class SwitchPreferenceZTE extends SwitchPreference {
    public static final String TAG = "SwitchPreferenceZTE";

    public SwitchPreferenceZTE(Context context) {
        this(context, null);
    }

    public SwitchPreferenceZTE(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.switchPreferenceStyleZTE);
    }

    public SwitchPreferenceZTE(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SwitchPreferenceZTE(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        View frame = view.findViewById(android.R.id.widget_frame);
        if (frame != null) {
            ViewGroup.LayoutParams frame_params = frame.getLayoutParams();
            // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the switch frame fills the row's
            // height.
            frame_params.height = -1;
            frame.setLayoutParams(frame_params);
        }
        View entrance = view.findViewById(R.id.entrance_indicator);
        if (entrance != null) {
            entrance.setVisibility(hasEntrance() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick() {
        // With an entrance, the switch state stays unchanged; Preference.performClick still goes
        // on to the click listener or intent after calling onClick.
        if (!hasEntrance()) {
            super.onClick();
        }
    }

    // True when clicking leads somewhere instead of toggling the switch.
    public final boolean hasEntrance() {
        return getIntent() != null || getFragment() != null || getOnPreferenceClickListener() != null;
    }
}
