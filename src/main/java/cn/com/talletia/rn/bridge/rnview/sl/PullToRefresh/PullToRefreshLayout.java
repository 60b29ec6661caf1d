package cn.com.talletia.rn.bridge.rnview.sl.PullToRefresh;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * The view of a JS PullToRefresh: its content fills it, its header sits above and its footer below. Pulling the
 * content down past the header's height (when the content is at its top) refreshes, pulling it up past the footer's
 * height (when the content is at its end) loads more; either is sent to JS as an event whose "target" is this view's
 * tag, and the header or footer stays shown until JS sets refreshing or loading to false.
 */
public class PullToRefreshLayout extends ViewGroup {
    public static final String EVENT_REFRESH = "onRefresh";
    public static final String EVENT_LOAD_MORE = "onLoadMore";
    private static final float DRAG_RATE = 0.5f;

    private final int touchSlop;
    private final int defaultDistance;
    private float downY;
    private boolean dragging;
    private boolean dragDown;
    private float offset;
    private boolean refreshing;
    private boolean loading;

    public PullToRefreshLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        defaultDistance = Math.round(60 * context.getResources().getDisplayMetrics().density);
    }

    private View child(Class<?> type) {
        for (int i = 0; i < getChildCount(); i++) {
            if (type.isInstance(getChildAt(i))) return getChildAt(i);
        }
        return null;
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof PullToRefreshHeader) && !(child instanceof PullToRefreshFooter)) return child;
        }
        return null;
    }

    /** How far the header or footer is pulled out when shown: its height, or 60dp before it is laid out. */
    private int distance(View view) {
        return view != null && view.getHeight() > 0 ? view.getHeight() : defaultDistance;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (!loading) setOffset(refreshing ? distance(child(PullToRefreshHeader.class)) : 0);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        if (!refreshing) setOffset(loading ? -distance(child(PullToRefreshFooter.class)) : 0);
    }

    private void setOffset(float offset) {
        this.offset = offset;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(offset);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean edge = child instanceof PullToRefreshHeader || child instanceof PullToRefreshFooter;
            child.measure(exactWidth, MeasureSpec.makeMeasureSpec(height, edge ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int top = child instanceof PullToRefreshHeader ? -child.getMeasuredHeight()
                    : child instanceof PullToRefreshFooter ? height : 0;
            child.layout(0, top, r - l, top + child.getMeasuredHeight());
        }
    }

    /** A drag starts when it goes down with the content at its top, or up with the content at its end. */
    private boolean startsDrag(float y) {
        float dy = y - downY;
        View content = content();
        if (Math.abs(dy) <= touchSlop || refreshing || loading) return false;
        dragDown = dy > 0;
        if (dy > 0) return child(PullToRefreshHeader.class) != null && (content == null || !content.canScrollVertically(-1));
        return child(PullToRefreshFooter.class) != null && (content == null || !content.canScrollVertically(1));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            dragging = startsDrag(ev.getY());
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) dragging = startsDrag(ev.getY());
                if (dragging) {
                    float pulled = (ev.getY() - downY) * DRAG_RATE;
                    // a drag stays on the side it started on
                    setOffset(dragDown ? Math.max(pulled, 0) : Math.min(pulled, 0));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) release();
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private void release() {
        int headerDistance = distance(child(PullToRefreshHeader.class));
        int footerDistance = distance(child(PullToRefreshFooter.class));
        if (offset >= headerDistance) {
            setRefreshing(true);
            sendEvent(EVENT_REFRESH);
        } else if (-offset >= footerDistance) {
            setLoading(true);
            sendEvent(EVENT_LOAD_MORE);
        } else {
            setOffset(0);
        }
    }

    private void sendEvent(String name) {
        WritableMap event = Arguments.createMap();
        event.putInt("target", getId());
        ((ReactContext) getContext()).getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(name, event);
    }
}
