// Stand-in for CameraX 1.0.0-alpha (androidx.camera.core): a camera device. There is no camera
// here: the lens sees a scene, a Bitmap given with setScene(). Bound use cases start when their
// lifecycle starts: the preview gets a SurfaceTexture, image analysis gets the scene as YUV
// frames (about 10 a second), image capture saves the scene as a JPEG file.
package androidx.camera.core;

import android.graphics.Bitmap;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.Arrays;
import java.util.List;

public final class CameraX {

    /** What the camera sees; the device stand-in's only input. */
    static final class Device {
        static volatile Bitmap scene;
    }

    private CameraX() {
    }

    public static void setScene(Bitmap scene) {
        Device.scene = scene;
    }

    public static void bindToLifecycle(LifecycleOwner owner, UseCase... useCases) {
        List<UseCase> cases = Arrays.asList(useCases);
        Device device = new Device();
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_START) {
                for (UseCase useCase : cases) {
                    useCase.onCameraStarted(device);
                }
            } else if (event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_DESTROY) {
                for (UseCase useCase : cases) {
                    useCase.onCameraStopped();
                }
            }
        });
    }
}
