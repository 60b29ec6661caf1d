package com.talletia.homegatewaycamera.ijk.widget.media;

import ijk.media.player.IMediaPlayer;
import ijk.media.player.IjkMediaPlayer;

/**
 * Track selection on the players that have it (the IJK player); on other players it does nothing
 * and no track reads as selected.
 */
public final class MediaPlayerCompat {
    private MediaPlayerCompat() {
    }

    public static void selectTrack(IMediaPlayer mp, int stream) {
        if (mp instanceof IjkMediaPlayer) {
            ((IjkMediaPlayer) mp).selectTrack(stream);
        }
    }

    public static void deselectTrack(IMediaPlayer mp, int stream) {
        if (mp instanceof IjkMediaPlayer) {
            ((IjkMediaPlayer) mp).deselectTrack(stream);
        }
    }

    public static int getSelectedTrack(IMediaPlayer mp, int trackType) {
        if (mp instanceof IjkMediaPlayer) {
            return ((IjkMediaPlayer) mp).getSelectedTrack(trackType);
        }
        return -1;
    }
}
