/*
 * Compat preference fragment that renders its screen in an inflated RecyclerView with a custom
 * adapter. onCreateView lets the base class build the view, clears its divider and turns off item
 * animations, but attaches no DividerDecoration. applyDividerAttributes is left for callers that
 * create their own decoration. The recyclerView field is set only when onCreateRecyclerView
 * inflates its own layout, and setHeight and setUseSpring work on that field. setIconSize changes
 * only the adapter.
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
 * Implement for system preference fragment compat, use your own layout.
 */
public abstract class PreferenceFragmentCompat extends androidx.preference.PreferenceFragmentCompat {
    public static final String TAG = "PreferenceFragmentCompat";
    /**
     * Themed context built in applyDividerAttributes; stays null unless a caller invokes it.
     */
    public Context context;
    public RecyclerView listView;

    /**
     * Needs an attached activity. Resolves the preference theme, falling back to the overlay style
     * when unset, and copies the divider drawable and height from it into the given decoration.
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
        // -1 marks an unset height so the drawable's intrinsic height is kept.
        int dividerHeight = array.getDimensionPixelSize(R.styleable
                .PreferenceFragment_android_dividerHeight, -1);
        array.recycle();

        // Order matters: setDivider resets the height, which the explicit value then overrides.
        decoration.setDivider(divider);
        if (dividerHeight != -1) {
            decoration.setDividerHeight(dividerHeight);
        }
        decoration.setAllowDividerAfterLastItem(true);
    }

    /**
     * Reuses the automotive parent's list when one exists; that list gets no layout manager or
     * delegate here and leaves the recyclerView field unchanged.
     */
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent,
                                             Bundle savedInstanceState) {

        // Check if device is Automotive
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)) {
            // If Automotive, and parent contains R.id.recycler_view, then we need to return that.
            // If not, then we use our default.
            RecyclerView automotiveRecyclerView = parent.findViewById(R.id.recycler_view);
            if (automotiveRecyclerView != null) {
                return automotiveRecyclerView;
            }
        }

        // mfs version of preference_recyclerview
        recyclerView = (RecyclerView) inflater
                .inflate(R.layout.preference_recyclerview_mfs, parent, false);

        // An inflated list needs the layout manager and accessibility delegate the base class
        // would otherwise set.
        recyclerView.setLayoutManager(onCreateLayoutManager());
        recyclerView.setAccessibilityDelegateCompat(
                new PreferenceRecyclerViewAccessibilityDelegate(recyclerView));

        return recyclerView;
    }

    @Override
    public RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        // Rows are bound by this package's adapter, which setIconSize depends on.
        return new PreferenceGroupAdapter(preferenceScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getListView is valid only after the base call has run onCreateRecyclerView.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        listView = getListView();
        // Clears the base divider; with no decoration added here the list shows no dividers unless
        // a caller adds one.
        setDivider(null);
        // Zero durations and no change animations make rows update in place; the cast assumes the
        // default animator.
        listView.getItemAnimator().setAddDuration(0);
        listView.getItemAnimator().setChangeDuration(0);
        listView.getItemAnimator().setMoveDuration(0);
        listView.getItemAnimator().setRemoveDuration(0);
        ((SimpleItemAnimator) listView.getItemAnimator()).setSupportsChangeAnimations(false);
        return view;
    }

    /**
     * Set the height of the recyclerview.
     * @param height height of the recyclerview.
     */
    public void setHeight(int height) {
        // A no-op when the list came from the automotive parent or the view is not yet created.
        if (recyclerView != null) {
            ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
            layoutParams.height = height;
            recyclerView.setLayoutParams(layoutParams);
            recyclerView.invalidate();
        }
    }

    /**
     * Set the icon size for the icons in the recyclerview.
     * @param width target width.
     * @param height target height.
     */
    public void setIconSize(int width, int height) {
        // Requires onCreateView to have run; no divider inset is adjusted because this class keeps
        // no decoration.
        if (listView.getAdapter() instanceof PreferenceGroupAdapter) {
            ((PreferenceGroupAdapter)listView.getAdapter()).setIconSize(width, height);
        }
    }

    /**
     * set use spring.
     * @param flag true if use spring
     */
    public void setUseSpring(boolean flag) {
        try {
            // Only the spring-capable RecyclerView subclass supports this; any other list only
            // logs a warning.
            if (recyclerView != null
                    && recyclerView instanceof com.talletia.mifavor.androidx.widget.RecyclerView) {
                ((com.talletia.mifavor.androidx.widget.RecyclerView) recyclerView).setUseSpring(flag);
            } else {
                Log.w(TAG, "setUseSpring error, mRecyclerView is null.");
            }
        } catch (Exception e) {
            // Exceptions are logged, never rethrown.
            Log.e(TAG, "setUseSpring error, e = " + e);
        }
    }

    /**
     * The list this class inflated; null when the automotive parent's list is used.
     */
    public RecyclerView recyclerView;
}
