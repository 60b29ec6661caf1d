/*
 * Data-binding mapper for this module. It binds no layouts itself and hands the work to the four
 * mappers from collectDependencies. Its own lookup tables are empty: no layout tags, no
 * tag-required layouts, and only the _all variable name.
 */
package cn.com.talletia.app.base;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Empty, so get returns the default 0 for every layout id and neither tag check below throws.
   */
  public static final SparseIntArray tagRequiredIds = new SparseIntArray(0);

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // These four mappers are what the data-binding framework consults for the layouts and
    // variables this class does not handle.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(4);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new cn.com.talletia.framework.base.DataBinderMapperImpl());
    result.add(new cn.com.talletia.router.DataBinderMapperImpl());
    result.add(new com.chad.library.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // a layout that requires a tag must be inflated with one
    if(tagRequiredIds.get(layoutId) > 0 && view.getTag() == null){
        throw new RuntimeException("view must have a tag");
    }
    
    // Always null, because no layout is bound by this mapper.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // The tag map has no entries, so every tag, and a null tag, yields 0.
    final Integer tmpVal = LayoutIds.layoutIds.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty views array skips the tag check, and both paths return null.
    if (views != null && views.length != 0) {
      //check if view must have a tag
      if(tagRequiredIds.get(layoutId) > 0 && views[0].getTag() == null){
        throw new RuntimeException("view must have a tag");
      }
      return null;
    }
    return null;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0 maps to "_all". Any other id gives null from SparseArray.get.
    return BrNames.brNames.get(localId);
  }

  public static class BrNames {
    public static final SparseArray<String> brNames = new SparseArray<String>(1);

    static {
      brNames.put(0, "_all");
    }
  }

  public static class LayoutIds {
    public static final HashMap<String, Integer> layoutIds = new HashMap<String, Integer>(0);
  }
}
