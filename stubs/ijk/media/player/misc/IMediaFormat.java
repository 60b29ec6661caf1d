// Stand-in for IMediaFormat of the native IJK player library (not served).
package ijk.media.player.misc;

public interface IMediaFormat {
    int getInteger(String name);

    String getString(String name);
}
