/*
 * Preference fragment that renders its screen in an inflated RecyclerView with a custom adapter,
 * and replaces the base fragment's divider with a DividerDecoration. onCreateView lets the base
 * class build the view, then clears the base divider, attaches a decoration styled from the
 * preference theme and turns off item animations. The recyclerView field is set only when
 * onCreateRecyclerView inflates its own layout; setHeight and setUseSpring work on that field.
 * setIconSize keeps the adapter's icon size and the divider start inset in step.
 */
package com.talletia.mifavor.androidx.preference;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.res.TypedArrayUtils;
import androidx.preference.PreferenceRecyclerViewAccessibilityDelegate;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.talletia.extres.R;

/**
 * implement for system preference fragment, use your own layout.
 */
public abstract class PreferenceFragment extends androidx.preference.PreferenceFragment {
    public static final String TAG = "PreferenceFragment";
    /**
     * Themed context built in applyDividerAttributes; null until that has run.
     */
    public Context context;
    public RecyclerView listView;
    /**
     * Created in onCreateView; setIconSize checks it for null because it may be called before the
     * view exists.
     */
    public DividerDecoration dividerDecoration;

    /**
     * Needs an attached activity. Resolves the preference theme from the activity theme, falling
     * back to the overlay style when the attribute is unset, and reads the divider drawable and
     * height from it.
     */
    public final void applyDividerAttributes(DividerDecoration decoration) {
        TypedValue value = new TypedValue();
        getActivity().getTheme().resolveAttribute(
                androidx.preference.R.attr.preferenceTheme, value, true);
        int theme = value.resourceId;
        if (theme == 0) {
            // Fallback to default theme.
            theme = R.style.PreferenceThemeOverlay;
        }
        context = new ContextThemeWrapper(getActivity(), theme);
        final TypedArray array = context.obtainStyledAttributes(null,
                R.styleable.PreferenceFragment,
                TypedArrayUtils.getAttr(context, androidx.preference.R.attr.preferenceFragmentStyle,
                        android.R.attr.preferenceFragmentStyle), 0);
        final Drawable divider = array.getDrawable(R.styleable.PreferenceFragment_android_divider);
        // -1 marks an unset height so the drawable's own height is kept.
        int dividerHeight = array.getDimensionPixelSize(R.styleable
                .PreferenceFragment_android_dividerHeight, -1);
        // Recycled before the values are applied; both were already copied into locals.
        array.recycle();
        // setDivider first, since it resets the height that the explicit value below then
        // overrides.
        decoration.setDivider(divider);
        if (dividerHeight != -1) {
            decoration.setDividerHeight(dividerHeight);
        }
        decoration.setAllowDividerAfterLastItem(true);
    }

    /**
     * onCreateRecyclerView.
     * @param inflater the layout inflater
     * @param parent the parent view
     * @param savedInstanceState the saved instance state
     * @return RecyclerView
     */
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent,
                                             Bundle savedInstanceState) {

        // Check if device is Automotive
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)) {
            // If Automotive, and parent contains R.id.recycler_view, then we need to return that.
            // If not, then we use our default.
            RecyclerView automotiveRecyclerView = parent.findViewById(R.id.recycler_view);
            // When the automotive parent provides its own list it is returned as is, without a
            // layout manager or delegate set here, and the recyclerView field is left unchanged.
            if (automotiveRecyclerView != null) {
                return automotiveRecyclerView;
            }
        }

        // mfs version of preference_recyclerview
        recyclerView = (RecyclerView) inflater
                .inflate(R.layout.preference_recyclerview_mfs, parent, false);

        // Inflated lists need the layout manager and accessibility delegate that the base fragment
        // would otherwise install.
        recyclerView.setLayoutManager(onCreateLayoutManager());
        recyclerView.setAccessibilityDelegateCompat(
                new PreferenceRecyclerViewAccessibilityDelegate(recyclerView));

        return recyclerView;
    }

    @Override
    public RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        // Rows are bound by this package's adapter, which setIconSize relies on.
        return new PreferenceGroupAdapter(preferenceScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call builds the view and calls onCreateRecyclerView, so getListView is valid
        // only after it.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        listView = getListView();
        // Removes the base fragment's divider so only the decoration added below draws one.
        setDivider(null);
        dividerDecoration = new DividerDecoration(listView);
        applyDividerAttributes(dividerDecoration);
        listView.addItemDecoration(dividerDecoration);
        // Zero durations and no change animations make rows update in place; the cast assumes the
        // list's default animator.
        listView.getItemAnimator().setAddDuration(0);
        listView.getItemAnimator().setChangeDuration(0);
        listView.getItemAnimator().setMoveDuration(0);
        listView.getItemAnimator().setRemoveDuration(0);
        ((SimpleItemAnimator) listView.getItemAnimator()).setSupportsChangeAnimations(false);
        return view;
    }

    /**
     * Set height.
     * @param height view's height.
     */
    public void setHeight(int height) {
        // Does nothing when the list came from the automotive parent or the view is not yet
        // created.
        if (recyclerView != null) {
            ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
            layoutParams.height = height;
            recyclerView.setLayoutParams(layoutParams);
            recyclerView.invalidate();
        }
    }

    /**
     * Set icons size.
     * @param width width
     * @param height height of icon
     */
    public void setIconSize(int width, int height) {
        // Assumes onCreateView has run, since listView is dereferenced directly.
        if (listView.getAdapter() instanceof PreferenceGroupAdapter) {
            ((PreferenceGroupAdapter) listView.getAdapter()).setIconSize(width, height);
        }
        if (dividerDecoration != null) {
            // Also moves the divider start to the icon width plus default padding; it takes effect
            // on the next draw.
            dividerDecoration.setIconWidth(width);
        }
    }

    /**
     * set use spring.
     * @param flag true if use spring
     */
    public void setUseSpring(boolean flag) {
        try {
            // Only the spring-capable RecyclerView subclass supports this; any other list just
            // logs a warning.
            if (recyclerView != null
                    && recyclerView instanceof com.talletia.mifavor.androidx.widget.RecyclerView) {
                ((com.talletia.mifavor.androidx.widget.RecyclerView) recyclerView).setUseSpring(flag);
            } else {
                Log.w(TAG, "setUseSpring error, mRecyclerView is null.");
            }
        } catch (Exception e) {
            // Any exception from the call is logged rather than thrown to the caller.
            Log.e(TAG, "setUseSpring error, e = " + e);
        }
    }

    /**
     * The list this class inflated; it stays null in the automotive case where the parent's list
     * is reused.
     */
    public RecyclerView recyclerView;
}
