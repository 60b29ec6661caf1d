// Stand-in for CameraX 1.0.0-alpha (androidx.camera.core): a camera device. See CameraX.java.
package androidx.camera.core;

import android.util.Rational;
import android.util.Size;

/**
 * Keeps only the aspect ratio and resolution, while CameraX's builder also sets lens facing and
 * rotation.
 */
public final class PreviewConfig {
    final Rational targetAspectRatio;
    final Size targetResolution;

    PreviewConfig(Builder builder) {
        targetAspectRatio = builder.targetAspectRatio;
        targetResolution = builder.targetResolution;
    }

    public static final class Builder {
        Rational targetAspectRatio;
        Size targetResolution;

        public Builder setTargetAspectRatio(Rational aspectRatio) {
            targetAspectRatio = aspectRatio;
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            targetResolution = resolution;
            return this;
        }

        public PreviewConfig build() {
            return new PreviewConfig(this);
        }
    }
}
