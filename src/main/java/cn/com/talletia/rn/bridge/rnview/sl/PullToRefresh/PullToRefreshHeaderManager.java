/*
 * Registers the native view behind the JS component PullToRefreshHeader and makes a new empty
 * PullToRefreshHeader for each instance. Being a ViewGroupManager lets JS nest children in it.
 * PullToRefreshLayout finds the header by type and lays it out above its content.
 */
package cn.com.talletia.rn.bridge.rnview.sl.PullToRefresh;

import androidx.annotation.NonNull;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

/**
 * JS component PullToRefreshHeader: the header view of a PullToRefresh.
 */
public class PullToRefreshHeaderManager extends ViewGroupManager<PullToRefreshHeader> {
    @NonNull
    @Override
    public String getName() {
        return "PullToRefreshHeader";
    }

    @NonNull
    @Override
    protected PullToRefreshHeader createViewInstance(@NonNull ThemedReactContext reactContext) {
        return new PullToRefreshHeader(reactContext);
    }
}
