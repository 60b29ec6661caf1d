// Stand-in for CameraX 1.0.0-alpha (androidx.camera.core): a camera device. See CameraX.java.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageCapture extends UseCase {

    public enum CaptureMode { MAX_QUALITY, MIN_LATENCY }

    public enum UseCaseError { UNKNOWN_ERROR, FILE_IO_ERROR }

    public interface OnImageSavedListener {
        void onImageSaved(File file);

        void onError(UseCaseError useCaseError, String message, Throwable cause);
    }

    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private final ImageCaptureConfig config;
    private volatile boolean started;

    public ImageCapture(ImageCaptureConfig config) {
        this.config = config;
    }

    @Override
    void onCameraStarted(CameraX.Device device) {
        started = true;
    }

    @Override
    void onCameraStopped() {
        started = false;
    }

    /** Saves what the camera sees as a JPEG; the listener hears on the main thread. */
    public void takePicture(File file, OnImageSavedListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        Bitmap scene = CameraX.Device.scene;
        if (!started || scene == null) {
            main.post(() -> listener.onError(UseCaseError.UNKNOWN_ERROR, "camera is not running",
                    new IllegalStateException("the camera sees nothing")));
            return;
        }
        // CameraX uses the capture mode to choose how the camera takes the picture; this stub only
        // turns it into a JPEG quality, 100 for MAX_QUALITY and 85 otherwise.
        int quality = config.captureMode == CaptureMode.MAX_QUALITY ? 100 : 85;
        IO.execute(() -> {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                scene.compress(Bitmap.CompressFormat.JPEG, quality, out);
                main.post(() -> listener.onImageSaved(file));
            } catch (IOException e) {
                main.post(() -> listener.onError(UseCaseError.FILE_IO_ERROR, e.getMessage(), e));
            }
        });
    }
}
