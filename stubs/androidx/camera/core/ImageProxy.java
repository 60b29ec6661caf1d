// Stand-in for CameraX 1.0.0-alpha (androidx.camera.core): a camera device. See CameraX.java.
package androidx.camera.core;

import java.nio.ByteBuffer;

/** A YUV_420_888 frame; the stand-in fills the Y plane from the scene and leaves U and V neutral. */
public interface ImageProxy extends AutoCloseable {

    interface PlaneProxy {
        int getRowStride();

        int getPixelStride();

        ByteBuffer getBuffer();
    }

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    long getTimestamp();

    @Override
    void close();
}
