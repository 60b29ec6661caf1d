/*
 * A subclass of IjkVideoView that passes every constructor straight to the parent and replaces the
 * parent's initVideoView with one that only logs and stores the application context.
 */
package com.talletia.homegatewaycamera.ijk.widget.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.tencent.mars.xlog.Log;

/**
 * 自定义播放器
 */
public class CustomIjkVideoView extends IjkVideoView {
    /**
     * This version does not call super, so whatever the parent's initVideoView sets up is not run
     * for this view.
     */
    @Override
    public void initVideoView(Context context) {
        Log.d("CustomIjkVideoView", "initVideoView");
        // The application context is stored rather than the given one, so the view keeps no
        // reference to an Activity context.
        mAppContext = context.getApplicationContext();
    }

    public CustomIjkVideoView(Context context) {
        super(context);
    }

    public CustomIjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomIjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * View's four-argument constructor exists only from API 21, so this constructor may only be
     * used on Lollipop or later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomIjkVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
