/*
 * Maps layout ids and tags to bindings for the one layout, pre_home_view: any other layout id
 * gives null, and any other tag gives 0.
 */
package com.talletia.smarthome;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.talletia.smarthome.databinding.PreHomeViewBinding;

/**
 * Generated data-binding mapper of the app module: its one binding layout, pre_home_view.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        return layoutId == R.layout.pre_home_view ? new PreHomeViewBinding(bindingComponent, view) : null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // A binding over several root views is made only for a one-view array, which goes through
        // the single-view overload; a null or longer array gives null.
        return views != null && views.length == 1 ? getDataBinder(bindingComponent, views[0], layoutId) : null;
    }

    @Override
    public int getLayoutId(String tag) {
        return "layout/pre_home_view_0".equals(tag) ? R.layout.pre_home_view : 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Only id 0 has a name, _all; every other id gives null.
        return localId == 0 ? "_all" : null;
    }
}
