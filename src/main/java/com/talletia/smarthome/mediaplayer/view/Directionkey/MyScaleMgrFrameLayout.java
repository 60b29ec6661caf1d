/*
 * Routes touches on a video surface to three gestures: pinches, horizontal swipes at unscaled
 * zoom, and drags of the first child. Pinch events go to a ScaleGestureDetector whose callback
 * turns each incremental factor into an absolute scale clamped to minScale..maxScale and hands it
 * to an external OnScaleListener; the layout applies no scaling itself. Single-finger moves go to
 * a ViewDragHelper that clamps the first child's margins to the visible area. A release with
 * enough horizontal travel at scale 1 calls quickSpeed or slowSpeed on the VideoPlayControl. The
 * constructors read XML attributes and build both detectors, so they exist before any touch
 * arrives.
 */
package com.talletia.smarthome.mediaplayer.view.Directionkey;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.tencent.mars.xlog.Log;
import com.talletia.smarthome.mediaplayer.R;
import com.talletia.smarthome.mediaplayer.common.Utils;

import org.videolan.medialibrary.interfaces.VideoPlayControl;

public class MyScaleMgrFrameLayout extends FrameLayout {
    public static final String TAG = MyScaleMgrFrameLayout.class.getSimpleName();

    /**
     * 可视区域的宽度（通常是小于1f）
     */
    public float visibleWPct = 1f;
    /**
     * 可视区域的高度（通常是小于1f）
     */
    public float visibleHPct = 1f;
    /**
     * 最小缩放因子
     */
    public float minScale;
    /**
     * 最大缩放因子
     */
    public float maxScale;
    /**
     * 当前缩放因子
     */
    public float currentScale;
    /**
     * 双击缩放因子
     */
    public float pendingScale;
    /**
     * 是否可缩放
     */
    public boolean scalable;
    /**
     * 是否可拖动
     */
    public boolean dragable;
    /**
     * 是否允许松手后继续滑动
     */
    public boolean slideable;
    /**
     * 手动拖动导致的左边距
     */
    public int marginLeft;
    /**
     * 滑动过程总偏移的宽度
     */
    public int slideRangeX;

    public ScaleGestureDetector scaleGestureDetector;
    public ViewDragHelper viewDragHelper;
    /**
     * Receives every pinch step; it must be set before the first pinch, since onScale calls it
     * directly.
     */
    public OnScaleListener scaleListener;
    /**
     * Base that the next per-event pinch factor multiplies; it is updated after every step so the
     * factors accumulate.
     */
    public volatile float preScale;
    /**
     * X of the last ACTION_DOWN, compared on ACTION_UP to detect a horizontal swipe; reset to 0
     * after each release.
     */
    public float lastTouchX;
    /**
     * Paging touch slop: the minimum horizontal travel a release needs to count as a speed swipe.
     */
    public int touchSlop;
    /**
     * Set on each ACTION_DOWN in shouldInterceptGesture and used for its 150 ms and 500 ms
     * windows.
     */
    public long touchDownTime;
    /**
     * Cleared when a second finger goes down or up, so the rest of that gesture neither drags nor
     * counts as a swipe; set again on the next down or up.
     */
    public boolean touchEnabled = true;

    /**
     * resetScale leaves pendingScale alone, so the next pinch starts from it: after
     * changeSurfaceScale(2), a pinch factor of 1.1 yields 2.2 rather than minScale times 1.1.
     */
    public void changeSurfaceScale(float scale) {
        pendingScale = scale;
        resetScale();
        Log.d(TAG, "doubleClick: " + scale + " preScale: " + preScale);
    }

