/*
 * Maps a layout resource id to the generated binding class for that layout, so data binding can
 * build the matching binding for an inflated view. Five layouts of this module are known; any
 * other id gets null. The array overload accepts only a single root view. Tags and BR ids are
 * barely resolved.
 */
package cn.com.talletia.rn;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cn.com.talletia.rn.databinding.ActivityAppDetailBinding;
import cn.com.talletia.rn.databinding.ActivityRnaboutBinding;
import cn.com.talletia.rn.databinding.ActivityRnhistoryBinding;
import cn.com.talletia.rn.databinding.ActivityRnversionDetailBinding;
import cn.com.talletia.rn.databinding.RnLoadingViewBinding;

/**
 * Generated data-binding mapper of the RN module: its binding layouts.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // The first matching layout id wins. For example, R.layout.activity_rnabout yields an
        // ActivityRnaboutBinding, and an unlisted id falls through to null.
        if (layoutId == R.layout.rn_loading_view) return new RnLoadingViewBinding(bindingComponent, view);
        if (layoutId == R.layout.activity_app_detail) return new ActivityAppDetailBinding(bindingComponent, view);
        if (layoutId == R.layout.activity_rnabout) return new ActivityRnaboutBinding(bindingComponent, view);
        if (layoutId == R.layout.activity_rnhistory) return new ActivityRnhistoryBinding(bindingComponent, view);
        if (layoutId == R.layout.activity_rnversion_detail) return new ActivityRnversionDetailBinding(bindingComponent, view);
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // A null array or one with more than one root view gives null. Exactly one view is handed
        // to the single-view overload.
        return views != null && views.length == 1 ? getDataBinder(bindingComponent, views[0], layoutId) : null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Every tag maps to 0, so no layout is ever found from a tag.
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Only id 0 has a name, "_all"; every other id gives null.
        return localId == 0 ? "_all" : null;
    }
}
