package cn.com.talletia.rn.bridge.rnview.sl.PullToRefresh;

import androidx.annotation.NonNull;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * JS component PullToRefresh: content with a PullToRefreshHeader and/or a PullToRefreshFooter. Pulling sends JS
 * "onRefresh" or "onLoadMore"; JS ends them by setting refreshing or loading to false.
 */
public class PullToRefreshManager extends ViewGroupManager<PullToRefreshLayout> {
    @NonNull
    @Override
    public String getName() {
        return "PullToRefresh";
    }

    @NonNull
    @Override
    protected PullToRefreshLayout createViewInstance(@NonNull ThemedReactContext reactContext) {
        return new PullToRefreshLayout(reactContext);
    }

    @ReactProp(name = "refreshing")
    public void setRefreshing(PullToRefreshLayout view, boolean refreshing) {
        view.setRefreshing(refreshing);
    }

    @ReactProp(name = "loading")
    public void setLoading(PullToRefreshLayout view, boolean loading) {
        view.setLoading(loading);
    }
}
