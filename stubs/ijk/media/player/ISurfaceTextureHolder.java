// Stand-in for ISurfaceTextureHolder of the native IJK player library (not served).
package ijk.media.player;

import android.graphics.SurfaceTexture;

public interface ISurfaceTextureHolder {
    void setSurfaceTexture(SurfaceTexture surfaceTexture);
}
