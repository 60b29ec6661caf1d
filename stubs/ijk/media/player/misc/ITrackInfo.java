// Stand-in for ITrackInfo of the native IJK player library (not served): one track of the open media.
package ijk.media.player.misc;

public interface ITrackInfo {
    int getTrackType();
}