    @Override
    public void computeScroll() {
        // Keeps requesting frames for as long as ViewDragHelper reports it is still settling a
        // view.
        if (viewDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Touches in the bottom 40 dp strip get FrameLayout's default interception, so children
        // there keep receiving them while a VideoPlayControl is attached.
        if (touchEnabled && videoPlayControl != null
                && event.getY() > getHeight() - Utils.dip2px(40)) {
            return super.onInterceptTouchEvent(event);
        } else {
            // super is still called; the decision comes from the timing rules below.
            super.onInterceptTouchEvent(event);
            return shouldInterceptGesture(event);
        }
    }

    public final boolean shouldInterceptGesture(MotionEvent event) {

        // The helper must see every event from the down onward to track the gesture, even when
        // this layout does not intercept; its answer is ignored.
        viewDragHelper.shouldInterceptTouchEvent(event);

        final int action = event.getActionMasked();
        final int pointerCount = event.getPointerCount();
        switch (action) {
            // A down is never intercepted, so children get the first chance at it.
            case (MotionEvent.ACTION_DOWN):
                lastTouchX = event.getX();
                touchEnabled = true;
                touchDownTime = System.currentTimeMillis();
                return false;
            case (MotionEvent.ACTION_POINTER_DOWN):
                // A second finger or a move within 150 ms of the down stays with the child; at 200
                // ms the same event is intercepted.
                if (System.currentTimeMillis() - touchDownTime < 150) {
                    return false;
                }
                break;
            case (MotionEvent.ACTION_MOVE):
                if (System.currentTimeMillis() - touchDownTime < 150) {
                    return false;
                }
                break;
            case (MotionEvent.ACTION_UP):
                lastTouchX = 0;
                touchEnabled = true;
                // A release within 500 ms of the down is left to the child, so quick taps reach
                // it.
                if (System.currentTimeMillis() - touchDownTime < 500) {
                    return false;
                }
                break;
            default:
                break;
        }
        // Any other event, including pointer-up and cancel, is intercepted.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final int action = event.getActionMasked();
        final int pointerCount = event.getPointerCount();
        try {
            // With a second pointer involved, the remaining single-finger events are ignored and
            // the final release cannot trigger a speed change.
            if (MotionEvent.ACTION_POINTER_UP == action ||
                    MotionEvent.ACTION_POINTER_DOWN == action) {
                touchEnabled = false;
            }
            switch (action) {
                case (MotionEvent.ACTION_DOWN):
                    lastTouchX = event.getX();
                    touchEnabled = true;
                    break;

                case (MotionEvent.ACTION_UP):
                    // The helper always gets the release so it can finish a drag and run
                    // onViewReleased.
                    viewDragHelper.processTouchEvent(event);
                    // A swipe counts only when Utils.floatIsEqual treats currentScale as 1, no
                    // second finger was used, and travel exceeds touchSlop. For example, a down at
                    // x=100 and an up at 300 with a slop of 30 call quickSpeed, while an up at 20
                    // calls slowSpeed.
                    if (Utils.floatIsEqual(currentScale, 1) && touchEnabled && null != videoPlayControl
                            && Math.abs(event.getX() - lastTouchX) > touchSlop) {
                        if (event.getX() > lastTouchX) {
                            videoPlayControl.quickSpeed();
                        } else {
                            videoPlayControl.slowSpeed();
                        }
                    }
                    lastTouchX = 0;
                    touchEnabled = true;
                    break;
                case (MotionEvent.ACTION_POINTER_DOWN):
                case (MotionEvent.ACTION_MOVE):
                case (MotionEvent.ACTION_POINTER_UP):
                    // Pointer-up events still count the lifting finger, so a two-finger pinch
                    // stays on this branch until its end.
                    if (pointerCount > 1) {// 多触点，视为缩放
                        scaleGestureDetector.onTouchEvent(event);
                        return false;
                    } else if (!touchEnabled) {
                        return false;
                    } else {
                        viewDragHelper.processTouchEvent(event);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public interface OnScaleListener {
        /**
         * preScale is the scale before this step, and the focus is the pinch centre in this
         * layout's coordinates.
         */
        void onScaleChange(float preScale, float currentScale, float focusX, float focusY);
    }

    public MyScaleMgrFrameLayout(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public MyScaleMgrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public MyScaleMgrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * With no XML attributes the defaults apply: not scalable, scale 1 to 4, not draggable,
     * slideable, and a 300 px slide range. The detectors are built at the end, so every
     * constructor leaves them ready.
     */
    public final void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MyScaleMgrFrameLayout);
        scalable = a.getBoolean(R.styleable.MyScaleMgrFrameLayout_scaleable,
                false);
        minScale = a.getFloat(R.styleable.MyScaleMgrFrameLayout_minScale, 1.0f);
        maxScale = a.getFloat(R.styleable.MyScaleMgrFrameLayout_maxScale, 4.0f);
        dragable = a.getBoolean(R.styleable.MyScaleMgrFrameLayout_dragable,
                false);
        slideable = a.getBoolean(R.styleable.MyScaleMgrFrameLayout_dragSlideable,
                true);
        slideRangeX = a.getInt(R.styleable.MyScaleMgrFrameLayout_dragSlideRangeX,
                300);
        a.recycle();
        initDetectors(context);
    }

    public final void initDetectors(Context context) {
        // 初始放大因子先设为minScale
        Log.d("lgwell", "init");
        touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
        preScale = currentScale = minScale;
        scaleGestureDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.OnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // getScaleFactor is relative to the previous event, so it is applied to
                        // preScale. Example: preScale 1.5 and factor 1.2 give 1.8, while factor 3
                        // gives 4.5, which is clamped to a maxScale of 4.
                        currentScale = preScale * detector.getScaleFactor();
                        currentScale = Math.max(minScale,
                                Math.min(currentScale, maxScale));
                        scaleListener.onScaleChange(preScale, currentScale, detector.getFocusX(),
                                detector.getFocusY());
                        preScale = currentScale;
                        return true;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        // A value left by changeSurfaceScale becomes the base; returning scalable
                        // = false makes the detector skip the whole gesture.
                        if (!Utils.floatIsEqual(pendingScale, 0)) {
                            preScale = pendingScale;
                        }
                        return scalable;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        // Clearing pendingScale means only the first pinch after
                        // changeSurfaceScale starts from it.
                        pendingScale = 0;
                        preScale = currentScale;
                    }
                });

        viewDragHelper = ViewDragHelper.create(this, 1f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Only the first child can be captured, and only while dragging is enabled.
                return child == MyScaleMgrFrameLayout.this.getChildAt(0)
                        && dragable;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // The child is positioned through leftMargin rather than by the helper's offset,
                // so 0 is returned. The margin is kept within [parent width − visible width, 0]; a
                // parent of 1000 and a visible width of 2000 limit it to −1000..0.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                int childLength = (int) (child.getWidth() * visibleWPct);
                if (params != null) {
                    left = Math.max(
                            MyScaleMgrFrameLayout.this.getWidth() - childLength, Math.min(left, 0));
                    params.leftMargin = left;
                    child.setLayoutParams(params);
                }
                return 0;
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                int childHeight = (int) (child.getHeight() * visibleHPct);
                // A child whose visible height fits is centred: a parent of 800 and a child of 600
                // give top 100. A taller child is clamped like the horizontal case.
                if (getHeight() - childHeight >= 0) {
                    top = (getHeight() - childHeight) / 2;
                } else {
                    top = Math.max(getHeight() - childHeight, Math.min(top, 0));
                }
                params.topMargin = top;
                child.setLayoutParams(params);
                return 0;
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                // A non-zero range lets the helper treat the child as draggable on that axis.
                return Math.abs((int) (child.getWidth() * visibleWPct) - MyScaleMgrFrameLayout.this.getWidth());
            }

            @Override
            public int getViewVerticalDragRange(View child) {
                return Math.abs((int) (child.getHeight() * visibleHPct) - MyScaleMgrFrameLayout.this.getHeight());
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // A fling adds slideRangeX in its direction; the vertical shift is scaled by the
                // width-to-height ratio, so 300 with a 2000×1000 child moves 600. Only the clamped
                // left is stored, in marginLeft.
                if (!slideable) {
                    return;
                }
                int left = releasedChild.getLeft();
                int top = releasedChild.getTop();
                int childWidth = (int) (releasedChild.getWidth() * visibleWPct);
                int childHeight = (int) (releasedChild.getHeight() * visibleHPct);
                if (xvel < 0) {
                    left -= slideRangeX;
                } else if (xvel > 0) {
                    left += slideRangeX;
                }
                if (yvel < 0) {
                    top -= (slideRangeX * childWidth / childHeight);
                } else if (yvel > 0) {
                    top += (slideRangeX * childWidth / childHeight);
                }
                left = Math.max(MyScaleMgrFrameLayout.this.getWidth() - childWidth, Math.min(left, 0));
                top = Math.max(MyScaleMgrFrameLayout.this.getHeight() - childHeight, Math.min(top, 0));
                marginLeft = left;
                invalidate();
            }
        });
        // Enables left-edge tracking on the drag helper.
        viewDragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    public void setVideoPlayControlListener(VideoPlayControl listener) {
        this.videoPlayControl = listener;
    }

