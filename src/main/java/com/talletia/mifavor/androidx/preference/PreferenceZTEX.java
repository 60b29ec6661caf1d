/*
 * Adds to the androidx Preference a status text, an optional indicator in the widget frame, and
 * adjustable summary and status widths. Views are cached from the latest onBindViewHolder. Setters
 * write through to a cached view when there is one and otherwise store the value for the next
 * bind, so calls made before the first bind still take effect. The static isSummaryRight flag is
 * shared by all instances. It starts from a system property, is overwritten by each two-argument
 * constructor, and decides whether the status view is searched in the whole row or only in the
 * widget frame.
 */
package com.talletia.mifavor.androidx.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.talletia.extres.R;

public class PreferenceZTEX extends Preference {
    public static final String PREFERENCE_TAG = "Z#PreferenceZTEXX";
    @Nullable
    public TextView mSummaryView;
    /**
     * Null when the status attribute is absent, which is treated like empty and hides the status
     * view on bind.
     */
    public CharSequence mStatusText;
    @Nullable
    public TextView mStatusView;
    public boolean mIsShowIndicator = true;
    public Context mContext;
    /**
     * -1 means no width was requested. A width set while unbound is kept here and reapplied on
     * every later bind, since it is never reset.
     */
    public int pendingStatusWidth = -1;
    public int pendingSummaryWidth = -1;
    public static boolean isSummaryRight;
    public boolean enabledState = true;
    @Nullable
    public View mIndicator;


    public PreferenceZTEX(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }

    public PreferenceZTEX(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    /**
     * Reads no attributes; the empty status keeps the status view hidden until setStatus is
     * called.
     */
    public PreferenceZTEX(Context context) {
        super(context);
        mContext = context;
        mStatusText = "";
    }
    static {
        isSummaryRight = getPropertiesIsSummaryRight();
    }

    public static boolean loadSummaryRight(Context context, AttributeSet attrs) {
        TypedArray p = context.obtainStyledAttributes(attrs, R.styleable.PreferenceZTE, 0, 0);
        // The current static value is the default, so a layout without the attribute keeps
        // whatever the property or an earlier inflation left.
        isSummaryRight = p.getBoolean(R.styleable.PreferenceZTE_isSummaryRight, isSummaryRight);
        p.recycle();
        Log.d(PREFERENCE_TAG, "is Summary Right = " + isSummaryRight);
        return isSummaryRight;
    }

    /**
     * Returns the inverse of the vendor property, or true when reading it throws.
     */
    public static boolean getPropertiesIsSummaryRight() {
        try {
            // Default condition is true, right is summary, bottom is status.
            // Otherwise, Default condition is false, bottom is summary, right is status.
            return !SystemProperties.getBoolean("ro.vendor.feature.summary_default_botttom", false);
        } catch (Exception e) {
            Log.w(PREFERENCE_TAG, "get Properties Is Summary Right error, e", e);
        }
        return true;
    }

    @SuppressLint("RestrictedApi")
    public final void readAttributes(Context context, AttributeSet attrs) {
        mContext = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceZTE);
        mStatusText = a.getString(R.styleable.PreferenceZTE_status);
        a.recycle();
    }

    public PreferenceZTEX(Context context, AttributeSet attrs) {
        // loadSummaryRight runs before the superclass constructor, so the updated flag selects
        // preferenceStyleMFSX for summary-right rows and preferenceStyleMFS otherwise.
        this(context, attrs, loadSummaryRight(context, attrs) ? R.attr.preferenceStyleMFSX : R.attr.preferenceStyleMFS);
        readAttributes(context, attrs);
    }

    public CharSequence getStatus() {
        return mStatusText;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);
        mSummaryView = (TextView) view.findViewById(android.R.id.summary);
        if (-1 != pendingSummaryWidth) {
            setSummaryViewWidth(pendingSummaryWidth);
        }

        LinearLayout widgetView = (LinearLayout) view.findViewById(android.R.id.widget_frame);
        if (widgetView != null) {
            // Visibility follows mIsShowIndicator, so a showIndicator call made before binding is
            // applied here.
            mIndicator = widgetView.findViewById(R.id.indicator);
            if (mIndicator != null) {
                if (mIsShowIndicator) {
                    mIndicator.setVisibility(View.VISIBLE);
                } else {
                    mIndicator.setVisibility(View.GONE);
                }
            } else {
                Log.w(PREFERENCE_TAG, "onBindView mIndicator = " + mIndicator);
            }
        }

