/*
 * A ListView that, while mHasMfvFrameworkMod is true, scales vertical overscroll deltas by
 * SCROLL_RATIO and finishes the inherited edge glow effects before every draw. setOverScrollMode
 * reads AbsListView's private top and bottom EdgeEffect fields by reflection and caches them here,
 * and draw then finishes those cached effects. The cache is filled only by a setOverScrollMode
 * call made while the flag is true, so until then draw has nothing to finish.
 */
package com.talletia.mifavor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.EdgeEffect;
import android.widget.RemoteViews;

import java.lang.reflect.Field;

/**
 * List view that, when the framework modification is enabled, damps the
 * overscroll distance and suppresses the edge glow effects.
 */
@RemoteViews.RemoteView
public class ListViewMFV extends android.widget.ListView {


    private static final String TAG = "ListViewMFV";

    /**
     * Fraction of each vertical overscroll delta that is passed on; for example, a delta of 20
     * becomes (int) (20 * 0.45) = 9.
     */
    private static final float SCROLL_RATIO = 0.45f;

    /**
     * Every behavior this class changes checks this flag, and each constructor sets it to false.
     */
    private boolean mHasMfvFrameworkMod;
    /**
     * Cached by setOverScrollMode from AbsListView's private field; stays null until that read
     * succeeds.
     */
    private EdgeEffect mEdgeGlowTop;
    private EdgeEffect mEdgeGlowBottom;

    public ListViewMFV(Context context) {
        super(context);
        mHasMfvFrameworkMod = false;
        initListViewMFV();
    }

    public ListViewMFV(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHasMfvFrameworkMod = false;
        initListViewMFV();
    }

    public ListViewMFV(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mHasMfvFrameworkMod = false;
        initListViewMFV();
    }

    public ListViewMFV(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mHasMfvFrameworkMod = false;
        initListViewMFV();
    }

    public void initListViewMFV() {
    }

    @Override
    public void draw(Canvas canvas) {
        // Finishing each glow before the superclass draws keeps it from being rendered; the null
        // checks cover the case where reflection never ran or failed.
        if (mHasMfvFrameworkMod) {
            if (mEdgeGlowTop != null) {
                mEdgeGlowTop.finish();
            }
            if (mEdgeGlowBottom != null) {
                mEdgeGlowBottom.finish();
            }
        }
        super.draw(canvas);
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        int newDeltaY = deltaY;
        if (mHasMfvFrameworkMod) {
            // The cast truncates toward zero, so small deltas such as 1 or 2 give 0; the original
            // delta is then kept so the list still moves. For example, -10 becomes -4.
            int dy = (int) (deltaY * SCROLL_RATIO);
            newDeltaY = dy == 0 ? deltaY : dy;
        }
        return super.overScrollBy(deltaX, newDeltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public void setOverScrollMode(int mode) {
        // The superclass runs first, so the fields read below reflect the new mode.
        super.setOverScrollMode(mode);
        if (mHasMfvFrameworkMod) {
            try {
                // The lookup is on AbsListView because the fields are declared private there. A
                // failure is only logged, and any field not yet read keeps its previous cached
                // value.
                Field topGlowField = AbsListView.class.getDeclaredField("mEdgeGlowTop");
                topGlowField.setAccessible(true);
                mEdgeGlowTop = (EdgeEffect) topGlowField.get(this);
                Field bottomGlowField = AbsListView.class.getDeclaredField("mEdgeGlowBottom");
                bottomGlowField.setAccessible(true);
                mEdgeGlowBottom = (EdgeEffect) bottomGlowField.get(this);
            } catch (Exception e) {
                Log.e(TAG, "setOverScrollMode e = " + e);
            }
        }
    }
}