    public void setScaleListener(OnScaleListener scaleListener) {
        // 由外部完成缩放执行
        try {
            this.scaleListener = scaleListener;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * marginLeft becomes Integer.MAX_VALUE instead of a real offset, and both scales return to
     * minScale; pendingScale is not touched.
     */
    public void resetScale() {
        marginLeft = Integer.MAX_VALUE;
        preScale = currentScale = minScale;
    }

    /**
     * When non-null, the bottom-strip touch rule and speed swipes are active.
     */
    public VideoPlayControl videoPlayControl;

    public int getMarginLeft() {
        // Returns the last value stored by a release, a setter, or Integer.MAX_VALUE after a
        // reset.
        return marginLeft;
    }

    public float getVisibleHPct() {
        return visibleHPct;
    }

    public float getVisibleWPct() {
        return visibleWPct;
    }

    public boolean isDragable() {
        return dragable;
    }

    public boolean isDragging() {
        // True only while a pointer is actively moving a captured child, not while it is settling.
        return viewDragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING;
    }

    public boolean isScalable() {
        return scalable;
    }

    public boolean isSlideable() {
        return slideable;
    }

    public void setDragable(boolean dragable) {
        this.dragable = dragable;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    public void setSlideable(boolean slideable) {
        this.slideable = slideable;
    }

    public void setVisibleHPct(float visibleHPct) {
        // Changes the vertical clamps and drag range from the next drag event onward.
        this.visibleHPct = visibleHPct;
    }

    public void setVisibleWPct(float visibleWPct) {
        // Changes the horizontal clamps, drag range and release bounds from the next drag event
        // onward.
        this.visibleWPct = visibleWPct;
    }


}
