package cn.com.talletia.rn.bridge.rnview.sl.PullToRefresh;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The header of a PullToRefreshLayout: holds what JS shows above the content while it is pulled down or refreshes.
 */
public class PullToRefreshHeader extends FrameLayout {
    public PullToRefreshHeader(Context context) {
        super(context);
    }
}
