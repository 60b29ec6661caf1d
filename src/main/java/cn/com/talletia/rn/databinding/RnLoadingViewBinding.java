/*
 * Holds the loading layout's app icon and app name views, looked up by id in the constructor and
 * public so callers can fill them. The layout has no variables, so executeBindings does nothing
 * and setVariable refuses every id.
 */
package cn.com.talletia.rn.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cn.com.talletia.rn.R;

/**
 * Generated binding of layout rn_loading_view: its views with an id, no variables.
 */
public class RnLoadingViewBinding extends ViewDataBinding {
    public final ImageView loadingAppIcon;
    public final TextView loadingAppName;

    public RnLoadingViewBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        loadingAppIcon = root.findViewById(R.id.loading_app_icon);
        loadingAppName = root.findViewById(R.id.loading_app_name);
    }

    /**
     * Nothing is bound here, so a rebind requested by invalidateAll leaves the views as callers
     * set them.
     */
    @Override
    protected void executeBindings() {
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
