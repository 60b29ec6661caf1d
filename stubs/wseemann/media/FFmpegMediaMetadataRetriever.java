// Stand-in for the app's fork of FFmpegMediaMetadataRetriever (com.github.wseemann: a native FFmpeg library; the
// served AAR has no JVM code that runs and lacks the fork's mySetDataSource). It hands on to
// android.media.MediaMetadataRetriever, which reads frames from the file.
package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public class FFmpegMediaMetadataRetriever {
    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    /** The fork's setDataSource for a local path. */
    public void mySetDataSource(String path) {
        retriever.setDataSource(path);
    }

    /** A frame near timeUs (a negative time takes any frame), scaled to fit width x height. */
    public Bitmap getScaledFrameAtTime(long timeUs, int width, int height) {
        return retriever.getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, height);
    }

    public void release() {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
