/*
 * Maps this module's one layout, dialog_app_update, to its binding for the data-binding runtime. A
 * layout id becomes a new DialogAppUpdateBinding, and a root view's tag becomes the layout id.
 */
package cn.com.talletia.appupdate;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cn.com.talletia.appupdate.databinding.DialogAppUpdateBinding;

/**
 * Generated data-binding mapper of this module: layout dialog_app_update.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // Any other layout id gives null.
    return layoutId == R.layout.dialog_app_update ? new DialogAppUpdateBinding(bindingComponent, view) : null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // With several root views only the first is bound, and a null or empty array gives null.
    return views == null || views.length == 0 ? null : getDataBinder(bindingComponent, views[0], layoutId);
  }

  @Override
  public int getLayoutId(String tag) {
    // An unknown tag gives 0 instead of a layout id.
    return "layout/dialog_app_update_0".equals(tag) ? R.layout.dialog_app_update : 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    return null;
  }
}
