/*
 * A ListFragment whose view is built by the platform, after which the standard list is swapped in
 * place for this package's ListView, keeping the same id and layout parameters. Bottom-bar calls
 * from the IBottomBar contract are forwarded to BottomBarHelper, with the fragment as the target.
 */
package com.talletia.mifavor.widget;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ListFragmentZTE extends ListFragment implements IBottomBar {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // The default layout is inflated first so that the list to replace can be found by the
        // platform list id.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ListView list = view.findViewById(android.R.id.list);
        // If the layout has no list, or the list has no parent, the default view is returned
        // unchanged.
        if (list != null) {
            ViewGroup parent = (ViewGroup) list.getParent();
            if (parent != null) {
                // Swap the platform list for the themed list view of this package
                ListView newList = new com.talletia.mifavor.widget.ListView(getContext());
                // Reusing android.R.id.list keeps the replacement findable under the same id that
                // was used to look up the old list.
                newList.setId(android.R.id.list);
                newList.setDrawSelectorOnTop(false);
                // The old list is removed before the add. The new list reuses its layout params,
                // but it is appended as the parent's last child rather than placed at the old
                // list's index.
                parent.removeView(list);
                parent.addView(newList, list.getLayoutParams());
            }
        }
        return view;
    }

    @Override
    public void SetBottomBarVisible(boolean show) {
        BottomBarHelper.setBottomBarVisible(this, show);
    }

    @Override
    public void SetBottomButtonEnable(int buttonIndex, boolean enable) {
        BottomBarHelper.setBottomButtonEnable(this, buttonIndex, enable);
    }

    @Override
    public void SetBottomButtonText(int buttonIndex, String text) {
        BottomBarHelper.setBottomButtonText(this, buttonIndex, text);
    }

    @Override
    public void SetBottomButtonVisible(int buttonIndex, boolean show) {
        BottomBarHelper.setBottomButtonVisible(this, buttonIndex, show);
    }

    @Override
    public View addBottomBarOptionMenu(View v, int buttonIndex) {
        // Returns the helper's view for the given position, with no checks made in the fragment.
        return BottomBarHelper.addBottomBarOptionMenu(this, v, buttonIndex);
    }

    @Override
    public void addBottomBarOptionMenu(int menuID) {
        BottomBarHelper.addBottomBarOptionMenu(this, menuID);
    }

    @Override
    public void setBottomBarOnActionBarLand(boolean set) {
        BottomBarHelper.setBottomBarOnActionBarLand(this, set);
    }
}
