/*
 * Every public method first finds, or on first use builds, the single bar inside an activity's
 * content root or a list fragment's view, then acts on it. The host's wishes live in a BarState
 * kept as the bar's tag, so this class keeps no fields. refresh applies both wishes and the
 * current orientation whenever either wish changes. Buttons and menu entries share the row in
 * equal widths.
 */
package com.talletia.mifavor.widget;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.talletia.extres.R;

/**
 * The bottom bar of the MiFavor screens: a row at the bottom of an activity's content (or of a
 * list fragment's view) with three buttons, IBottomBar.LEFT_BUTTON, RIGHT_BUTTON and THIRD_BUTTON
 * (ids mfv_bottom_button_left/right/third, hidden until given a text), and option-menu entries.
 * A menu entry reports its click to the host's onOptionsItemSelected. With
 * setBottomBarOnActionBarLand(true) the bar stays hidden in landscape, where the action bar
 * carries its entries.
 */
public final class BottomBarHelper {

    /**
     * buttonIndex is a position in this array: 0 left, 1 right, 2 third. Any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] BUTTON_IDS = {
            R.id.mfv_bottom_button_left, R.id.mfv_bottom_button_right, R.id.mfv_bottom_button_third};

    /** Per bar: whether the host wants it shown, and whether it moves to the action bar in landscape. */
    private static final class BarState {
        /**
         * A bar shows until the host hides it; moving to the action bar in landscape is off until
         * asked for.
         */
        boolean visible = true;
        boolean onActionBarLand;
    }

    /**
     * Static helpers only; never instantiated.
     */
    private BottomBarHelper() {
    }

