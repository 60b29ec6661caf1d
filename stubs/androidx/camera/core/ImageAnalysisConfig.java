// Stand-in for CameraX 1.0.0-alpha (androidx.camera.core): a camera device. See CameraX.java.
package androidx.camera.core;

import android.os.Handler;
import android.util.Rational;
import android.util.Size;

/**
 * The target aspect ratio set on the Builder is dropped when the config is built; the CameraX
 * config keeps it as one of its options.
 */
public final class ImageAnalysisConfig {
    final Handler callbackHandler;
    final Size targetResolution;
    final ImageAnalysis.ImageReaderMode imageReaderMode;

    ImageAnalysisConfig(Builder builder) {
        callbackHandler = builder.callbackHandler;
        targetResolution = builder.targetResolution;
        imageReaderMode = builder.imageReaderMode;
    }

    public static final class Builder {
        Handler callbackHandler;
        Rational targetAspectRatio;
        Size targetResolution;
        ImageAnalysis.ImageReaderMode imageReaderMode = ImageAnalysis.ImageReaderMode.ACQUIRE_NEXT_IMAGE;

        public Builder setCallbackHandler(Handler handler) {
            callbackHandler = handler;
            return this;
        }

        public Builder setTargetAspectRatio(Rational aspectRatio) {
            targetAspectRatio = aspectRatio;
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            targetResolution = resolution;
            return this;
        }

        public Builder setImageReaderMode(ImageAnalysis.ImageReaderMode mode) {
            imageReaderMode = mode;
            return this;
        }

        public ImageAnalysisConfig build() {
            return new ImageAnalysisConfig(this);
        }
    }
}
