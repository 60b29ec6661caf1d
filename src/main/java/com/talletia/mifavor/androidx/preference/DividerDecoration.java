/*
 * Draws a divider under RecyclerView rows whose PreferenceViewHolder allows one below, when the
 * next attached row allows one above. getItemOffsets reserves dividerHeight pixels under each such
 * row, and onDrawOver paints the divider drawable into that gap. Rows with a visible icon get a
 * larger start inset, chosen by getDividerPaddingStart. The setters change shared fields;
 * setDivider and setDividerHeight then ask the list to recompute its decorations.
 */
package com.talletia.mifavor.androidx.preference;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import com.talletia.extres.R;

/**
 * Item decoration for setting divider for recycler view item.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * Pixel height used both as the bottom offset reserved under a row and as the drawn divider's
     * height; zero reserves no space.
     */
    public int dividerHeight;
    /**
     * Read once from resources and used as the divider's end inset and as the start inset for rows
     * without a usable icon.
     */
    public int defaultPadding;
    public RecyclerView recyclerView;
    public Drawable divider;
    /**
     * Used only when a row is the last attached child, so there is no following row to consult.
     */
    public boolean allowDividerAfterLastItem = true;
    /**
     * Zero or less means no fixed icon width, and the start inset is then derived from the icon
     * itself.
     */
    public int iconWidth;

    /**
     * Construct.
     * @param recyclerView the recycler view need to set divider.
     */
    public DividerDecoration(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.defaultPadding = recyclerView.getContext().getResources().
                    getDimensionPixelSize(R.dimen.mfvc_large_padding);
    }

    /**
     * Needs both sides to agree: this row's holder must allow a divider below and the next
     * attached child's holder must allow one above. A holder that is not a PreferenceViewHolder
     * gets no divider and blocks the one above it. "Last" means last child currently attached to
     * the parent, not last adapter position.
     */
    public final boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        boolean dividerAllowedAbove = holder instanceof PreferenceViewHolder
                && ((PreferenceViewHolder) holder).isDividerAllowedBelow();
        if (!dividerAllowedAbove) {
            return false;
        }
        // Starts from the last-item flag and is replaced whenever a next child exists.
        boolean nextAllowed = allowDividerAfterLastItem;
        int index = parent.indexOfChild(view);
        if (index < parent.getChildCount() - 1) {
            View nextView = parent.getChildAt(index + 1);
            RecyclerView.ViewHolder nextHolder = parent.getChildViewHolder(nextView);
            nextAllowed = nextHolder instanceof PreferenceViewHolder
                    && ((PreferenceViewHolder) nextHolder).isDividerAllowedAbove();
        }
        return dividerAllowedAbove && nextAllowed;
    }

    /**
     * Returns the x offset where the divider starts so it lines up with the row's text rather than
     * its icon.
     */
    public int getDividerPaddingStart(View child) {
        ImageView icon = (ImageView) child.findViewById(android.R.id.icon);
        Resources resources = child.getContext().getResources();
        int defaultPaddingStart = defaultPadding;
        // The icon only counts when it is present, not GONE and has a drawable; otherwise the
        // plain default inset is kept.
        if (null != icon && icon.getVisibility() != View.GONE
                && null != icon.getDrawable()) {
            defaultPaddingStart = resources.getDimensionPixelSize(R.dimen.mfvc_list_avatar_txt_left_padding);
            // Both the drawable's minimum width and the view's max width must reach the avatar
            // inset minus twice the default padding. For example, with padding 16 and avatar inset
            // 72 the threshold is 40, so a 24-pixel icon falls back to the smaller icon inset.
            boolean resIconValid = icon.getDrawable().getMinimumWidth()
                    >= defaultPaddingStart - 2 * defaultPadding;
            boolean maxIconValid = icon.getMaxWidth()
                    >= defaultPaddingStart - 2 * defaultPadding;
            boolean enableIconPadding = resIconValid & maxIconValid;
            // A width set through setIconWidth wins over both resource insets.
            if (iconWidth > 0) {
                defaultPaddingStart = iconWidth + defaultPadding;
            } else if (!enableIconPadding) {
                defaultPaddingStart = resources.getDimensionPixelSize(R.dimen.mfvc_list_ic_txt_left_padding);
            }
        }
        return defaultPaddingStart;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (shouldDrawDivider(view, parent)) {
            outRect.bottom = dividerHeight;
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent,
                           @NonNull RecyclerView.State state) {
        // Without a drawable nothing is painted, though getItemOffsets may still reserve space.
        if (divider == null) {
            return;
        }
        final int childCount = parent.getChildCount();
        final int width = parent.getWidth();
        for (int childViewIndex = 0; childViewIndex < childCount; childViewIndex++) {
            final View view = parent.getChildAt(childViewIndex);
            if (shouldDrawDivider(view, parent)) {
                // Uses getY so the divider follows a row that is translated, not just its layout
                // position.
                int top = (int) view.getY() + view.getHeight();
                int start = getDividerPaddingStart(view);
                int end = width - defaultPadding;
                int bottom = top + dividerHeight;
                divider.setBounds(start, top, end, bottom);
                divider.draw(canvas);
            }
        }
    }

    /**
     * Set divider for recycler view, and {@link RecyclerView#invalidateItemDecorations()} trigger.
     * @param divider a drawable can be drawn between items.
     */
    public void setDivider(Drawable divider) {
        if (divider != null) {
            // getIntrinsicHeight can be -1 for drawables without an intrinsic size, so callers may
            // follow with setDividerHeight.
            dividerHeight = divider.getIntrinsicHeight();
        } else {
            dividerHeight = 0;
        }
        this.divider = divider;
        recyclerView.invalidateItemDecorations();
    }

    /**
     * Set divider height for recycler view, and {@link RecyclerView#invalidateItemDecorations()} trigger.
     * @param dividerHeight divider's height.
     */
    public void setDividerHeight(int dividerHeight) {
        // Call after setDivider, because setDivider overwrites this value with the drawable's
        // height.
        this.dividerHeight = dividerHeight;
        recyclerView.invalidateItemDecorations();
    }

    /**
     * Set used to indicate whether a divider should be drawn below the last list item.
     * @param allowDividerAfterLastItem is allow divider when the last item.
     */
    public void setAllowDividerAfterLastItem(boolean allowDividerAfterLastItem) {
        // Does not invalidate decorations; the change shows on the next layout or draw.
        this.allowDividerAfterLastItem = allowDividerAfterLastItem;
    }

    public void setIconWidth(int iconWidth) {
        this.iconWidth = iconWidth;
    }
}