    private static LinearLayout bar(ViewGroup root) {
        // Found by id, so every call on the same root reaches the same bar; only the first call
        // builds it.
        LinearLayout bar = root.findViewById(R.id.mfv_bottom_bar);
        if (bar == null) {
            Context context = root.getContext();
            bar = new LinearLayout(context);
            bar.setId(R.id.mfv_bottom_bar);
            // setVisible, setOnActionBarLand and refresh read this BarState back, so the bar must
            // have been built here.
            bar.setTag(new BarState());
            bar.setGravity(Gravity.CENTER);
            for (int id : BUTTON_IDS) {
                Button button = new Button(context);
                button.setId(id);
                // Buttons start gone; setText is what shows them.
                button.setVisibility(View.GONE);
                // Width 0 with weight 1 splits the row equally among visible children, and gone
                // buttons take no share.
                bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            // FrameLayout params with Gravity.BOTTOM anchor the bar to the bottom of the root.
            root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        return bar;
    }

    private static LinearLayout bar(Activity activity) {
        return bar((ViewGroup) activity.findViewById(android.R.id.content));
    }

    private static LinearLayout bar(ListFragment fragment) {
        // Needs the fragment's view to exist, since the bar is looked up and added inside it.
        return bar((ViewGroup) fragment.getView());
    }

    private static void refresh(LinearLayout bar) {
        BarState state = (BarState) bar.getTag();
        // Orientation is read only when refresh runs, and only the two setters above run it.
        boolean land = bar.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Shown only if the host wants it and it is not moved in landscape: visible with the move
        // on is gone in landscape and shown in portrait; not visible is gone in either.
        bar.setVisibility(state.visible && !(state.onActionBarLand && land) ? View.VISIBLE : View.GONE);
    }

    private static void setVisible(LinearLayout bar, boolean show) {
        ((BarState) bar.getTag()).visible = show;
        refresh(bar);
    }

    private static void setOnActionBarLand(LinearLayout bar, boolean onActionBarLand) {
        ((BarState) bar.getTag()).onActionBarLand = onActionBarLand;
        refresh(bar);
    }

    private static Button button(LinearLayout bar, int buttonIndex) {
        return bar.findViewById(BUTTON_IDS[buttonIndex]);
    }

    private static void setText(LinearLayout bar, int buttonIndex, String text) {
        Button button = button(bar, buttonIndex);
        button.setText(text);
        // Giving a text also shows the button, since buttons start gone.
        button.setVisibility(View.VISIBLE);
    }

    private static View addView(LinearLayout bar, View view, int position) {
        // The position is clamped to 0..childCount, so -3 goes first and 99 last. It counts every
        // child, including gone buttons: 1 lands between the left and right buttons.
        bar.addView(view, Math.min(Math.max(position, 0), bar.getChildCount()));
        return view;
    }

    /** One button per visible item of the menu resource, after the bar's buttons. */
    private static void addMenu(LinearLayout bar, int menuId, Activity activity, ListFragment fragment) {
        // The PopupMenu only serves to inflate the menu resource into a Menu; it is never shown.
        PopupMenu popup = new PopupMenu(bar.getContext(), bar);
        popup.getMenuInflater().inflate(menuId, popup.getMenu());
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Visibility, title and enabled state are copied once here; later changes to the menu
            // item do not reach the button.
            if (!item.isVisible()) {
                continue;
            }
            Button entry = new Button(bar.getContext());
            entry.setId(item.getItemId());
            entry.setText(item.getTitle());
            entry.setEnabled(item.isEnabled());
            // A click goes to the fragment when one is given, otherwise to the activity; the
            // returned boolean is ignored.
            entry.setOnClickListener(v -> {
                if (fragment != null) {
                    fragment.onOptionsItemSelected(item);
                } else {
                    activity.onOptionsItemSelected(item);
                }
            });
            // Entries go after all existing children, with the same equal share as the buttons.
            bar.addView(entry, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    public static void setBottomBarVisible(Activity activity, boolean show) {
        setVisible(bar(activity), show);
    }

    public static void setBottomBarVisible(ListFragment fragment, boolean show) {
        setVisible(bar(fragment), show);
    }

    public static void setBottomBarOnActionBarLand(Activity activity, boolean onActionBarLand) {
        setOnActionBarLand(bar(activity), onActionBarLand);
    }

    public static void setBottomBarOnActionBarLand(ListFragment fragment, boolean onActionBarLand) {
        setOnActionBarLand(bar(fragment), onActionBarLand);
    }

    public static void setBottomButtonEnable(Activity activity, int buttonIndex, boolean enable) {
        // Only the enabled state changes; a gone button stays gone.
        button(bar(activity), buttonIndex).setEnabled(enable);
    }

    public static void setBottomButtonEnable(ListFragment fragment, int buttonIndex, boolean enable) {
        button(bar(fragment), buttonIndex).setEnabled(enable);
    }

    public static void setBottomButtonText(Activity activity, int buttonIndex, String text) {
        setText(bar(activity), buttonIndex, text);
    }

    public static void setBottomButtonText(ListFragment fragment, int buttonIndex, String text) {
        setText(bar(fragment), buttonIndex, text);
    }

    public static void setBottomButtonVisible(Activity activity, int buttonIndex, boolean show) {
        button(bar(activity), buttonIndex).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public static void setBottomButtonVisible(ListFragment fragment, int buttonIndex, boolean show) {
        button(bar(fragment), buttonIndex).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public static View addBottomBarOptionMenu(Activity activity, View view, int position) {
        // The view keeps its own layout params, or gets the LinearLayout's defaults when it has
        // none.
        return addView(bar(activity), view, position);
    }

    public static View addBottomBarOptionMenu(ListFragment fragment, View view, int position) {
        return addView(bar(fragment), view, position);
    }

    public static void addBottomBarOptionMenu(Activity activity, int menuId) {
        // Each call appends a new set of entries, so adding the same menu twice gives every entry
        // twice.
        addMenu(bar(activity), menuId, activity, null);
    }

    public static void addBottomBarOptionMenu(ListFragment fragment, int menuId) {
        addMenu(bar(fragment), menuId, null, fragment);
    }
}