        // When the row is not summary-right and the widget frame is missing, mStatusView is not
        // reassigned and keeps the view from an earlier bind.
        if (isSummaryRight) {
            mStatusView = (TextView) view.findViewById(R.id.status);
        } else {
            if (widgetView != null) {
                mStatusView = (TextView) widgetView.findViewById(R.id.status);
            } else {
                Log.d(PREFERENCE_TAG, "onBindViewHolder widgetView is null.");
            }
        }
        if (mStatusView != null) {
            CharSequence status = this.getStatus();
            if (!TextUtils.isEmpty(status)) {
                mStatusView.setText(status);
                mStatusView.setVisibility(View.VISIBLE);
                // Copied from enabledState because setEnabled may have run while no status view
                // was cached.
                mStatusView.setEnabled(enabledState);
                if (-1 != pendingStatusWidth) {
                    setStatusViewWidth(pendingStatusWidth);
                }
            } else {
                mStatusView.setVisibility(View.GONE);
            }
        } else {
            Log.w(PREFERENCE_TAG, "onBindViewHolder mStatusView = " + mStatusView);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mStatusView != null) {
            mStatusView.setEnabled(enabled);
        }
        // Kept for the next bind, which reapplies it to the status view.
        enabledState = enabled;
        Log.d(PREFERENCE_TAG, "setEnabled out. enabled = " + enabled + ", mStatusView = " + mStatusView);
    }

    public void setStatus(CharSequence statusText) {
        this.mStatusText = statusText;
        if (mStatusView != null) {
            mStatusView.setText(statusText);
        }
        // setText alone does not change visibility; notifying the change lets a rebind show or
        // hide the status view for the new text.
        this.notifyChanged();
    }

    @Override
    public void setSummary(int summaryResId) {
        String summary = mContext.getString(summaryResId);
        // Shows the summary view ahead of the superclass update only for non-empty text; empty
        // text leaves its visibility unchanged.
        if (summary != null && summary.length() > 0 && mSummaryView != null) {
            mSummaryView.setVisibility(View.VISIBLE);
        }
        super.setSummary(summaryResId);
    }

    @Override
    public void setSummary(CharSequence summary) {
        if (!TextUtils.isEmpty(summary) && mSummaryView != null) {
            mSummaryView.setVisibility(View.VISIBLE);
        }
        super.setSummary(summary);
    }

    /**
     * The pending width is stored only when no status view is cached, and the bind applies it only
     * when the status text is non-empty.
     */
    public void setStatusViewWidth(int widthInt) {
        if (mStatusView != null) {
            ViewGroup.LayoutParams params = mStatusView.getLayoutParams();
            params.width = widthInt;
            mStatusView.setLayoutParams(params);
            Log.d(PREFERENCE_TAG, "setStatusViewWidth the width of mStatusView = " + mStatusView.getLayoutParams().width);
        } else {
            Log.i(PREFERENCE_TAG, "setStatusViewWidth mStatusView = " + mStatusView);
            pendingStatusWidth = widthInt;
        }
    }

    public void setSummaryViewWidth(int widthInt) {
        if (mSummaryView != null) {
            ViewGroup.LayoutParams params = mSummaryView.getLayoutParams();
            params.width = widthInt;
            mSummaryView.setLayoutParams(params);
            Log.d(PREFERENCE_TAG, "setSummaryViewWidth the width of mSummaryView = " + mSummaryView.getLayoutParams().width);
        } else {
            Log.i(PREFERENCE_TAG, "setSummaryViewWidth mSummaryView = " + mSummaryView);
            pendingSummaryWidth = widthInt;
        }
    }

    /**
     * Updates the cached indicator now and records the choice for the next bind.
     */
    public void showIndicator(boolean isVisible) {
        if (mIndicator != null) {
            if (isVisible) {
                mIndicator.setVisibility(View.VISIBLE);
            } else {
                mIndicator.setVisibility(View.GONE);
            }
        }
        mIsShowIndicator = isVisible;
        Log.d(PREFERENCE_TAG, "show Indicator out. mIndicator = " + mIndicator + ", isVisible = " + isVisible + ", mIsShowIndicator = " + mIsShowIndicator);
    }
}
