// Stand-in for CameraX 1.0.0-alpha (androidx.camera.core): a camera device. See CameraX.java.
package androidx.camera.core;

/** One use of the camera, bound to a lifecycle by CameraX. */
public abstract class UseCase {
    abstract void onCameraStarted(CameraX.Device device);

    void onCameraStopped() {
    }
}
