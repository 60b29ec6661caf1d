/*
 * Renders video into a SurfaceView and implements IRenderView: MeasureHelper works out the view
 * size from the video size and aspect settings, and SurfaceCallback follows the surface lifecycle.
 * SurfaceCallback keeps the latest holder, format and size and passes each event to every
 * registered IRenderCallback. A callback added after the surface already exists is sent those
 * stored events at once. Each event carries a SurfaceHolderWrapper, which a player uses to bind
 * its display to the holder.
 */
package com.talletia.homegatewaycamera.ijk.widget.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.mars.xlog.Log;

import ijk.media.player.IMediaPlayer;
import ijk.media.player.ISurfaceTextureHolder;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SurfaceRenderView extends SurfaceView implements IRenderView {

    /**
     * Holds the video size and aspect settings that onMeasure turns into the measured size.
     */
    public MeasureHelper measureHelper;
    /**
     * Registered on the holder in initView; it stores the surface state and passes events on to
     * render callbacks.
     */
    public SurfaceCallback surfaceCallback;

    public SurfaceRenderView(Context context) {
        super(context);
        initView(context);
    }

    public SurfaceRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SurfaceRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SurfaceRenderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Every constructor calls this, so the callback is registered before the surface is created
     * and no lifecycle event is missed.
     */
    public final void initView(Context context) {
        measureHelper = new MeasureHelper(this);
        surfaceCallback = new SurfaceCallback(this);
        getHolder().addCallback(surfaceCallback);
        //noinspection deprecation
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean shouldWaitForResize() {
        return true;
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(SurfaceRenderView.class.getName());
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(SurfaceRenderView.class.getName());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureHelper computes the size from the measure specs and the stored video settings,
        // and the result is applied as this view's size.
        measureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measureHelper.getMeasuredWidth(), measureHelper.getMeasuredHeight());
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        // requestLayout makes onMeasure run again with the new ratio.
        measureHelper.setAspectRatio(aspectRatio);
        requestLayout();
    }

    @Override
    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        // Zero or negative values are ignored, so the last valid ratio stays in use.
        if (videoSarNum > 0 && videoSarDen > 0) {
            measureHelper.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
            requestLayout();
        }
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        if (videoWidth > 0 && videoHeight > 0) {
            measureHelper.setVideoSize(videoWidth, videoHeight);
            // The surface buffer takes the video's size, while the view's own size still comes
            // from MeasureHelper.
            getHolder().setFixedSize(videoWidth, videoHeight);
            requestLayout();
        }
    }

    @Override
    public void setVideoRotation(int degree) {
        // Rotation is only logged; the view is not rotated.
        Log.e("", "SurfaceView doesn't support rotation (" + degree + ")!\n");
    }

    @Override
    public void addRenderCallback(IRenderCallback callback) {
        surfaceCallback.addRenderCallback(callback);
    }

    @Override
    public void removeRenderCallback(IRenderCallback callback) {
        surfaceCallback.removeRenderCallback(callback);
    }


    // SurfaceViewHolder
    public static final class SurfaceHolderWrapper implements ISurfaceHolder {
        /**
         * Taken from the weak reference, so it can be null if the view has been collected.
         */
        public SurfaceRenderView renderView;
        /**
         * Null in the wrapper built for surfaceDestroyed.
         */
        public SurfaceHolder surfaceHolder;

        public SurfaceHolderWrapper(@NonNull SurfaceRenderView renderView,
                                    @Nullable SurfaceHolder surfaceHolder) {
            this.renderView = renderView;
            this.surfaceHolder = surfaceHolder;
        }

        @Override
        public void bindToMediaPlayer(IMediaPlayer mp) {
            // A null player is ignored. Players that can draw to a texture have it set to null
            // first, so frames go to this holder's display.
            if (mp != null) {
                if (mp instanceof ISurfaceTextureHolder) {
                    ISurfaceTextureHolder textureHolder = (ISurfaceTextureHolder) mp;
                    textureHolder.setSurfaceTexture(null);
                }
                mp.setDisplay(surfaceHolder);
            }
        }

        @NonNull
        @Override
        public IRenderView getRenderView() {
            return renderView;
        }

        @Nullable
        @Override
        public SurfaceHolder getSurfaceHolder() {
            return surfaceHolder;
        }

        @Override
        @Nullable
        public SurfaceTexture getSurfaceTexture() {
            // A SurfaceView has no texture, so this is always null and updateSurface does nothing.
            return null;
        }

        @Override
        public void updateSurface(SurfaceTexture mSurfaceTexture) {

        }

        @Override
        @Nullable
        public Surface openSurface() {
            // Returns null after the surface has been destroyed.
            if (surfaceHolder == null)
                return null;
            return surfaceHolder.getSurface();
        }
    }

    // SurfaceCallback
    public static final class SurfaceCallback implements SurfaceHolder.Callback {
        public String TAG = "SurfaceCallback";
        /**
         * Non-null from surfaceCreated until surfaceDestroyed.
         */
        public SurfaceHolder surfaceHolder;
        /**
         * True only after surfaceChanged, once format and size are known; creation and destruction
         * reset it to false.
         */
        public boolean hasSurface;
        public int surfaceFormat;
        public int surfaceWidth;
        public int surfaceHeight;
        /**
         * Each callback is both key and value, so adding one twice keeps a single entry; the
         * concurrent map allows adds and removes while events are being delivered.
         */
        public Map<IRenderCallback, Object> callbacks = new ConcurrentHashMap<IRenderCallback, Object>();
        public WeakReference<SurfaceRenderView> weakView;

        public SurfaceCallback(@NonNull SurfaceRenderView view) {
            Log.d(TAG, "SurfaceCallback");
            weakView = new WeakReference<SurfaceRenderView>(view);
        }

        public void addRenderCallback(@NonNull IRenderCallback callback) {
            Log.d(TAG, "addRenderCallback");
            // Registers the callback first, then sends it the events it missed, sharing one
            // wrapper. After a 1920x1080 surfaceChanged, a new callback gets onSurfaceCreated and
            // then onSurfaceChanged, both with 1920 and 1080.
            callbacks.put(callback, callback);
            SurfaceHolderWrapper surfaceHolder = null;
            if (this.surfaceHolder != null) {
                if (surfaceHolder == null)
                    surfaceHolder = new SurfaceHolderWrapper(weakView.get(), this.surfaceHolder);
                callback.onSurfaceCreated(surfaceHolder,
                        this.surfaceWidth, this.surfaceHeight);
            }
            if (hasSurface) {
                if (surfaceHolder == null)
                    surfaceHolder = new SurfaceHolderWrapper(weakView.get(), this.surfaceHolder);
                callback.onSurfaceChanged(surfaceHolder,
                        this.surfaceFormat, this.surfaceWidth, this.surfaceHeight);
            }
        }

        public void removeRenderCallback(@NonNull IRenderCallback callback) {
            Log.d(TAG, "removeRenderCallback");
            callbacks.remove(callback);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d(TAG, "surfaceChanged");
            // Stores the state so callbacks added later can be sent it.
            this.surfaceHolder = holder;
            this.hasSurface = true;
            this.surfaceFormat = format;
            this.surfaceWidth = width;
            this.surfaceHeight = height;

            SurfaceHolderWrapper surfaceHolder = new SurfaceHolderWrapper(weakView.get(), this.surfaceHolder);
            for (Map.Entry<IRenderCallback, Object> entry : callbacks.entrySet()) {
                entry.getKey().onSurfaceChanged(surfaceHolder, format, width, height);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "surfaceCreated");
            this.surfaceHolder = holder;
            // Size is unknown until surfaceChanged, so callbacks get 0 by 0 and earlier values are
            // cleared.
            this.hasSurface = false;
            this.surfaceFormat = 0;
            this.surfaceWidth = 0;
            this.surfaceHeight = 0;

            SurfaceHolderWrapper surfaceHolder = new SurfaceHolderWrapper(weakView.get(), this.surfaceHolder);
            for (Map.Entry<IRenderCallback, Object> entry : callbacks.entrySet()) {
                entry.getKey().onSurfaceCreated(surfaceHolder, 0, 0);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "surfaceDestroyed");
            // Clearing the holder makes later wrappers, and the one sent below, return null from
            // openSurface.
            this.surfaceHolder = null;
            this.hasSurface = false;
            this.surfaceFormat = 0;
            this.surfaceWidth = 0;
            this.surfaceHeight = 0;

            SurfaceHolderWrapper surfaceHolder = new SurfaceHolderWrapper(weakView.get(), this.surfaceHolder);
            for (Map.Entry<IRenderCallback, Object> entry : callbacks.entrySet()) {
                entry.getKey().onSurfaceDestroyed(surfaceHolder);
            }
        }
    }

}
