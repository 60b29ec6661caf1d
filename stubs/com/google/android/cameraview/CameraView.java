// Stand-in for Google's CameraView library as extended by react-native-camera
// (com.google.android.cameraview.CameraView): a camera device. There is no camera here: the
// "lens" sees a scene, a Bitmap given with showScene(), shown in the preview and turned into NV21
// preview frames (grey levels, then neutral chroma) handed to the callbacks' onFramePreview
// about 30 times a second while scanning and not paused, one frame per startOneshotPreview().
package com.google.android.cameraview;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    /** Scan-frame modes shared by every camera view (drawn by the scan mask). */
    public static boolean sQrCodeMode;
    public static boolean sSmallCodeMode;

    public static final long FRAME_INTERVAL_MS = 33;

    public abstract static class Callback {
        public void onCameraOpened(CameraView cameraView) {
        }

        public void onMountError(CameraView cameraView) {
        }

        public void onFramePreview(CameraView cameraView, byte[] data, int width, int height, int orientation) {
        }
    }

    private final List<Callback> callbacks = new ArrayList<>();
    private final ImageView preview;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frame = this::deliverFrame;
    private Bitmap scene;
    private boolean opened;
    private boolean scanning;
    private boolean paused;

    public CameraView(Context context, AttributeSet attrs, boolean fallbackToOldApi) {
        super(context, attrs);
        preview = new ImageView(context);
        preview.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(preview);
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public boolean hasCameraPermissions() {
        return getContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /** Opens the camera; without the camera permission the mount fails. */
    public void start() {
        if (!hasCameraPermissions()) {
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onMountError(this);
            }
            return;
        }
        opened = true;
        paused = false;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onCameraOpened(this);
        }
        startOneshotPreview();
    }

    public void stop() {
        opened = false;
        handler.removeCallbacks(frame);
    }

    public boolean isCameraOpened() {
        return opened;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
        startOneshotPreview();
    }

    public void pausePreview() {
        paused = true;
        handler.removeCallbacks(frame);
    }

    public void resumePreview() {
        paused = false;
        startOneshotPreview();
    }

    /** Asks for the next preview frame. */
    public void startOneshotPreview() {
        handler.removeCallbacks(frame);
        if (opened && scanning && !paused && scene != null) {
            handler.postDelayed(frame, FRAME_INTERVAL_MS);
        }
    }

    public View getView() {
        return preview;
    }

    public AspectRatio getAspectRatio() {
        return AspectRatio.of(4, 3);
    }

    /** What the camera sees from now on. */
    public void showScene(Bitmap scene) {
        this.scene = scene;
        preview.setImageBitmap(scene);
        startOneshotPreview();
    }

    private void deliverFrame() {
        if (!opened || !scanning || paused || scene == null) {
            return;
        }
        int width = scene.getWidth();
        int height = scene.getHeight();
        int[] pixels = new int[width * height];
        scene.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            nv21[i] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
        }
        for (int i = pixels.length; i < nv21.length; i++) {
            nv21[i] = (byte) 128;
        }
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onFramePreview(this, nv21, width, height, 0);
        }
    }
}
