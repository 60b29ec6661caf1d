/*
 * Extends Preference with an optional status text and indicator inside the row's widget frame, and
 * shows the summary view whenever a non-empty summary is set. Settings that arrive before a row
 * view is bound (status, width, enabled state, indicator visibility) are kept in fields, and
 * onBindView applies them. After binding, the setters change the cached views directly and still
 * update the fields, so a later rebind shows the same state. onBindView looks the views up again
 * on each bind, so the cached references always point at the most recently bound row.
 */
package com.talletia.mifavor.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talletia.extres.R;

public class PreferenceZTE extends Preference {
    public static final String TAG = "PreferenceZTE";
    public Context mContext;
    public CharSequence mStatus;
    public TextView statusView;
    public View mIndicator;
    /**
     * Kept so that onBindView can apply the indicator visibility chosen before the row existed.
     */
    public boolean mIsShowIndicator = true;
    public TextView mSummaryView;
    // Width requested before the status view was bound; -1 means none.
    public int mStatusWidth = -1;
    /**
     * Mirrors the last setEnabled value so that a newly bound status view gets the same enabled
     * state.
     */
    public boolean mEnabled = true;

    public PreferenceZTE(Context context) {
        super(context);
        this.mContext = context;
        this.mStatus = "";
    }

    public PreferenceZTE(Context context, android.util.AttributeSet attrs) {
        // Uses the library's preference style attribute as the default style.
        this(context, attrs, R.attr.preferenceStyleZTE);
        initAttributes(context, attrs);
    }

    public PreferenceZTE(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    public PreferenceZTE(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @SuppressLint("RestrictedApi")
    public final void initAttributes(Context context, AttributeSet attrs) {
        this.mContext = context;
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.PreferenceZTE);
        // getString returns null when the attribute is absent; onBindView treats null like an
        // empty status because TextUtils.isEmpty accepts null.
        this.mStatus = attributes.getString(R.styleable.PreferenceZTE_status);
        attributes.recycle();
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        this.mSummaryView = (TextView) view.findViewById(android.R.id.summary);
        LinearLayout frame = (LinearLayout) view.findViewById(android.R.id.widget_frame);
        if (frame != null) {
            this.statusView = (TextView) frame.findViewById(R.id.status);
            if (this.statusView != null) {
                CharSequence status = getStatus();
                // A null or empty status uses GONE rather than INVISIBLE, so the status takes no
                // space in the frame.
                if (TextUtils.isEmpty(status)) {
                    this.statusView.setVisibility(View.GONE);
                } else {
                    this.statusView.setText(status);
                    this.statusView.setVisibility(View.VISIBLE);
                    this.statusView.setEnabled(this.mEnabled);
                    // Applies a width stored before binding. For example, setStatusViewWidth(200)
                    // on an unbound preference stores 200, and each later bind sets the status
                    // view's layout width to 200.
                    if (-1 != this.mStatusWidth) {
                        ViewGroup.LayoutParams statusParam = this.statusView.getLayoutParams();
                        statusParam.width = this.mStatusWidth;
                        this.statusView.setLayoutParams(statusParam);
                        Log.d(TAG, "onBindView the width of statusView = " + this.statusView.getLayoutParams().width);
                    }
                }
            } else {
                Log.w(TAG, "onBindView statusView = " + this.statusView);
            }
            this.mIndicator = frame.findViewById(R.id.indicator);
            if (this.mIndicator != null) {
                if (this.mIsShowIndicator) {
                    this.mIndicator.setVisibility(View.VISIBLE);
                } else {
                    this.mIndicator.setVisibility(View.GONE);
                }
            } else {
                Log.w(TAG, "onBindView indicator = " + this.statusView);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (this.statusView != null) {
            this.statusView.setEnabled(enabled);
        }
        // Stored on every call, whether or not a view is bound, so that the next onBindView can
        // reapply it.
        this.mEnabled = enabled;
    }

    public CharSequence getStatus() {
        return this.mStatus;
    }

    public void setStatus(CharSequence status) {
        this.mStatus = status;
        if (this.statusView != null) {
            this.statusView.setText(status);
        }
        // Asks the hosting list to rebind the row, so onBindView reruns its visibility rule; a
        // status that was empty and is now non-empty becomes visible this way.
        notifyChanged();
    }

    /**
     * When bound, the width is applied at once and is not stored; otherwise it is saved for
     * onBindView. A value of -1 (MATCH_PARENT) saved before binding matches the "none" marker, so
     * it is not applied.
     */
    public void setStatusViewWidth(int width) {
        if (this.statusView != null) {
            ViewGroup.LayoutParams statusParam = this.statusView.getLayoutParams();
            statusParam.width = width;
            this.statusView.setLayoutParams(statusParam);
            Log.d(TAG, "setStatusViewWidth the width of statusView = " + this.statusView.getLayoutParams().width);
            return;
        }
        Log.i(TAG, "setStatusViewWidth statusView = " + this.statusView);
        this.mStatusWidth = width;
    }

    @Override
    public void setSummary(CharSequence summary) {
        // This only makes the summary visible and never hides it; the superclass handles storing
        // and rebinding the text.
        if (!TextUtils.isEmpty(summary) && this.mSummaryView != null) {
            this.mSummaryView.setVisibility(View.VISIBLE);
        }
        super.setSummary(summary);
    }

    public void showIndicator(boolean isVisible) {
        if (this.mIndicator != null) {
            if (isVisible) {
                this.mIndicator.setVisibility(View.VISIBLE);
            } else {
                this.mIndicator.setVisibility(View.GONE);
            }
        }
        // Stored whether or not the indicator exists yet, so the next bind uses this choice.
        this.mIsShowIndicator = isVisible;
        Log.d(TAG, "show Indicator out. indicator = " + this.mIndicator + ", isVisible = " + isVisible + ", mIsShowIndicator = " + this.mIsShowIndicator);
    }

    @Override
    public void setSummary(int summaryResId) {
        // The string is resolved here only for the emptiness check; the superclass call resolves
        // it again to set the summary.
        String summary = this.mContext.getString(summaryResId);
        if (summary != null && summary.length() > 0 && this.mSummaryView != null) {
            this.mSummaryView.setVisibility(View.VISIBLE);
        }
        super.setSummary(summaryResId);
    }
}
