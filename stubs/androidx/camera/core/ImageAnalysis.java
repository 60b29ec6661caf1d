// Stand-in for CameraX 1.0.0-alpha (androidx.camera.core): a camera device. See CameraX.java.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;

public class ImageAnalysis extends UseCase {

    public enum ImageReaderMode { ACQUIRE_LATEST_IMAGE, ACQUIRE_NEXT_IMAGE }

    public interface Analyzer {
        void analyze(ImageProxy image, int rotationDegrees);
    }

    public static final long FRAME_INTERVAL_MS = 100;

    private final ImageAnalysisConfig config;
    private volatile Analyzer analyzer;
    private volatile boolean running;
    private Handler handler;

    public ImageAnalysis(ImageAnalysisConfig config) {
        this.config = config;
    }

    public Analyzer getAnalyzer() {
        return analyzer;
    }

    public void setAnalyzer(Analyzer analyzer) {
        this.analyzer = analyzer;
    }

    @Override
    void onCameraStarted(CameraX.Device device) {
        running = true;
        handler = config.callbackHandler != null ? config.callbackHandler : new Handler(Looper.getMainLooper());
        handler.post(this::nextFrame);
    }

    @Override
    void onCameraStopped() {
        running = false;
    }

    private void nextFrame() {
        Bitmap scene = CameraX.Device.scene;
        Analyzer current = analyzer;
        if (!running) {
            return;
        }
        if (scene != null && current != null) {
            // Rotation is always 0 in this stub, whereas CameraX passes the rotation implied by
            // the sensor and display.
            current.analyze(frameOf(scene), 0);
        }
        handler.postDelayed(this::nextFrame, FRAME_INTERVAL_MS);
    }

    private static ImageProxy frameOf(Bitmap scene) {
        int width = scene.getWidth();
        int height = scene.getHeight();
        int[] pixels = new int[width * height];
        scene.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] luma = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            luma[i] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
        }
        byte[] chroma = new byte[(width / 2) * (height / 2)];
        // Both chroma planes are a flat 128, so frames carry no colour in this stub, unlike a real
        // camera's YUV output.
        java.util.Arrays.fill(chroma, (byte) 128);
        ImageProxy.PlaneProxy y = plane(luma, width);
        ImageProxy.PlaneProxy u = plane(chroma, width / 2);
        ImageProxy.PlaneProxy v = plane(chroma.clone(), width / 2);
        long time = SystemClock.elapsedRealtimeNanos();
        return new ImageProxy() {
            public int getWidth() { return width; }
            public int getHeight() { return height; }
            public PlaneProxy[] getPlanes() { return new PlaneProxy[] {y, u, v}; }
            public long getTimestamp() { return time; }
            public void close() { }
        };
    }

    private static ImageProxy.PlaneProxy plane(byte[] data, int rowStride) {
        return new ImageProxy.PlaneProxy() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return 1; }
            public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
        };
    }
}
