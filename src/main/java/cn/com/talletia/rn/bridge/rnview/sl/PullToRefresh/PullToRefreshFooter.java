package cn.com.talletia.rn.bridge.rnview.sl.PullToRefresh;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The footer of a PullToRefreshLayout: holds what JS shows below the content while it is pulled up or loads more.
 */
public class PullToRefreshFooter extends FrameLayout {
    public PullToRefreshFooter(Context context) {
        super(context);
    }
}
