/*
 * The constructor looks up the layout's four views by id once and keeps them in final fields.
 * Because the layout has no variables, setVariable refuses every id and there is never any binding
 * to run.
 */
package com.talletia.smarthome.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.talletia.smarthome.R;

/**
 * Generated binding of layout pre_home_view: its views with an id, no variables.
 */
public class PreHomeViewBinding extends ViewDataBinding {
    public final FrameLayout rnContainer;
    public final ImageView loadingGif;
    public final LinearLayout loadingView;
    public final TextView retryView;

    public PreHomeViewBinding(DataBindingComponent bindingComponent, View root) {
        // The 0 is the count of observed fields, and there are none here.
        super(bindingComponent, root, 0);
        // Each of these fields is null if the root holds no view with that id.
        rnContainer = root.findViewById(R.id.rn_container);
        loadingGif = root.findViewById(R.id.loading_gif);
        loadingView = root.findViewById(R.id.loading_view);
        retryView = root.findViewById(R.id.retry_view);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Returning false tells the caller that the variable was not taken.
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
