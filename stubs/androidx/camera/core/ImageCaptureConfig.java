// Stand-in for CameraX 1.0.0-alpha (androidx.camera.core): a camera device. See CameraX.java.
package androidx.camera.core;

import android.util.Rational;

/**
 * Keeps only the aspect ratio and capture mode, while CameraX's builder also sets lens facing,
 * flash and rotation.
 */
public final class ImageCaptureConfig {
    final Rational targetAspectRatio;
    final ImageCapture.CaptureMode captureMode;

    ImageCaptureConfig(Builder builder) {
        targetAspectRatio = builder.targetAspectRatio;
        captureMode = builder.captureMode;
    }

    public static final class Builder {
        Rational targetAspectRatio;
        ImageCapture.CaptureMode captureMode = ImageCapture.CaptureMode.MIN_LATENCY;

        public Builder setTargetAspectRatio(Rational aspectRatio) {
            targetAspectRatio = aspectRatio;
            return this;
        }

        public Builder setCaptureMode(ImageCapture.CaptureMode mode) {
            captureMode = mode;
            return this;
        }

        public ImageCaptureConfig build() {
            return new ImageCaptureConfig(this);
        }
    }
}
