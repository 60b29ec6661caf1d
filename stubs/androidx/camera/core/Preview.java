// Stand-in for CameraX 1.0.0-alpha (androidx.camera.core): a camera device. See CameraX.java.
package androidx.camera.core;

import android.graphics.SurfaceTexture;
import android.util.Size;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class Preview extends UseCase {

    /** Where the camera draws its preview. */
    public static final class PreviewOutput {
        private final SurfaceTexture surfaceTexture;
        private final Size textureSize;

        PreviewOutput(SurfaceTexture surfaceTexture, Size textureSize) {
            this.surfaceTexture = surfaceTexture;
            this.textureSize = textureSize;
        }

        public SurfaceTexture getSurfaceTexture() {
            return surfaceTexture;
        }

        public Size getTextureSize() {
            return textureSize;
        }
    }

    private final PreviewConfig config;
    /** Hears each new preview output (a Kotlin function, as Kotlin callers assign it). */
    private Function1<PreviewOutput, Unit> listener;

    public Preview(PreviewConfig config) {
        this.config = config;
    }

    public Function1<PreviewOutput, Unit> getOnPreviewOutputUpdateListener() {
        return listener;
    }

    public void setOnPreviewOutputUpdateListener(Function1<PreviewOutput, Unit> listener) {
        this.listener = listener;
    }

    @Override
    void onCameraStarted(CameraX.Device device) {
        // The reported texture size is the target resolution as set, or null when none was set;
        // CameraX reports the size it actually chose.
        Size size = config.targetResolution;
        SurfaceTexture texture = new SurfaceTexture(0);
        if (size != null) {
            texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
        }
        if (listener != null) {
            listener.invoke(new PreviewOutput(texture, size));
        }
    }
}
