/*
 * Registers the native view behind the JS component PullToRefreshFooter and makes a new empty
 * PullToRefreshFooter for each instance. Being a ViewGroupManager lets JS nest children in it.
 * PullToRefreshLayout finds the footer by type and lays it out below its content.
 */
package cn.com.talletia.rn.bridge.rnview.sl.PullToRefresh;

import androidx.annotation.NonNull;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

/**
 * JS component PullToRefreshFooter: the footer view of a PullToRefresh.
 */
public class PullToRefreshFooterManager extends ViewGroupManager<PullToRefreshFooter> {
    @NonNull
    @Override
    public String getName() {
        return "PullToRefreshFooter";
    }

    @NonNull
    @Override
    protected PullToRefreshFooter createViewInstance(@NonNull ThemedReactContext reactContext) {
        return new PullToRefreshFooter(reactContext);
    }
}
